/*
 * Base for sessions that exchange a single request and reply over a raw socket. onConnect takes
 * the socket's streams and the owning OneHitServer, and it must run before any reading or writing.
 * Large transfers move in 8192-byte chunks with a one-byte acknowledgement per chunk. readBuffer
 * sends the byte 1 before each chunk it expects, and writeBuffer waits for one byte after each
 * full chunk it sends. waitAvailable polls the stream for about three seconds, and clean closes
 * everything and clears the fields.
 */
package evtelio.trash;

import evtelio.core.OneHitProcessing;
import evtelio.core.server.BaseBackEnd_Session;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public abstract class OneHitSession extends BaseBackEnd_Session {

	public OneHitServer oneHitServer;

	/**
	 * Shared by every session: requests are served only while currentTimeMillis does not exceed
	 * it.
	 */
	public static long deadline;

	protected static byte[] errorCode;

	public OneHitProcessing currentProcessing;

	public OneHitSession() {
		errorCode = new byte[] { -1, -7 };
	}

	private int bufferOffset;

	@Override
	public void onConnect(Socket socket) throws IOException {
		this.socket = socket;
		this.is = socket.getInputStream();
		this.os = socket.getOutputStream();
		this.oneHitServer = (OneHitServer) sv;
	}

	private byte retry_IsAvailable = 0;

	/**
	 * @param length
	 * @return true = available ,
	 *        false = time out(s)
	 */
	protected final boolean waitAvailable(int length) {
		try {
			if (is.available() >= length) {
				return true;
			}
			try {
				Thread.sleep(5);
			} catch (InterruptedException ignored) {
			}
		} catch (IOException e) {
			try {
				Thread.sleep(5);
			} catch (InterruptedException e1) {
			}
		}
		try {
			if (is.available() >= length) {
				return true;
			}
			try {
				Thread.sleep(5);
			} catch (InterruptedException ignored) {
			}
		} catch (IOException e) {
			try {
				Thread.sleep(5);
			} catch (InterruptedException e1) {
			}
		}

		try {
			if (is.available() >= length) {
				return true;
			}
			try {
				Thread.sleep(5);
			} catch (InterruptedException ignored) {
			}
		} catch (IOException e) {
			try {
				Thread.sleep(5);
			} catch (InterruptedException e1) {
			}
		}

		try {
			if (is.available() >= length) {
				return true;
			}
			try {
				Thread.sleep(5);
			} catch (InterruptedException ignored) {
			}
		} catch (IOException e) {
			try {
				Thread.sleep(5);
			} catch (InterruptedException e1) {
			}
		}

		retry_IsAvailable = 0;
		while (retry_IsAvailable++ < 126) {
			try {
				if (is.available() >= length) {
					return true;
				}
				try{
					Thread.sleep(25);
				} catch (InterruptedException ignored) {
				}

			} catch (IOException e) {
				try {
					Thread.sleep(25);
				} catch (InterruptedException e1) {
				}
			}
		}
		//	network timeout (>3s)
		oneHitServer.tracking_countNetworkError++;
		return false;
	}

	@Override
	public byte[] read(int length) throws IOException {
		if (length > 10 * 1024 * 1024) {
			throw new IOException("Reading max = 10M (10485760 byte)");
		}
		byte[] buff = new byte[length];
		readBuffer(buff, length);
		return buff;
	}

	/**
	 * For a 20000-byte body: ack, read bytes 0–8192, ack, read bytes 8192–16384, ack, then read
	 * the last 3616 bytes.
	 */
	public final void readBuffer(byte[] body, int length) throws IOException {
		os.write(1);
		bufferOffset = 0;
		while (bufferOffset + 8192 < length) {
			if (!waitAvailable(8192)) {
				throw new IOException("BaseOnehit_Session readBuffer error");
			}
			is.read(body, bufferOffset, 8192);
			bufferOffset += 8192;
			os.write(1);
		}
		if (waitAvailable(length - bufferOffset)) {
			is.read(body, bufferOffset, length - bufferOffset);
		} else {
			throw new IOException("BaseOnehit_Session readBuffer error");
		}
	}

	public final void writeBuffer(byte[] data, int length) throws IOException {
		bufferOffset = 0;
		while (bufferOffset + 8192 < length) {
			os.write(data, bufferOffset, 8192);
			bufferOffset += 8192;
			// Waits for the peer's one-byte acknowledgement before sending the next full chunk; no
			// acknowledgement is awaited after the final piece.
			if (!waitAvailable(1)) {
				throw new IOException("BaseOnehit_Session writeBuffer error");
			}
			is.read();
		}
		os.write(data, bufferOffset, length - bufferOffset);
	}



	@Override
	public void clean() {

		InputStream is = this.is;
		OutputStream os = this.os;
		Socket socket = this.socket;

		if (is != null) {
			try {
				is.close();
			} catch (IOException e) {
			}
		}
		if (os != null) {
			try {
				os.close();
			} catch (IOException e) {
			}
		}
		if (socket != null) {
			try {
				socket.shutdownInput();
				socket.shutdownOutput();
				socket.close();
			} catch (IOException e) {
			}
		}
		this.is = null;
		this.os = null;
		this.socket = null;
		timeOut = 0;
	}
}
