/*
 * Callback that logs a one-hit message from its socket, processing object, byte length and command
 * column.
 */
package evtelio.core.log;

import evtelio.core.OneHitProcessing;

import java.net.Socket;

public interface ILogOnehit_OnMessage {
	void showLog(Socket socket,OneHitProcessing processing, int byteLength, int cmdColumn);
}
