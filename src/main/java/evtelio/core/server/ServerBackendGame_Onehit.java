/*
 * Server handle whose factory method builds a BinaryServer for the given address, name and port.
 */
package evtelio.core.server;

import evtelio.trash.BinaryServer;
import evtelio.trash.OneHitServer;
import evtelio.trash.ServerHandle;

public class ServerBackendGame_Onehit extends ServerHandle {

	public ServerBackendGame_Onehit(String ip, String name, int port) {
		super(ip, name, port);
	}

	@Override
	public OneHitServer onCreateServer(String ip, String name, int port) {
		return new BinaryServer(ip, name, port);
	}
}
