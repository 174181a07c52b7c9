/*
 * Single-method callback that receives a socket, a short command code and a size to log.
 */
package evtelio.core.log;

import java.net.Socket;

public interface ILogOnehit_CMD_NotExist {
	void showLog(Socket socket, short cmd, int size);
}
