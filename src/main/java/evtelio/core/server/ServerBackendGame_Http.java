/*
 * Wraps an HTTP process server and routes each request path to an ApiProcess looked up in a map,
 * with start and close passed through.
 */
package evtelio.core.server;

import evtelio.trash.ApiProcess;
import evtelio.trash.HttpProcessServer;

import java.util.HashMap;

public  class ServerBackendGame_Http {
	public  HttpProcessServer server;
	public  HashMap<String, ApiProcess> mapProcess=new HashMap<String, ApiProcess>();
	public ServerBackendGame_Http(String ip, String serverName, int port) {
		server = new HttpProcessServer("ServerHttp", serverName, port) {
			@Override
			public ApiProcess getProcess(String path) {
				 // Lookup is an exact string match; unregistered paths give null.
				 if(mapProcess.containsKey(path)) {
					 return mapProcess.get(path);
				 }
				 else {
					 return null;
				}
			}
		};
	}
	/**
	 * Returns whether the path was already registered; the new process replaces any earlier one
	 * either way.
	 */
	public  boolean setProcess(String path, ApiProcess process) {
		boolean b=mapProcess.containsKey(path);
		mapProcess.put(path, process);
		return b;
	}
	public String getServerName() {
		return server.serverName;
	}
	public String getServerType() {
		return server.serverType;
	}
	public  void start() {
		server.start();
	}
	public  void closeServer() {
		server.closeServer();
	}
}
