/*
 * Binds a server socket on its own thread, then for each accepted connection creates a session,
 * links it back to this server, lets it take the socket and runs it on the shared pool, counting
 * connections and failed accepts.
 */
package evtelio.trash;

import evtelio.core.ThreadPool;
import evtelio.core.server.BaseBackEnd_Session;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Random;

/**
 * Accepts connections and runs each on its own session from onCreateSession().
 */
public abstract class BackendServerBase extends Thread {
	public static long currentTimeMillis;
	public String serverType;
	public String serverName;
	public int port;
	public long analytics_Connect;
	public long analytics_Error;
	private ServerSocket serverSocket;
	private boolean isRunning = true;

	public BackendServerBase(String serverName, int port) {
		this.serverName = serverName;
		this.port = port;
		// Each new server replaces the Random that all sessions share.
		BaseBackEnd_Session.random = new Random();
	}

	public abstract BaseBackEnd_Session onCreateSession();

	@Override
	public void run() {
		try {
			this.serverSocket = new ServerSocket(this.port);
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		System.out.println("Server " + this.serverName + " running at port : " + this.port);
		while (this.isRunning) {
			try {
				Socket socket = this.serverSocket.accept();
				this.analytics_Connect++;
				BaseBackEnd_Session session = onCreateSession();
				session.sv = this;
				session.onConnect(socket);
				ThreadPool.gI().runThread(session);
			} catch (IOException e) {
				// closeServer clears isRunning before closing the socket, so the exception that
				// close causes in accept is not counted as an error, and the loop then ends.
				if (this.isRunning) {
					this.analytics_Error++;
				}
			}
		}
	}

	public final void closeServer() {
		this.isRunning = false;
		try {
			this.serverSocket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
