/*
 * Runs one request and reply over TCP, normally on its own thread. run connects, asks the subclass
 * for a message through doSendMessage, sends it, and hands the reply to onReceiveMessage. Any
 * failure is reported as a byte code through onNetworkError. The exchange starts with an 8-byte
 * handshake from the server, whose fourth byte becomes an XOR key for the command, the payload and
 * the reply. Messages over 8192 bytes move in 8192-byte chunks with one-byte acknowledgements, and
 * the socket is always closed when run ends.
 */
package evtelio.core.client;

import evtelio.core.MessageReceiving;
import evtelio.core.MessageSending;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

public abstract class ClientOneHit implements Runnable {

	private Socket socket;
	private OutputStream outputStream;
	private InputStream inputStream;
	
	/**
	 * run requires a non-null, non-empty ip and a port above zero, or it reports
	 * ERRORCODE_CREATE_SOCKET without connecting.
	 */
	public String ip;
	public int port;
	
	/**
	 * Set from System.currentTimeMillis at the start of each run, before connecting.
	 */
	public long timeBeginProcess;

	/**
	 * One buffer serves both directions: it is sized for the outgoing frame, then reused, and
	 * grown if needed, for the reply.
	 */
	private byte[] datatransfer;
	
	/**
	 * XOR key taken from byte 3 of the server handshake.
	 */
	private byte validateCode = 0;

	private int lengthByte1;
	private int lengthByte2;
	private int lengthByte3;
	private int lengthByte4;

	/**
	 * Holds the outgoing payload length first, then is overwritten with the reply length.
	 */
	private int length; 

	public ClientOneHit(String ip, int port) {
		this.ip = ip;
		this.port = port;
	}

	/**
	 * Any earlier socket is closed first; connect waits at most 2589 ms, and on failure the new
	 * socket is closed and false is returned.
	 */
	private boolean tryConnect(String ip, int port) {

		clearSocket();

		socket = new Socket();

		try {
			socket.connect(new InetSocketAddress(ip, port), 2589);
		} catch (IOException e) {
			try {
				socket.close();
			} catch (IOException e2) {
				// Ignore
			}
			return false;
		}

		try {
			inputStream = socket.getInputStream();
			outputStream = socket.getOutputStream();
			this.ip = ip;
			this.port = port;
			return true;
		} catch (IOException e) {
			return false;
		}

	}

	public void runThread() {
		new Thread(this).start();
	}

	/**
	 * processSocket returns 0 for success, and run passes only non-zero codes to onNetworkError.
	 */
	public static final byte ERRORCODE_NO_MESSAGE_SENDING = 0x01;
	public static final byte ERRORCODE_CREATE_SOCKET = 0x02;
	public static final byte ERRORCODE_LENGTH_SERVER_ERROR = 0x03;
	public static final byte ERRORCODE_EXCEPTION = 0x04;

	public static final byte SOCKET_TIME_OUT_1 = 0x64;
	public static final byte SOCKET_TIME_OUT_2 = 0x65;
	public static final byte SOCKET_TIME_OUT_3 = 0x66;

	public static final byte SOCKET_ERROR_1 = 0x6E;
	public static final byte SOCKET_ERROR_2 = 0x6F;
	public static final byte SOCKET_ERROR_3 = 0x70;

	public static final byte SOCKET_BIG_MESSAGE_1 = 0x51;
	public static final byte SOCKET_BIG_MESSAGE_2 = 0x52;
	public static final byte SOCKET_BIG_MESSAGE_3 = 0x53;
	public static final byte SOCKET_BIG_MESSAGE_4 = 0x54;
	public static final byte SOCKET_BIG_MESSAGE_5 = 0x55;
	public static final byte SOCKET_BIG_MESSAGE_6 = 0x56;
	public static final byte SOCKET_BIG_MESSAGE_7 = 0x57;
	public static final byte SOCKET_BIG_MESSAGE_8 = 0x58;
	public static final byte SOCKET_BIG_MESSAGE_9 = 0x59;

	private final byte processSocket(MessageSending msgSend) throws IOException, InterruptedException {

		if (msgSend == null) {
			return ERRORCODE_NO_MESSAGE_SENDING;
		}

		length = msgSend.length;
		// The frame is a 13-byte header followed by the payload, so msgSend.data must hold at
		// least length bytes.
		datatransfer = new byte[13 + length];

		try {
			// PHASE 1

			if (!waitForData(8)) {
				return SOCKET_TIME_OUT_1;
			}

			// A handshake longer than 8 bytes is treated as a socket error.
			if (inputStream.available() > 8) {
				return SOCKET_ERROR_1;
			}

			inputStream.read(datatransfer, 0, 8);
		} catch (IOException e) {
			return SOCKET_ERROR_1;
		} catch (InterruptedException e) {
			return SOCKET_ERROR_1;
		}

		// The key is read before byte 3 is overwritten below.
		validateCode = datatransfer[3];

		datatransfer[0] = (byte) (datatransfer[0] ^ validateCode);
		datatransfer[1] = (byte) (datatransfer[1] ^ validateCode);
		datatransfer[2] = (byte) (datatransfer[2] ^ validateCode);
		// Handshake bytes 4 to 7 move into slots 3 to 6, so the seven echoed bytes skip the key
		// byte.
		datatransfer[3] = (byte) (datatransfer[4] ^ validateCode);
		datatransfer[4] = (byte) (datatransfer[5] ^ validateCode);
		datatransfer[5] = (byte) (datatransfer[6] ^ validateCode);
		datatransfer[6] = (byte) (datatransfer[7] ^ validateCode);

		// The length is written big-endian and, unlike the rest of the frame, is not masked.
		datatransfer[7] = (byte) (length >>> 24);
		datatransfer[8] = (byte) (length >>> 16);
		datatransfer[9] = (byte) (length >>> 8);
		datatransfer[10] = (byte) length;
		datatransfer[11] = (byte) ((msgSend.CMD >>> 8) ^ validateCode);
		datatransfer[12] = (byte) (msgSend.CMD ^ validateCode);

		for (int i = 0; i < length; i++) {
			datatransfer[i + 13] = (byte) (msgSend.data[i] ^ validateCode);
		}

		// transfer data

		if (datatransfer.length > 8192) {

			// Example for a 20000-byte payload (20013 bytes in all): the header is sent and
			// acknowledged, then two 8192-byte chunks, each acknowledged, then a final 3616 bytes.
			outputStream.write(datatransfer, 0, 13);
			if (!waitForData(1)) {
				throw new IOException("BaseOnehit_Session writeBuffer error");
			}

			inputStream.read();

			int i = 13;
			while (i + 8192 < datatransfer.length) {
				outputStream.write(datatransfer, i, 8192);
				i += 8192;

				if (!waitForData(1)) {
					throw new IOException("BaseOnehit_Session writeBuffer error");
				}

				inputStream.read();
			}

			outputStream.write(datatransfer, i, datatransfer.length - i);

		} else {
			outputStream.write(datatransfer);
		}

		// RECEIVE data

		if (!waitForData(4)) {
			return SOCKET_TIME_OUT_2;
		}

		inputStream.read(datatransfer, 0, 4);

		lengthByte1 = (datatransfer[0] & 0xFF);
		lengthByte2 = (datatransfer[1] & 0xFF);
		lengthByte3 = (datatransfer[2] & 0xFF);
		lengthByte4 = (datatransfer[3] & 0xFF);

		// The reply starts with a 4-byte big-endian length, which is not masked.
		length = (lengthByte1 << 24) + (lengthByte2 << 16) + (lengthByte3 << 8) + lengthByte4;

		// This is negative only when the top bit of the first byte is set.
		if (length < 0) {
			return ERRORCODE_LENGTH_SERVER_ERROR;
		}

		// Replies up to 8188 bytes are read in one piece, so the 4-byte prefix plus the body fits
		// in 8192 bytes.
		if (length <= 8192 - 4) {
			if (length > datatransfer.length) {
				datatransfer = new byte[length];
			}
			try {
				if (!waitForData(length)) {
					return SOCKET_TIME_OUT_3;
				}
				inputStream.read(datatransfer, 0, length);
			} catch (IOException e) {
				return SOCKET_ERROR_3;
			} catch (InterruptedException e) {
				return SOCKET_ERROR_3;
			}
		} else {

			// A byte 1 asks the server to start sending chunks, and another is sent after each
			// full 8192-byte chunk. For 20000 bytes: three acknowledgements, then reads of 8192,
			// 8192 and 3616.
			outputStream.write(1);

			int offset = 0;
			while (length - offset > 8192) {

				if (!waitForData(8192)) {
					throw new IOException("BaseOnehit_Session readBuffer error");
				}

				// This grows the buffer no further than the reply length, so the final array is
				// exactly length bytes when it had to grow.
				datatransfer = growBuffer(datatransfer, offset + 8192, length);
				inputStream.read(datatransfer, offset, 8192);
				offset += 8192;
				outputStream.write(1);
			}

			if (!waitForData(length - offset)) {
				throw new IOException("BaseOnehit_Session readBuffer error");
			}

			datatransfer = growBuffer(datatransfer, length, length);
			inputStream.read(datatransfer, offset, length - offset);

		}

		// The server masks the answer with the handshake key
		for (int i = 0; i < length; i++) {
			datatransfer[i] = (byte) (datatransfer[i] ^ validateCode);
		}
		// The buffer may be longer than the reply, so the length is passed along with it.
		onReceiveMessage(new MessageReceiving(datatransfer, length));

		return 0;
	}

	@Override
	public void run() {

		timeBeginProcess = System.currentTimeMillis();

		// On failure cleanup still runs, since tryConnect may have left a socket open.
		if (ip == null || ip.equals("") == true || port <= 0 || !tryConnect(ip, port)) {
			onNetworkError(ERRORCODE_CREATE_SOCKET);
			clearSocket();
		} else {
			try {
				// A null message from doSendMessage becomes ERRORCODE_NO_MESSAGE_SENDING.
				byte error = processSocket(doSendMessage());
				if (error != 0) {
					onNetworkError(error);
				}
			} catch (IOException ex) {
				ex.printStackTrace();
				onNetworkError(ERRORCODE_EXCEPTION);
			} catch (InterruptedException ex) {
				ex.printStackTrace();
				onNetworkError(ERRORCODE_EXCEPTION);
			} finally {
				clearSocket();
			}
		}
	}

	/**
	 * Each close is attempted even if an earlier one fails; close errors are ignored.
	 */
	protected final void clearSocket() {

		if (inputStream != null) {
			try {
				inputStream.close();
			} catch (IOException ex) {
			}
		}

		if (outputStream != null) {
			try {
				outputStream.close();
			} catch (IOException ex) {
			}
		}


		if (socket != null) {
			if (socket.isInputShutdown()) {
			}
			if( socket.isOutputShutdown()) {
			}

			try {
				socket.close();
			} catch (IOException ex) {
			}

		}
	}

	/**
	 * Returns the same array if it already holds needed bytes, otherwise a copy of size min(limit,
	 * max(needed, 2*length)). Example: 100 bytes, needed 8192, limit 20000 gives 8192, and the
	 * long cast keeps the doubling from overflowing.
	 */
	private static byte[] growBuffer(byte[] buffer, int needed, int limit) {
		if (buffer.length >= needed) {
			return buffer;
		}
		int size = (int) Math.min(limit, Math.max(needed, (long) buffer.length * 2));
		return Arrays.copyOf(buffer, size);
	}

	public abstract MessageSending doSendMessage();

	/**
	 * Called on the thread that ran run, with the reply already unmasked.
	 */
	public abstract void onReceiveMessage(MessageReceiving msgReceive);

	/**
	 * The default does nothing, so errors are silent unless a subclass overrides this.
	 */
	public void onNetworkError(byte errorCode) {
	}

	// Polls with growing pauses, then every 10 ms for up to 589 more checks
	private boolean waitForData(int howMuch) throws IOException, InterruptedException {

		// Thirteen checks spread over about 40 ms of sleeps come first, so the whole wait can last
		// roughly six seconds before false is returned.
		if (inputStream.available() < howMuch) {
			Thread.sleep(1);
			if (inputStream.available() < howMuch) {
				Thread.sleep(1);
				if (inputStream.available() < howMuch) {
					Thread.sleep(2);
					if (inputStream.available() < howMuch) {
						Thread.sleep(2);
						if (inputStream.available() < howMuch) {
							Thread.sleep(2);
							if (inputStream.available() < howMuch) {
								Thread.sleep(3);
								if (inputStream.available() < howMuch) {
									Thread.sleep(3);
									if (inputStream.available() < howMuch) {
										Thread.sleep(3);
										if (inputStream.available() < howMuch) {
											Thread.sleep(3);
											if (inputStream.available() < howMuch) {
												Thread.sleep(5);
												if (inputStream.available() < howMuch) {
													Thread.sleep(5);
													if (inputStream.available() < howMuch) {
														Thread.sleep(5);
														if (inputStream.available() < howMuch) {
															Thread.sleep(5);
															for (int i = 0; i < 589; i++) {
																if (inputStream.available() >= howMuch) {
																	return true;
																}
																Thread.sleep(10);
															}
															return false;
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}

		return true;
	}

}
