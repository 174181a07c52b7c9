/*
 * Callback that logs a request path string along with its socket.
 */
package evtelio.core.log;

import java.net.Socket;

public interface ILog_WebDescription_CMD_NotExist {
	void showLog(Socket socket, String path);
}
