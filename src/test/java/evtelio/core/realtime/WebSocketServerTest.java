/*
 * Drives the WebSocket server with the JDK's java.net.http WebSocket client. Peer frames each
 * message as a two-byte command followed by its data and gathers fragmented binary messages into
 * whole frames. It opens every connection with a command-0 frame carrying a session id, which the
 * server answers with command -10. Server starts itself in its constructor and waits for onStart,
 * and each test ends its sessions with command -4 and checks EchoState's destroy event.
 */
package evtelio.core.realtime;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import evtelio.Loopback;
import evtelio.core.MessageReceiving;
import evtelio.core.MessageSending;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class WebSocketServerTest {

	/**
	 * Commands the test uses: -4 from the client is expected to end the session, and -10 is the
	 * command of the server's answer to an opening frame.
	 */
	static final short ECHO = 1, LARGE = 2, CLOSE = -4, ANSWER = -10;

	final BlockingQueue<String> serverEvents = new LinkedBlockingQueue<>();

	class EchoState extends StateCoreRealTime {
		EchoState() {
			super((byte) 2);
		}

		@Override
		public void onCoreInit() {
		}

		@Override
		public boolean process(MessageReceiving ms) {
			if (ms.CMD == LARGE) {
				// The request holds half the wanted size as a short, read back unsigned; for 70000
				// the test sends 35000, which is negative as a short, and & 0xffff restores 35000,
				// doubled to 70000 bytes.
				sendWait(new MessageSending(LARGE, pattern((ms.readShort() & 0xffff) * 2)));
				return true;
			}
			if (ms.CMD != ECHO) {
				return false;
			}
			MessageSending echo = new MessageSending(ECHO);
			echo.writeString(ms.readString());
			sendWait(echo);
			return true;
		}

		@Override
		public void onReciveTypeString(String s) {
			serverEvents.add("text " + s);
		}

		@Override
		public void onReconnect() {
			serverEvents.add("reconnect " + session.sessionID);
		}

		@Override
		protected void onCoreDestroy() {
			serverEvents.add("destroy");
		}
	}

	class Server extends WebSocketServer {
		final CountDownLatch started = new CountDownLatch(1);

		Server(int port, int handshakeSlots) throws InterruptedException {
			super("websocket", port);
			setBufferHandShake(handshakeSlots);
			start();
			assertTrue(started.await(10, TimeUnit.SECONDS));
		}

		@Override
		public StateCoreRealTime onBeginState() {
			return new EchoState();
		}

		@Override
		public void onStart() {
			started.countDown();
		}

		@Override
		public void onServerBusy() {
		}
	}

	static byte[] pattern(int size) {
		byte[] data = new byte[size];
		for (int i = 0; i < size; i++) {
			// Values step by 7 and wrap at 256, so a lost or repeated byte shifts the rest and
			// breaks the comparison.
			data[i] = (byte) (i * 7);
		}
		return data;
	}

	/** A WebSocket client that speaks the server's binary frames: [2-byte cmd][data]. */
	static class Peer implements WebSocket.Listener {
		final BlockingQueue<byte[]> frames = new LinkedBlockingQueue<>();
		final ByteArrayOutputStream partial = new ByteArrayOutputStream();
		final WebSocket ws;

		Peer(int port) throws Exception {
			ws = HttpClient.newHttpClient().newWebSocketBuilder()
					.buildAsync(URI.create("ws://" + Loopback.HOST + ":" + port + "/"), this).get(10, TimeUnit.SECONDS);
		}

		@Override
		public CompletionStage<?> onBinary(WebSocket webSocket, ByteBuffer data, boolean last) {
			byte[] part = new byte[data.remaining()];
			data.get(part);
			partial.writeBytes(part);
			// Only the last fragment completes a message; a large frame can arrive in several
			// parts, and partial is reset for the next one.
			if (last) {
				frames.add(partial.toByteArray());
				partial.reset();
			}
			// The JDK client delivers another message only after request, so without this the peer
			// would stop receiving.
			webSocket.request(1);
			return null;
		}

		void send(MessageSending ms) {
			ByteBuffer frame = ByteBuffer.allocate(ms.length + 2).putShort(ms.CMD);
			if (ms.length > 0) {
				frame.put(ms.data, 0, ms.length);
			}
			// flip sets the buffer to be read from its start, and join blocks until the frame is
			// sent, so sends stay in order.
			ws.sendBinary(frame.flip(), true).join();
		}

		byte[] nextFrame() throws InterruptedException {
			byte[] frame = frames.poll(10, TimeUnit.SECONDS);
			assertNotNull(frame, "no frame came");
			return frame;
		}

		MessageReceiving next() throws InterruptedException {
			byte[] frame = nextFrame();
			// The high byte is shifted with its sign and the low byte masked, so 0xFF 0xF6 gives
			// command -10; the rest of the frame becomes the message data.
			return new MessageReceiving((short) ((frame[0] << 8) | (frame[1] & 0xff)), Arrays.copyOfRange(frame, 2, frame.length), frame.length - 2);
		}

		/** The first frame of a connection: a session id, and for a resumed one its name and count. */
		MessageReceiving open(short sessionId, String name, byte received) throws InterruptedException {
			MessageSending first = new MessageSending((short) 0);
			first.writeShort(sessionId);
			// With a null name only the id is sent, which the tests set to -1 for a new session;
			// with a name, the name and the received byte follow the id.
			if (name != null) {
				first.writeString(name);
				first.writeByte(received);
			}
			send(first);
			MessageReceiving answer = next();
			assertEquals(ANSWER, answer.CMD);
			return answer;
		}
	}

	static MessageSending text(short cmd, String s) {
		MessageSending ms = new MessageSending(cmd);
		ms.writeString(s);
		return ms;
	}

	String nextEvent() throws InterruptedException {
		String event = serverEvents.poll(10, TimeUnit.SECONDS);
		assertNotNull(event, "no event came");
		return event;
	}

	@Test
	void webSocketClientsHoldSessions() throws Exception {
		// Two handshake slots, so the third client is handshaken by a slot that served before
		Server server = new Server(42301, 2);
		Set<Short> ids = new HashSet<>();
		Peer[] peers = new Peer[3];
		for (int i = 0; i < peers.length; i++) {
			peers[i] = new Peer(42301);
			MessageReceiving answer = peers[i].open((short) -1, null, (byte) 0);
			// A new session's answer is the byte 1, a fresh id and a 24-character name, with
			// nothing after it, as validate checks.
			assertEquals(1, answer.readByte());
			ids.add(answer.readShort());
			assertEquals(24, answer.readString().length());
			assertTrue(answer.validate());
		}
		// Three distinct ids show that each connection got its own session.
		assertEquals(3, ids.size());
		Loopback.until(() -> server.countSession() == 3);

		peers[2].send(text(ECHO, "xin chào"));
		MessageReceiving echo = peers[2].next();
		assertEquals(ECHO, echo.CMD);
		assertEquals("xin chào", echo.readString());
		peers[2].send(new MessageSending((short) 0x8000));
		// A data-less message with command 0x8000 comes back as a bare two-byte frame, and the
		// session stays open, since the loop below still gets a destroy event from every peer.
		assertArrayEquals(new byte[] { (byte) 0x80, 0 }, peers[2].nextFrame());

		for (Peer peer : peers) {
			peer.send(new MessageSending(CLOSE));
			assertEquals("destroy", nextEvent());
		}
		Loopback.until(() -> server.countSession() == 0);
		server.closeServer();
	}

	@Test
	void aTextFrameReachesTheState() throws Exception {
		Server server = new Server(42302, 4);
		Peer peer = new Peer(42302);
		peer.open((short) -1, null, (byte) 0);
		// A text frame goes to onReciveTypeString rather than to process.
		peer.ws.sendText("bonjour", true).join();
		assertEquals("text bonjour", nextEvent());
		peer.send(new MessageSending(CLOSE));
		assertEquals("destroy", nextEvent());
		server.closeServer();
	}

	@Test
	void aNewConnectionResumesASessionByIdAndName() throws Exception {
		Server server = new Server(42303, 4);
		Peer first = new Peer(42303);
		MessageReceiving answer = first.open((short) -1, null, (byte) 0);
		answer.readByte();
		short id = answer.readShort();
		String name = answer.readString();
		first.send(text(ECHO, "kept"));
		assertEquals("kept", first.next().readString());

		Peer resumed = new Peer(42303);
		// With 0 received reported, the test expects the answer bytes 3 and 1, then the earlier
		// echo again on the new connection.
		answer = resumed.open(id, name, (byte) 0);
		assertEquals(3, answer.readByte());
		assertEquals(1, answer.readByte());
		assertEquals("kept", resumed.next().readString());
		assertEquals("reconnect " + id, nextEvent());

		// A wrong name and an unknown id each get an answer with its own first byte, -24 and -9.
		assertEquals(-24, new Peer(42303).open(id, "not its name", (byte) 0).readByte());
		assertEquals(-9, new Peer(42303).open((short) 8191, name, (byte) 0).readByte());

		resumed.send(new MessageSending(CLOSE));
		assertEquals("destroy", nextEvent());
		server.closeServer();
	}

	@Test
	void largeMessagesReachTheClientWhole() throws Exception {
		Server server = new Server(42304, 4);
		Peer peer = new Peer(42304);
		peer.open((short) -1, null, (byte) 0);
		// Past the 8 KB write buffer, past a short's range, and past a 16-bit frame length
		for (int size : new int[] { 10000, 40000, 70000 }) {
			MessageSending ask = new MessageSending(LARGE);
			ask.writeShort((short) (size / 2));
			peer.send(ask);
			byte[] frame = peer.nextFrame();
			// frame[1] is the low byte of the command, which is 2 for LARGE.
			assertEquals(LARGE, frame[1]);
			assertArrayEquals(pattern(size), Arrays.copyOfRange(frame, 2, frame.length));
		}
		peer.send(new MessageSending(CLOSE));
		assertEquals("destroy", nextEvent());
		server.closeServer();
	}
}
