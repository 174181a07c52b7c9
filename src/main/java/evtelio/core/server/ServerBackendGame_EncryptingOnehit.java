/*
 * Server handle whose factory method builds a LoggedServer for the given address, name and port.
 */
package evtelio.core.server;

import evtelio.trash.LoggedServer;
import evtelio.trash.OneHitServer;
import evtelio.trash.ServerHandle;

public class ServerBackendGame_EncryptingOnehit extends ServerHandle {
	public ServerBackendGame_EncryptingOnehit(String ip, String name, int port) {
		super(ip, name, port);
	}

	@Override
	public OneHitServer onCreateServer(String ip, String name, int port) {
		return new LoggedServer(ip, name,port);
	}
}
