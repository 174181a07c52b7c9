/*
 * Realtime server base that, on construction, installs the shared random source and fixed reply
 * byte sequences used by the handshake and buffered session classes. It counts its own sessions by
 * type, builds one handshake per call to onCreateHandshake, and routes log callbacks into static
 * session fields.
 */
package evtelio.core.realtime;

import evtelio.core.log.ILogRealtime_Receive;
import evtelio.core.log.ILogRealtime_Send;
import evtelio.trash.BufferedRealTimeSession;
import evtelio.trash.Handshake;
import evtelio.trash.RealTimeSession;
import evtelio.trash.RealtimeHandshake;
import evtelio.trash.ServerCoreBase;

import java.util.Random;

public abstract class Server_RRealtime extends ServerCoreBase {
	public Server_RRealtime(String ip, int port) {
		super(ip, port);
		// These fields are static, so constructing any instance replaces these values for every
		// server in the process.
		RealtimeHandshake.random = new Random();
		RealtimeHandshake.serverFullResponse = new byte[] { (byte) 0xff, (byte) 0xfc };
		RealtimeHandshake.sessionNotFoundResponse = new byte[] { (byte) 0xff, (byte) 0xf9 };
		BufferedRealTimeSession.heartbeatReply = new byte[] { 0, 1 };
		BufferedRealTimeSession.closeMessage   = new byte[] { (byte) 0xff,(byte) 0xfc     };
	}

	@Override
	public short countSession() {
		short c = 0;
		RealTimeSession[] s = sessionManager.sessions;
		short x = sessionManager.size;
		// Only the first size slots of the manager array are scanned; null slots fail instanceof
		// and are not counted, and other session types are skipped.
		for (short i = 0; i < x; i++) {
			if (s[i] instanceof BufferedRealTimeSession) {
				c++;
			}
		}
		return c;
	}

	@Override
	public Handshake onCreateHandshake() {
		// Each call returns a new handshake bound to this server.
		return new RealtimeHandshake(this);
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
