/*
 * Wrapper that starts and closes a description server and can point it at a one-hit server's
 * onehits.
 */
package evtelio.core.server;

import evtelio.trash.BackendServerBase;
import evtelio.trash.DescriptionServer;
import evtelio.trash.OneHitServer;

public  class ServerBackendGame_Description {
	public  DescriptionServer sv;
	public ServerBackendGame_Description(String ipBind, String serverName, int port) {
		sv = new DescriptionServer(ipBind, serverName, port);
	}
	public void start() {
		sv.start();
	}
	public  void closeServer() {
		sv.closeServer();
	}
	public void setOnehitServer(BackendServerBase sv) {
		// The argument must be a OneHitServer at runtime, or the cast throws ClassCastException.
		this.sv.onehits = ((OneHitServer) sv).onehits;
	}
}
