package evtelio;

import java.io.IOException;
import java.net.Socket;
import java.util.function.BooleanSupplier;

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

	/** Waits, a few seconds at most, for a state that no callback reports. */
	public static void until(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
		}
		if (!condition.getAsBoolean()) {
			throw new AssertionError("condition not reached");
		}
	}
}
