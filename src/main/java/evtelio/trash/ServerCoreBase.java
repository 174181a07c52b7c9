/*
 * Runs an accept loop on its own thread that hands each new socket to a pooled Handshake slot, and
 * owns the process-wide SessionManager. The constructor wires the thread pool, builds 162
 * handshake slots through onCreateHandshake and, if no manager exists yet, creates one with 8192
 * session slots. setBufferSession publishes the manager's arrays to static fields of Handshake,
 * RealTimeSession, SessionCoreRealTime and StateCoreRealTime, so all of them index the same
 * tables. run opens the server socket and cycles over the handshake slots until closeServer clears
 * isRunning.
 */
package evtelio.trash;

import evtelio.core.ThreadPool;
import evtelio.core.realtime.SessionCoreRealTime;
import evtelio.core.realtime.StateCoreRealTime;

import java.io.IOException;
import java.net.ServerSocket;

public abstract class ServerCoreBase extends Thread {
	public static final byte HOPLE = 1;
	public static final byte SERVER_FULL = 100;
	public static final byte NOT_EXIST = -9;
	public static final byte CHANGE = 3;
	public static final byte TOKEN_ERROR = -24;
	public String serverName;
	public int port;
	private ServerSocket serverSocket; // null

	/**
	 * A slot is free when its lastActivity is 0; otherwise lastActivity holds its deadline in ms.
	 */
	private Handshake[] listHandShake;
	public long connect_countCreate;
	public long connect_countError;
	public long connect_countSuccess;
	public long connect_countReconnect;
	public boolean isRunning;
	public ThreadPool threadPool;
	private short bufferHandShake;
	public static SessionManager sessionManager = null;
	/**
	 * Written by SessionManager's loop about every 10 ms and read here for handshake deadlines.
	 */
	public static long currentTimeMillis;

	public abstract StateCoreRealTime onBeginState();

	public abstract void onServerBusy();

	public abstract short countSession();

	protected abstract void onStart();

	protected abstract Handshake onCreateHandshake();

	public void onServerClose() {
	}

	/**
	 * Khởi tạo 1 đối tượng server nhận các kết nối vào server
	 * 
	 * @param serverName
	 * @param port
	 */

	public ServerCoreBase(String serverName, int port) {
		Handshake.threadPool = ThreadPool.gI();
		SessionCoreRealTime.threadPool = ThreadPool.gI();
		this.serverName = serverName;
		this.port = port;
		this.serverSocket = null;
		threadPool = ThreadPool.gI();
		// Calls onCreateHandshake 162 times while the object is still being constructed.
		this.setBufferHandShake(162);
		// A manager already created by an earlier instance is reused, so all servers in the
		// process share one session table.
		if (ServerCoreBase.sessionManager == null) {
			this.setBufferSession(1024 * 8);
		}

		this.connect_countCreate = 0;
		this.connect_countError = 0;
		this.connect_countSuccess = 0;
		this.connect_countReconnect = 0;
		this.isRunning = true;
	}

	@Override
	public void run() {
		Handshake hs = null;
		try {
			this.serverSocket = new ServerSocket(this.port);
			this.onStart();
		} catch (IOException e) {
			e.printStackTrace();
			// onStart is inside the try, so an IOException it throws also ends the thread through
			// onServerBusy.
			this.onServerBusy();
			return;
		}
		System.out.println("Server " + this.serverName + " running at port : "
				+ this.port);
		while (this.isRunning) {
			boolean isSleep = true;

			for (short i = 0; i < this.bufferHandShake; i++) {
				try {
					// lastActivity == 0: slot trống, chờ kết nối mới
					if ((hs = this.listHandShake[i]).lastActivity != 0) {
						if (ServerCoreBase.currentTimeMillis > hs.lastActivity) {
							// idle quá hạn
							hs.release();
							hs.lastActivity = 0;
						}
					} else {
						//chờ 1 request tới
						hs.attachSocket(this.serverSocket.accept());
						// accept() blocks, so the pass waits on each free slot until a client
						// connects. The new deadline is 2589 ms ahead, and a later pass releases
						// the slot once the clock passes lastActivity.
						hs.lastActivity = ServerCoreBase.currentTimeMillis + 2589;
						this.threadPool.runThread(hs);
						isSleep = false;
						this.connect_countCreate++;
					}
				} catch (IOException e) {
					e.printStackTrace();
					isSleep = false;
					// closeServer closing the socket makes a blocked accept() throw; the slot is
					// released and the pass ends when isRunning is false.
					hs.release();
					if (!this.isRunning) {
						break;
					}
				}
			}

			// Sleeps one second only after a full pass that accepted nothing and hit no error.
			if (isSleep) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
			}
		}

		try {
			this.serverSocket.close();
		} catch (IOException e) {
		}
		this.onServerClose();
	}

	/**
	 * Đóng lại kết nối từ server
	 */

	public final void closeServer() {
		// Clearing the flag alone would leave run() blocked in accept(); closing the socket wakes
		// it.
		this.isRunning = false;
		if (this.serverSocket == null) {
			return;
		}
		try {
			this.serverSocket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public final void setBufferHandShake(int buffSize) {
		this.bufferHandShake = (short) buffSize;
		this.listHandShake = new Handshake[buffSize];
		for (short i = 0; i < buffSize; i++) {
			this.listHandShake[i] = this.onCreateHandshake();
		}
	}

	public final void setBufferSession(int buffSize) {
		final SessionManager previous = ServerCoreBase.sessionManager;
		// The new manager runs before the old one is drained. The old counters are copied over,
		// and on a pool thread the old loop is stopped and its sessions closed.
		ServerCoreBase.sessionManager = new SessionManager((short) buffSize);
		ServerCoreBase.sessionManager.start();
		if (previous != null) {
			sessionManager.requestCount = previous.requestCount;
			sessionManager.rejectCount = previous.rejectCount;
			threadPool.runThread(new Runnable() {
				@Override
				public final void run() {
					previous.active = false;
					for (short i = 0; i < previous.size; i++) {
						SessionCoreRealTime s;
						if ((s = previous.sessions[i]) != null) {
							s.closeRealTime();
						}
					}
				}
			});
		}

		// Each static alias below must point at the new manager's arrays, or those classes would
		// keep indexing the old table.
		RealTimeSession.frameReaders = ServerCoreBase.sessionManager.frameReaders;

		Handshake.sessionManager = ServerCoreBase.sessionManager;
		Handshake.maxSessionCount = ServerCoreBase.sessionManager.size;
		Handshake.sessionCores = ServerCoreBase.sessionManager.sessions;
		Handshake.sessionSlots = ServerCoreBase.sessionManager.frameReaders;

		SessionCoreRealTime.BUFFER_SESSION = ServerCoreBase.sessionManager.size;
		SessionCoreRealTime.listProcessSession = ServerCoreBase.sessionManager.sessions;

		StateCoreRealTime.BUFFER_SESSION = ServerCoreBase.sessionManager.size;
		StateCoreRealTime.listProcessSession = ServerCoreBase.sessionManager.sessions;

	}

	/**
	 * Counts slots holding a connection, meaning a non-zero lastActivity.
	 */
	public short countHandshaking() {
		short count = 0;
		for (short i = 0; i < this.bufferHandShake; i++) {
			if (this.listHandShake[i].lastActivity != 0) {
				count++;
			}
		}
		return count;
	}
}
