package evtelio.trash;

import evtelio.core.server.BaseBackEnd_Session;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.Socket;
import java.util.HashMap;

/**
 * An HTTP session: one request line read from reader, one answer written to os.
 */
public abstract class BaseSession extends BaseBackEnd_Session {

	public static long deadline;

	public static final byte[] notFoundBytes = "HTTP/1.1 404 File Not Found\r\nContent-type: text/plain\r\nContent-length: 0\r\n\r\n".getBytes();

	// The icon's art is missing: a blank 1x1 icon stands in its place.
	public static final byte[] iconBytes = {
			0, 0, 1, 0, 1, 0, // ICONDIR: one icon
			1, 1, 0, 0, 1, 0, 32, 0, 48, 0, 0, 0, 22, 0, 0, 0, // 1x1, 32 bits, 48 bytes at offset 22
			40, 0, 0, 0, 1, 0, 0, 0, 2, 0, 0, 0, 1, 0, 32, 0, 0, 0, 0, 0, // BITMAPINFOHEADER
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, // one transparent pixel
			0, 0, 0, 0 }; // AND mask

	public BufferedReader reader;

	@Override
	public void onConnect(Socket socket) throws IOException {
		this.socket = socket;
		this.is = socket.getInputStream();
		this.os = socket.getOutputStream();
	}

	public boolean isValid() {
		return socket != null && !socket.isClosed();
	}

	public HashMap<String, String> parseParams(String[] pairs) {
		HashMap<String, String> params = new HashMap<String, String>();
		for (String pair : pairs) {
			int i = pair.indexOf('=');
			if (i > 0) {
				params.put(pair.substring(0, i), pair.substring(i + 1));
			}
		}
		return params;
	}

	@Override
	public void clean() {
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
		}
		this.is = null;
		this.os = null;
		this.socket = null;
	}
}
