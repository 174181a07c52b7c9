/*
 * OneHitServer whose connections are each handled by a LoggedSession; the constructor records the
 * server type.
 */
package evtelio.trash;

import evtelio.core.server.BaseBackEnd_Session;

public final class LoggedServer extends OneHitServer {

	public LoggedServer(String serverType, String serverName, int port) {
		super(serverName, port);
		this.serverType = serverType;
	}

	@Override
	public final BaseBackEnd_Session onCreateSession() {
		return new LoggedSession();
	}
}
