/*
 * One stage of a realtime session's behavior: a subclass handles incoming messages in process, and
 * sets up or tears down in onCoreInit and onCoreDestroy. switchTo hands the session, its id and
 * dataTransfer to the next state, destroys this one, makes the new one current and then
 * initializes it. Sending, closing and online checks are forwarded to the bound session.
 */
package evtelio.core.realtime;

import evtelio.core.MessageReceiving;
import evtelio.core.MessageSending;
import evtelio.core.ThreadPool;

import java.util.Random;

public abstract class StateCoreRealTime {
	public byte screen;
	public short sessionId;
	public Object dataTransfer;
	public SessionCoreRealTime session;
	protected MessageSending messageSending;
	private boolean isDestroy = false;
	public static int BUFFER_SESSION;
	public static SessionCoreRealTime[] listProcessSession;
	public static Random random;
	public static ThreadPool threadPool;
	public static long currentTimeMillis;

	public StateCoreRealTime(byte screen) {
		this.screen = screen;
	}

	public abstract void onCoreInit();

	public void onReconnect() {
		System.out.println(session.getSessionLabel() + " ======>Kết nối lại từ : " + session.getStringRemoteSocketAddress());
	}

	public abstract boolean process(MessageReceiving ms);

	protected abstract void onCoreDestroy();

	public String getIP() {
		return session.getIp();
	}

	public void onReciveTypeString(String s) {

	}

	public void changeSession(SessionCoreRealTime session) {
		this.session = session;
	}

	protected SessionCoreRealTime getSession() {
		return session;
	}

	public final void sendWait(MessageSending ms) {
		session.sendWait(ms);
	}

	public final boolean isOnline() {
		return session.isOnline();
	}

	public void switchTo(StateCoreRealTime state) {
		state.dataTransfer = dataTransfer;
		state.session     = session;
		state.sessionId   = session.sessionID;
		destroyForSessionAndState();
		// The new state is made current before onCoreInit runs, so its init already sees itself as
		// the session's state.
		session.currentState = state;
		state.onCoreInit();
	}
	public final void closeRealTime() {
		session.closeRealTime();
	}
	public void destroyForSessionAndState() {
		// The flag makes teardown run at most once, whether reached through switchTo or the
		// session's release.
		if (isDestroy) {
			return;
		}
		isDestroy = true;
		onCoreDestroy();
	}
}
