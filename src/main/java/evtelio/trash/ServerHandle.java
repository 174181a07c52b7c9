/*
 * Wraps a OneHitServer built by the subclass's onCreateServer during construction. It exposes
 * registration of command handlers, start and close, the loggers and the server's counters.
 * Commands index the handler and count tables as unsigned 16-bit values.
 */
package evtelio.trash;

import evtelio.core.IActionOnehit;
import evtelio.core.log.ILogOnehit_CMD_NotExist;
import evtelio.core.log.ILogOnehit_OnMessage;

public abstract class ServerHandle {

	public OneHitServer server;

	public ServerHandle(String serverType, String serverName, int port) {
		// onCreateServer runs from this superclass constructor, before subclass fields are
		// initialized.
		server = onCreateServer(serverType, serverName, port);
	}

	/**
	 * remove cmd handle
	 */
	public void removeProcess(short cmd) {
		server.onehits[cmd & 0xffff] = null;
	}

	/**
	 * Builds one processing just to read its cmd; a later action with the same cmd replaces the
	 * earlier one.
	 */
	public void setProcess(IActionOnehit action) {
		server.onehits[action.create().cmd & 0xffff] = action;
	}

	public long getTrackingMessage(short cmd) {
		return server.messageCounts[cmd & 0xffff];
	}

	public String getServerName() {
		return server.serverName;
	}

	public String getServerType() {
		return server.serverType;
	}

	public void start() {
		server.start();
	}

	public void closeServer() {
		server.closeServer();
	}

	public abstract OneHitServer onCreateServer(String serverType, String serverName, int port);

	//**********************TrackingService**********************

	public long countTracking_Connection() {
		return server.analytics_Connect;
	}

	public long countTracking_Error() {
		return server.analytics_Error;
	}

	//**********************Log**********************

	public void setOnMessage(ILogOnehit_OnMessage logAction) {
		server.onMessageLog = logAction;
	}

	public void set_OnehitProcessing_NotFound(ILogOnehit_CMD_NotExist onehitProcessing_NotFound) {
		server.onCmdNotExist = onehitProcessing_NotFound;
	}

	public long countTracking_Exception() {
		return server.tracking_countException;
	}

	public long countTracking_NetworkError() {
		return server.tracking_countNetworkError;
	}

	public long countTracking_Hacking() {
		return server.tracking_countHacking;
	}

}
