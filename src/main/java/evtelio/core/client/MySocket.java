/*
 * Wraps one connected socket and writes framed messages: each frame is a two-byte big-endian
 * length, then a two-byte command and the payload, with the command and payload bytes XORed with
 * validateCode. It also sends a fixed {0, 1} ping frame, reports available bytes and polls until
 * enough input arrives.
 */
package evtelio.core.client;

import evtelio.core.MessageSending;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class MySocket {
	public Socket socket;
	public OutputStream os;
	public InputStream is;
	public byte validateCode;
	public byte[] validateData;
	
	
	private byte[] DATA_PING;
	private byte[] dataSend;
	private short lengthSend;

	public MySocket(Socket socket) {
		this.socket = socket;
		try {
			is = socket.getInputStream();
		} catch (IOException e) {
		}
		try {
			os = socket.getOutputStream();
		} catch (IOException e) {
		}
		DATA_PING = new byte[] { 0, 1 };
		dataSend = new byte[8192];
	}

	public final void send(MessageSending message) {
		lengthSend = message.CMD;
		// The command goes in bytes 2 and 3, high byte first.
		dataSend[2] = (byte) ((lengthSend >>> 8) ^ validateCode);
		dataSend[3] = (byte) (lengthSend ^ validateCode);
		lengthSend = (short) message.length;
		// The payload starts at byte 4 and must fit in the 8192-byte dataSend buffer, so at most
		// 8188 bytes.
		for (short i = 0; i < lengthSend; i++) {
			dataSend[i + 4] = (byte) (message.data[i] ^ validateCode);
		}
		// The length counts the command plus the payload. For example, a 10-byte payload gives 12,
		// written as 0x00 0x0C, and 14 bytes are sent.
		lengthSend += 2;
		dataSend[0] = (byte) (lengthSend >>> 8);
		dataSend[1] = (byte) lengthSend;
		try {
			os.write(dataSend, 0, message.length + 4);
		} catch (IOException e1) {
		}
	} 
	public void clean() {
		try {
			os.close();
		} catch (IOException e1) {
		}
		try {
			is.close();
		} catch (IOException e1) {
		}
		socket.isInputShutdown();
		socket.isOutputShutdown();
		try {
			socket.close();
		} catch (IOException e1) {
		}
	}
	public void write(byte[] b, int off, int len) {
		try {
			os.write(b, off, len);
		} catch (IOException e) {
		}
	} 
	public int avaiable() {
		try {
			return is.available();
		} catch (IOException e) {
		}
		return 0;
	}
	public void ping() {
		try {
			os.write(DATA_PING);
		} catch (IOException e) {
		}
	}
	/**
	 * Checks available() up to 1000 times with 1 ms sleeps, which is about one second or more. It
	 * returns false on timeout, interrupt or I/O error.
	 */
	public boolean waitForData(int sizeData) {
		try {
			int count = 0;
			for (;;) {
				if (count < 1000) {
					if (is.available() >= sizeData)
						return true;
					count++;
					Thread.sleep(1);
				} else {
					return false;
				}
			}
		} catch (InterruptedException | IOException e) {
			e.printStackTrace();
		}
		return false;
	}
	
}
