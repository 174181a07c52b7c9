/*
 * Base for one socket-backed real-time client connection, which SessionManager runs as a Runnable.
 * SessionManager.addSession calls attachSession with a slot index; attachSession adopts that
 * slot's ChannelState send ring, starts the state and sets a two-minute timeout. processMessage
 * hands each received message to currentState and refreshes that timeout, closing the session when
 * the state rejects the message or it fails validation. Outgoing messages go through sendWait,
 * which records them in the ring under sendLock and leaves the actual write to the subclass's
 * sendMessage.
 */
package evtelio.trash;

import evtelio.core.MessageReceiving;
import evtelio.core.MessageSending;
import evtelio.core.log.ILogRealtime_Receive;
import evtelio.core.log.ILogRealtime_Send;
import evtelio.core.realtime.SessionCoreRealTime;
import evtelio.core.realtime.StateCoreRealTime;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public abstract class RealTimeSession extends SessionCoreRealTime implements
		Runnable {
	public OutputStream output;
	public InputStream input;
	public Socket socket;
	/**
	 * Shared with SessionManager and replaced by ServerCoreBase.setBufferSession; indexed by
	 * session id.
	 */
	public static ChannelState[] frameReaders = null;
	/**
	 * Absolute deadline in ms; SessionManager closes the session once the shared clock passes it.
	 */
	public long timeoutTime;
	/**
	 * While true, SessionManager polls hasPendingData and runs this session on the pool, clearing
	 * the flag before dispatch.
	 */
	public boolean validated;
	public byte messageCount;
	public static ILogRealtime_Receive receiveLog;
	public static ILogRealtime_Receive validateFailLog;
	public static ILogRealtime_Receive unknownCmdLog;
	public static ILogRealtime_Send sendLog;
	public MessageSending[] sendHistory;
	private Object sendLock;
	/**
	 * Wraps from 127 to -128; sendWait masks it with 0xff so the ring covers indices 0 to 255.
	 */
	public byte sendIndex;

	public abstract boolean hasPendingData();
	
	public RealTimeSession(Socket socket, StateCoreRealTime startState) {
		this.socket = socket;
		try {
			this.input = this.socket.getInputStream();
			this.output = this.socket.getOutputStream();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		this.currentState = startState;
		this.sendLock = new Object();
		// -1 marks a session not yet attached to a slot.
		this.sessionID = -1;
	}

	public void attachSession(short sessionID) {
		this.sessionID = sessionID;
		this.sendIndex = 0;
		this.messageCount = 0;
		// The ring belongs to the slot, not the session, so it is cleared to drop entries left by
		// the slot's previous session.
		this.sendHistory = frameReaders[sessionID].sendBuffers;
		for (short i = 0; i < 256; i++) {
			this.sendHistory[i] = null;
		}
		this.currentState.changeSession(this);
		this.currentState.onCoreInit();
		this.timeCreateConnect = currentTimeMillis;
		// 120000 ms is two minutes on the shared clock; processMessage pushes this forward on
		// every message.
		this.timeoutTime = currentTimeMillis + 120000;
		this.validated = true;
		System.out.println(socket.getRemoteSocketAddress()
				+ " validate success ⟶ convertion to session "
				+ this.getSessionLabel());

	}

	public final void closeConnection() {
		try {
			this.input.close();
		} catch (IOException e) {
		}
		try {
			this.output.close();
		} catch (IOException e) {
		}
		// Each close step has its own catch, so a failure on one stream still lets the socket be
		// shut down and closed.
		try {
			this.socket.shutdownInput();
			this.socket.shutdownOutput();
			this.socket.close();
		} catch (IOException e) {
		}
	}

	@Override
	public String getIp() {
		return this.socket.getInetAddress().getHostAddress();
	}

	@Override
	public byte[] getIpByteArray() {
		return this.socket.getInetAddress().getAddress();
	}

	@Override
	public String getStringRemoteSocketAddress() {
		return this.socket.getRemoteSocketAddress().toString();
	}

	/**
	 * Returns false when this message caused the session to close, and true otherwise, including
	 * after a caught and printed exception.
	 */
	public final boolean processMessage(MessageReceiving msg) {
		if (receiveLog != null) {
			receiveLog.showLog(currentState, msg);
		}
		this.timeoutTime = currentTimeMillis + 120000;
		this.messageCount++;
		MessageSending ms = null;
		try {
			if (currentState.process(msg)) {
				if (!msg.validate()) {
					// Reply -13 carries the screen, the correctness flag and the failing command
					// before the session closes.
					ms = new MessageSending((short) -13);
					ms.writeByte(this.currentState.screen);
					ms.writeBoolean(msg.isCorrect());
					ms.writeShort(msg.CMD);
					this.sendWait(ms);
					this.closeRealTime();

					if (validateFailLog != null) {
						validateFailLog.showLog(currentState, msg);
					}
					return false;
				}
				return true;
			} else {
				// Command -4 closes without a reply; any other unhandled command gets reply -7
				// with the screen and command.
				if (msg.CMD == -4) {
					this.closeRealTime();
					return false;
				} else {
					ms = new MessageSending((short) -7);
					ms.writeByte(this.currentState.screen);
					ms.writeShort(msg.CMD);
					this.sendWait(ms);
					this.closeRealTime();

					if (unknownCmdLog != null) {
						unknownCmdLog.showLog(currentState, msg);
					}

					return false;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	protected abstract void sendMessage(short CMD, byte[] data, int length);

	@Override
	public void sendWait(MessageSending msg) {
		synchronized (this.sendLock) {
			// The message is recorded even when isReleased suppresses the write; logging happens
			// outside the lock.
			this.sendHistory[this.sendIndex & 0xff] = msg;
			this.sendIndex++;
			if (!isReleased) {
				this.sendMessage(msg.CMD, msg.data, msg.length);
			}
		}
		if (sendLog != null) {
			sendLog.showLog(currentState, msg);
		}
	}

}
