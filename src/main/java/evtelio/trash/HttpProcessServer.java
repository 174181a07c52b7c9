/*
 * Abstract backend server that maps request paths to ApiProcess handlers through getProcess and
 * serves each connection with an HttpApiSession.
 */
package evtelio.trash;

import evtelio.core.server.BaseBackEnd_Session;

public abstract class HttpProcessServer extends BackendServerBase {

	public HttpProcessServer(String serverType,String serverName,int port) {
		super(serverName,port);
		this.serverType = serverType;
	}

	public abstract ApiProcess getProcess(String url);

	@Override
	public BaseBackEnd_Session onCreateSession() {
		return new HttpApiSession();
	}

}
