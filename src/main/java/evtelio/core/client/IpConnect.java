/*
 * Holds one server host, port and connect timeout in milliseconds.
 */
package evtelio.core.client;

public class IpConnect {
	public String ip;
	public int port;
	public short timeWait;
	
	public IpConnect() {
	}

	public IpConnect(String ip, int port) {
		super();
		this.ip = ip;
		this.port = port;
	}
}
