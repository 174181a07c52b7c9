package evtelio.core.client;

import evtelio.core.MessageReceiving;
import evtelio.core.MessageSending;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;

public abstract class ClientRealtime implements Runnable {

	public static boolean isDebug = false;

	/**
	 * Ngắt kết nối nếu sau khoảng thời gian này không nhận được dữ liệu từ máy
	 * chủ (mili giây).
	 */
	private static final int DELAY_TIMEOUT = 30000;

	/**
	 * Nếu sau khoảng thời gian này (mili giây) không nhận được dữ liệu thì thử
	 * kết nối lại.
	 */
	private static final long DELAY_RECONNECT = 2589;

	/**
	 * 5 phút không gửi gì thì đóng kết nối.
	 */
	private static final int LONG_TIME_SEND = 5 * 60 * 1000;

	private MySocket mySocket;
	public long ping;

	public ArrayList<IpConnect> listIpConnect = new ArrayList<IpConnect>();

	protected boolean isRunning;

	private short sessionId;

	private byte idSendMessage;
	private byte idReceiveMessage;
	private Object syncSend;
	private MessageSending[] bufferSend;

	protected StateClientRealtime currentState;

	public long timeBeginProcess;
	public long timeOutSend;

	private long timeWait;
	private long nextTimePing;
	private long timePing;

	/**
	 * Khởi tạo với địa chỉ và cổng của máy chủ. Lớp con cần cài đặt
	 * onCreateStateWhenSuccess() để tạo lớp xử lý khi kết nối thành công.
	 */
	public ClientRealtime(String ip, int port) {
		IpConnect ipConnect = new IpConnect(ip, port);
		listIpConnect.add(ipConnect);
	}

	public ClientRealtime() {

	}

	/**
	 * Sự kiện tạo đối tượng xử lý khi kết nối tới máy chủ thành công.
	 */
	public abstract StateClientRealtime onCreateStateWhenSuccess();

	/**
	 * Bổ sung thêm các địa chỉ máy chủ khác để sử dụng khi kết nối thất bại.
	 */
	public void addIPAddress(String ip, int port) {
		addIPAddress(ip, port, (short) 2589);
	}
	/**
	 * Bổ sung thêm các địa chỉ máy chủ khác để sử dụng khi kết nối thất bại.
	 * @param timeWait là thời gian chờ tối đa khi kết nối tới ip:port này (mili giây).
	 */
	public void addIPAddress(String ip, int port, short timeWait) {
		IpConnect ipConnect = new IpConnect();
		ipConnect.ip = ip;
		ipConnect.port = port;
		ipConnect.timeWait = timeWait;
		listIpConnect.add(ipConnect);
	}

	/**
	 * Sự kiện hoàn thành kết nối tới máy chủ thành công.
	 */
	public void onConnectSuccess() {
	}

	/**
	 * Sự kiện đóng kết nối.
	 */
	public void onClose() {
	}

	/**
	 * Sự kiện kết nối với máy chủ gặp lỗi.
	 * 
	 * @param errorCode
	 *            Mã lỗi gặp phải.
	 */
	public void onNetworkError(byte errorCode) {
	}

	public void send(MessageSending message) {
		nextTimePing = System.currentTimeMillis() + 1000;
		timeOutSend = System.currentTimeMillis() + LONG_TIME_SEND;
		synchronized (syncSend) {
			bufferSend[idSendMessage++ & 0xff] = message;
			mySocket.send(message);
		}
	}

	/**
	 * Mã lỗi không tạo được socket tới bất kỳ địa chỉ nào.
	 */
	public static final byte ERRORCODE_CREATE_SOCKET = 1;
	/**
	 * Trạng thái của lớp xử lý sau khi tạo là null.
	 */
	public static final byte ERRORCODE_STATE_NULL = 2;
	/**
	 * Mã lỗi độ dài dữ liệu không hợp lệ.
	 */
	public static final byte ERRORCODE_LENGTH_SERVER_ERROR = 3;

	public static final byte ERRORCODE_DATA_MESSAGE_ERROR_1 = 4;
	/**
	 * Mã lỗi: không nhận đủ dữ liệu của gói tin.
	 */
	public static final byte ERRORCODE_DATA_MESSAGE_ERROR_2 = 5;
	/**
	 * Mã lỗi:Máy chủ quá tải không đủ tài nguyên xử lý kết nối.
	 */
	public static final byte ERRORCODE_SERVER_FULL = 99;

	/**
	 * Lỗi thời gian chờ quá lâu khi đọc dữ liệu ban đầu.
	 */
	public static final byte SOCKET_TIME_OUT_1 = 100;

	/**
	 * Mã lỗi thời gian chờ quá lâu khi đọc mã phiên (sessionId).
	 */
	public static final byte SOCKET_TIME_OUT_2 = 101;
	public static final byte SOCKET_TIME_OUT_3 = 102;

	public static final byte SOCKET_TIME_OUT_4 = 103;

	public static final byte SOCKET_TIME_OUT_5 = 104;

	public static final byte SOCKET_ERROR_1 = 110;
	public static final byte SOCKET_ERROR_2 = 111;
	public static final byte SOCKET_ERROR_3 = 112;
	public static final byte SOCKET_ERROR_4 = 113;

	private Socket createSocket() {
		int size = listIpConnect.size();
		for (int i = 0; i < size; i++) {
			// Socket lỗi khi kết nối sẽ bị đóng, nên mỗi địa chỉ dùng một socket mới.
			Socket socket = new Socket();
			try {
				IpConnect ipConnect = listIpConnect.get(i);
				socket.connect(new InetSocketAddress(ipConnect.ip,
						ipConnect.port), ipConnect.timeWait);
				return socket;
			} catch (IOException e) {
				try {
					socket.close();
				} catch (IOException e1) {
				}
			}
		}
		return null;
	}

	@Override
	public void run() {
		if (timeWait > 0) {
			try {
				Thread.sleep(timeWait);
			} catch (InterruptedException e1) {
			}
		}
		timeBeginProcess = System.currentTimeMillis();
		Socket socket = createSocket();
		if (socket == null) {
			onNetworkError(ERRORCODE_CREATE_SOCKET);
		} else {
			mySocket = new MySocket(socket);
			processRealtime();
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Gửi mã đóng kết nối.
					mySocket.send(new MessageSending((short) -4));
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
					}
					mySocket.clean();
				}
			}).start();
		}
		if (currentState != null) {
			currentState.onCoreDestroy();
		}
		onClose();
	}

	public void startThread() {
		new Thread(this).start();
	}
	/**
	 * Sau bao nhiêu thời gian bắt đầu kết nối tới máy chủ
	 */
	public void startThread(long millis) {
		this.timeWait = millis;
		new Thread(this).start();
	}

	private final void processRealtime() {
		byte[] buffer = new byte[8192];
		byte validateCode;
		byte[] validateData;
		mySocket.validateData = new byte[7];
		int size;
		if (mySocket.waitForData((size = 8)) == false) {
			onNetworkError(SOCKET_TIME_OUT_1);
			return;
		}
		try {
			mySocket.is.read(buffer, 0, size);
		} catch (IOException e) {
			onNetworkError(SOCKET_ERROR_1);
			return;
		}
		mySocket.validateCode = (validateCode = buffer[5]);
		mySocket.validateData[0] = (byte) (buffer[0] ^ validateCode);
		mySocket.validateData[1] = (byte) (buffer[1] ^ validateCode);
		mySocket.validateData[2] = (byte) (buffer[2] ^ validateCode);
		mySocket.validateData[3] = (byte) (buffer[3] ^ validateCode);
		mySocket.validateData[4] = (byte) (buffer[4] ^ validateCode);
		mySocket.validateData[5] = (byte) (buffer[6] ^ validateCode);
		mySocket.validateData[6] = (byte) (buffer[7] ^ validateCode);
		validateData = mySocket.validateData;
		for (byte i = 0; i < validateData.length; i++) {
			buffer[i] = validateData[i];
		}
		buffer[7] = buffer[8] = (byte) -1;
		mySocket.write(buffer, 0, size += 1);
		if (mySocket.waitForData((size = 2))) {
			try {
				mySocket.is.read(buffer, 0, size);
			} catch (IOException e) {
				onNetworkError(SOCKET_ERROR_2);
				return;
			}
			sessionId = (short) (((buffer[0] & 0xff) << 8) + (buffer[1] & 0xff));
			if (sessionId < 0) {
				onNetworkError((byte) sessionId);
				return;
			}
			if (isDebug)
				System.out.println("--->Xác thực kết nối thành công : "
						+ sessionId);

			currentState = onCreateStateWhenSuccess();
			if (currentState == null) {
				onNetworkError(ERRORCODE_STATE_NULL);
				return;
			}
			currentState.clientRealtime = this;
			currentState.sessionId = sessionId;
			idReceiveMessage = idSendMessage = 0;
			syncSend = new Object();
			bufferSend = new MessageSending[256];
			onConnectSuccess();
			currentState.init();
			isRunning = true;
			nextTimePing = System.currentTimeMillis() + 1000;
			long timeOut = System.currentTimeMillis() + DELAY_TIMEOUT;
			long timeReconnect = System.currentTimeMillis() + DELAY_RECONNECT;
			timeOutSend = System.currentTimeMillis() + LONG_TIME_SEND;
			while (isRunning == true && System.currentTimeMillis() < timeOut) {
				if (System.currentTimeMillis() > timeOutSend)
					break;
				if (System.currentTimeMillis() > nextTimePing) {
					mySocket.ping();
					timePing = System.currentTimeMillis();
					nextTimePing = timePing + 1000;
				}
				if (mySocket.avaiable() > 1) {
					try {
						mySocket.is.read(buffer, 0, size);
					} catch (IOException e) {
						onNetworkError(SOCKET_ERROR_3);
						return;
					}
					short len = (short) (((buffer[0] & 0xff) << 8) + (buffer[1] & 0xff));
					if (len <= 0 || len > buffer.length) {
						onNetworkError(ERRORCODE_LENGTH_SERVER_ERROR);
						return;
					}
					if (len == 1) {
						len = (short) (System.currentTimeMillis()
								- timePing);
						if (len > 0)
							ping = len;
						nextTimePing = System.currentTimeMillis() + 1000;
						timeOut = System.currentTimeMillis() + DELAY_TIMEOUT;
						timeReconnect = System.currentTimeMillis()
								+ DELAY_RECONNECT;
					} else {
						if (mySocket.waitForData(len)) {
							try {
								mySocket.is.read(buffer, 0, len);
							} catch (IOException e) {
								onNetworkError(SOCKET_ERROR_4);
								return;
							}
							int CMD = (((buffer[0] ^ validateCode) & 0xff) << 8)
									+ ((buffer[1] ^ validateCode) & 0xff);
							short dataLen = (short) (len - 2);
							byte[] data = null;
							if (dataLen != 0) {
								data = new byte[dataLen];
								for (short i = 0; i < data.length; i++)
									data[i] = (byte) (buffer[i + 2] ^ validateCode);
							}
							idReceiveMessage++;
							nextTimePing = System.currentTimeMillis() + 1000;
							// Khi nhận được dữ liệu cũng đặt lại các mốc thời gian
							timeOut = System.currentTimeMillis() + DELAY_TIMEOUT;
							timeReconnect = System.currentTimeMillis()
									+ DELAY_RECONNECT;
							
							MessageReceiving message = new MessageReceiving(
									(short) CMD, data, dataLen);
							if(message.CMD==-4 || message.CMD==-7){
								if (isDebug)
									System.out.println("Close connect CMD("+ message.CMD + ")");
								return;
							}
							currentState.processMessage(message);
						} else {
							onNetworkError(ERRORCODE_DATA_MESSAGE_ERROR_2);
							return;
						}
					}
				} else {
					if (System.currentTimeMillis() > timeReconnect) {
						Socket socket = createSocket();
						if (socket != null) {
							MySocket newsocket = new MySocket(socket);
							if (processReconnect(newsocket)) {
								mySocket.clean();
								newsocket.validateCode = mySocket.validateCode;
								newsocket.validateData = mySocket.validateData;
								mySocket = newsocket;
								nextTimePing = System.currentTimeMillis()
										+ 1000;
								timeOut = System.currentTimeMillis()
										+ DELAY_TIMEOUT;
								timeReconnect = System.currentTimeMillis()
										+ DELAY_RECONNECT;
								currentState.onReconnect();
							} else {
								newsocket.clean();
							}
						}
					} else {
						try {
							currentState.onUpdate();
							Thread.sleep(10);
						} catch (InterruptedException e) {
						}
					}
				}
			}
		} else {
			onNetworkError(SOCKET_TIME_OUT_2);
		}
	}

	private final boolean processReconnect(MySocket mySocket) {
		byte[] buffer = new byte[17];
		byte[] validateData;

		if (mySocket.waitForData(8)) {
			try {
				mySocket.is.read(buffer, 0, 8);
			} catch (IOException e) {
				return false;
			}

			byte validateCode = buffer[5];
			buffer[0] = (byte) (buffer[0] ^ validateCode);
			buffer[1] = (byte) (buffer[1] ^ validateCode);
			buffer[2] = (byte) (buffer[2] ^ validateCode);
			buffer[3] = (byte) (buffer[3] ^ validateCode);
			buffer[4] = (byte) (buffer[4] ^ validateCode);
			buffer[5] = (byte) (buffer[6] ^ validateCode);
			buffer[6] = (byte) (buffer[7] ^ validateCode);
			buffer[7] = (byte) (sessionId >>> 8);
			buffer[8] = (byte) sessionId;
			// Dữ liệu xác thực của kết nối hiện tại
			validateData = this.mySocket.validateData;
			buffer[9] = validateData[0];
			buffer[10] = validateData[1];
			buffer[11] = validateData[2];
			buffer[12] = validateData[3];
			buffer[13] = validateData[4];
			buffer[14] = validateData[5];
			buffer[15] = validateData[6];
			buffer[16] = idReceiveMessage;

			mySocket.write(buffer, 0, 17);

			if (mySocket.waitForData(1)) {

				try {
					if (mySocket.is.read() == 2) {
						short index = (short) (mySocket.is.read() & 0xff);
						short idMessageSend = (short) (idSendMessage & 0xff);
						if (index < idMessageSend) {
							while (index < idMessageSend) {
								mySocket.send(bufferSend[index]);
								index++;
							}
						} else if (index > idMessageSend) {
							while (index < 256) {
								mySocket.send(bufferSend[index]);
								index++;
							}
							for (short j = 0; j < idMessageSend; j++) {
								mySocket.send(bufferSend[j]);
							}
						}
					} else
						return false;
				} catch (IOException e) {
					return false;
				}
			} else
				return false;

		} else {
			return false;
		}

		return true;
	}

	public SocketAddress getRemoteSocketAddress() {
		return mySocket.socket.getRemoteSocketAddress();
	}

}
