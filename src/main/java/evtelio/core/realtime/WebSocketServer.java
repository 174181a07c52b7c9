/*
 * WebSocket server base that supplies a new WebSocket handshake per call, counts its channel-type
 * sessions, and routes log callbacks into static session fields; onStart does nothing here.
 */
package evtelio.core.realtime;

import evtelio.core.log.ILogRealtime_Receive;
import evtelio.core.log.ILogRealtime_Send;
import evtelio.trash.ChannelRealTimeSession;
import evtelio.trash.Handshake;
import evtelio.trash.RealTimeSession;
import evtelio.trash.ServerCoreBase;
import evtelio.trash.WebSocketHandshake;

public abstract class WebSocketServer extends ServerCoreBase {
	public WebSocketServer(String ip, int port) {
		super(ip, port);
	}

	@Override
	public void onStart() {
		
	}

	@Override
	public short countSession() {
		short c = 0;
		RealTimeSession[] s = sessionManager.sessions;
		short x = sessionManager.size;
		for (short i = 0; i < x; i++) {
			// Only the first size slots are checked; null slots and other session types are
			// skipped.
			if (s[i] instanceof ChannelRealTimeSession) {
				c++;
			}
		}
		return c;
	}

	@Override
	public Handshake onCreateHandshake() {
		return new WebSocketHandshake(this);
	}

	/**
	 * Each log is a shared static field, so the last server to set one sets it for all.
	 */
	public void setLogCMD_Error(ILogRealtime_Receive log) {
		RealTimeSession.validateFailLog = log;
	}

	public void setLogCMD_Not_Exist(ILogRealtime_Receive log) {
		RealTimeSession.unknownCmdLog = log;
	}

	public void setLogSend(ILogRealtime_Send log) {
		RealTimeSession.sendLog = log;
	}

	public void setLogReceive(ILogRealtime_Receive log) {
		RealTimeSession.receiveLog = log;
	}
}
