package evtelio;

import java.io.IOException;
import java.net.Socket;

/** Test helper: servers start on their own thread, so a test waits until the port answers. */
public final class Loopback {

	public static final String HOST = "127.0.0.1";

	public static void awaitListening(int port) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			try (Socket probe = new Socket(HOST, port)) {
				return;
			} catch (IOException e) {
				Thread.sleep(10);
			}
		}
		throw new AssertionError("nothing listens on port " + port);
	}
}
