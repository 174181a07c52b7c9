/*
 * Base for a backend connection task run as a Runnable: it holds the socket with its streams, a
 * timeout value and the owning server, and leaves reading, connecting and cleanup to subclasses.
 * Helpers read the remote address and the hardware address of the local interface the socket is
 * bound to.
 */
package evtelio.core.server;

import evtelio.trash.BackendServerBase;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.Random;

public abstract class BaseBackEnd_Session implements Runnable {
	public static long currentTimeMillis;
	public static Random random;
	public Socket socket;
	public InputStream is;
	public OutputStream os;
	public long timeOut;
	public BackendServerBase sv;
	public abstract byte[] read(int len) throws IOException;
	public abstract void onConnect(Socket socket) throws IOException;
	public abstract void clean();
	public void addTimeout(long ms) {
		// Extends the stored timeout by ms instead of resetting it.
		timeOut += ms;
	}
	public byte[] getIpByteArray() {
		InetAddress remoteInAddr;
		// getInetAddress is null on an unconnected socket, so null is returned then.
		if ((remoteInAddr = socket.getInetAddress()) == null) {
			return null;
		}
		return remoteInAddr.getAddress();
	}
	public String getIpString() {
		// Unlike getIpByteArray there is no null check, so an unconnected socket throws
		// NullPointerException here.
		return socket.getInetAddress().getHostAddress();
	}
	public SocketAddress getRemoteSocketAddress() {
		return socket.getRemoteSocketAddress();
	}
	public final String getMacAdressBySocket() {
		try {
			InetAddress localAddress;
			NetworkInterface network;
			byte[] macAddress;
			if ((localAddress = socket.getLocalAddress()) == null) {
				return null;
			}
			if ((network = NetworkInterface.getByInetAddress(localAddress)) == null) {
				return null;
			}
			// Interfaces without a hardware address yield null.
			if ((macAddress = network.getHardwareAddress()) == null) {
				return null;
			}
			StringBuilder sb   = new StringBuilder();
			for (int i = 0; i < macAddress.length; i++) {
				// Each byte becomes two uppercase hex digits, colon separated except after the
				// last; a negative byte such as -85 prints as AB because %X treats it as unsigned.
				sb.append(String.format("%02X%s", macAddress[i], (i < macAddress.length - 1) ? ":" : ""));
			}
			return sb.toString();
		} catch (SocketException e) {
			e.printStackTrace();
			return null;
		}
	}
}
