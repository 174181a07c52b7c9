/*
 * Callback that logs a socket, a path, and the path's parameter and header maps.
 */
package evtelio.core.log;

import java.net.Socket;
import java.util.HashMap;

public interface ILog_WebDescription_Success {
	void showLog(Socket socket, String path, HashMap<String, String> params, HashMap<String, String> header);
}
