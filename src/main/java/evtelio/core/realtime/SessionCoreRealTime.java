/*
 * Base for a realtime connection that holds its id, its current state and a released flag, and
 * registers live sessions in a static array indexed by session id. releaseSession acts once: it
 * sets the flag, destroys the current state and clears the session's slot in that array. Sending
 * is left to subclasses through sendWait, and sendWithThread hands that same call to the shared
 * thread pool.
 */
package evtelio.core.realtime;

import evtelio.core.MessageSending;
import evtelio.core.ThreadPool;

import java.util.Random;

public abstract class SessionCoreRealTime {
	public static ThreadPool threadPool   ;
	public static Random random;
	public static int BUFFER_SESSION  ;
	public static SessionCoreRealTime[] listProcessSession;
	public static long currentTimeMillis;
	public short sessionID;
	public StateCoreRealTime currentState;
	public long timeCreateConnect;
	public boolean isReleased;
	public boolean isOnline() {
		if(isReleased) {
			return false; 
		}
		return true;
	}
	protected void releaseSession() {
		if(isReleased) {
			return;
		}
		isReleased = true;
		// currentState must be set before release, or this throws NullPointerException.
		currentState.destroyForSessionAndState();
		// sessionID must be a valid index into listProcessSession here.
		listProcessSession[sessionID] = null;
		
		System.out.println(getSessionLabel()+" đóng kết nối release Socket");
	}
	public abstract byte[] getIpByteArray();
	public abstract String getIp();
	public abstract String getStringRemoteSocketAddress();
	public abstract void sendWait(final  MessageSending ms);
	public void sendWithThread(final  MessageSending ms) {
		threadPool.runThread(new Runnable() {
			@Override
			public void run() {
				// Runs on a pool thread, so the caller returns before the send finishes.
				sendWait(ms);
			}
		});
	}
	public abstract void closeRealTime();
	public final String getSessionLabel() {
		// The emoji cycles every 11 ids: for id 25, 25 % 11 is 3, giving the fourth symbol. A
		// negative short id gives a negative remainder and falls to the default label.
		switch (sessionID%11) {
			case 0:
				return "🛄("+sessionID+")";
			case 1:
				return "🏀("+sessionID+")";
			case 2:
				return "💹("+sessionID+")";
			case 3:
				return "🏩("+sessionID+")";
			case 4:
				return "📺("+sessionID+")";
			case 5:
				return "📳("+sessionID+")";
			case 6:
				return "🌍("+sessionID+")";
			case 7:
				return "🦋("+sessionID+")";
			case 8:
				return "🎁("+sessionID+")";
			case 9:
				return "🐳("+sessionID+")";
			case 10:
				return "🚵("+sessionID+")";
			default:
				return "🚕("+sessionID+")";
		}
	}
}
