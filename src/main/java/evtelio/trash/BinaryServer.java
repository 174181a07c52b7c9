/*
 * OneHitServer whose sessions speak the length-prefixed binary protocol of BinaryOneHitSession;
 * the constructor records the server type.
 */
package evtelio.trash;

import evtelio.core.server.BaseBackEnd_Session;

public final class BinaryServer extends OneHitServer {

	public BinaryServer(String serverType, String serverName, int port) {
		super(serverName, port);
		this.serverType = serverType;
	}

	@Override
	public final BaseBackEnd_Session onCreateSession() {
		return new BinaryOneHitSession();
	}

}
