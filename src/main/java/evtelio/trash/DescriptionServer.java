/*
 * Backend server whose sessions answer HTTP GET requests with HTML descriptions of the onehit
 * actions in its onehits array, matched by URL.
 */
package evtelio.trash;

import evtelio.core.IActionOnehit;
import evtelio.core.server.BaseBackEnd_Session;

public class DescriptionServer extends BackendServerBase {

	public DescriptionServer(String serverType,String serverName,int port) {
		super(serverName,port);
		this.serverType = serverType;
	}

	public IActionOnehit[] onehits;

	@Override
	public BaseBackEnd_Session onCreateSession() {
		return new DescriptionSession();
	}
}
