/*
 * Exercises the plain and the XOR-encrypting one-hit servers over loopback sockets. Each
 * connection carries one request and gets at most one answer, after which the server closes it. A
 * plain request is a 4-byte big-endian body length, a 2-byte command and the body, and the answer
 * is a 4-byte length followed by the body. Handlers are registered as factories and are found by
 * their command number. Per-command and per-fault counters record messages, exceptions and bad
 * handshakes. Encrypted exchanges are driven either through ClientOneHit or by writing the
 * handshake echo by hand.
 */
package evtelio.core.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import evtelio.Loopback;
import evtelio.core.MessageReceiving;
import evtelio.core.MessageSending;
import evtelio.core.OneHitProcessing;
import evtelio.core.client.ClientOneHit;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class OneHitServerTest {

	/** Answers the string it is sent, upper-cased, after a byte 1. */
	static class Upper extends OneHitProcessing {
		Upper() {
			super((short) 1);
		}

		@Override
		public MessageSending onMessage(BaseBackEnd_Session session, MessageReceiving m) {
			MessageSending ms = new MessageSending((short) 1, (byte) 1);
			ms.writeString(m.readString().toUpperCase());
			return ms;
		}
	}

	/** Echoes its body as it came. */
	static class Echo extends OneHitProcessing {
		Echo() {
			super((short) 3);
		}

		@Override
		public MessageSending onMessage(BaseBackEnd_Session session, MessageReceiving m) {
			MessageSending ms = new MessageSending((short) 3);
			// Copies bytes until offset reaches length, so an empty body gives an empty answer and
			// a 20 KiB body comes back byte for byte.
			while (m.offset < m.length) {
				ms.writeByte(m.readByte());
			}
			return ms;
		}
	}

	/** A handler with a fault of its own. */
	static class Failing extends OneHitProcessing {
		Failing() {
			super((short) 1);
		}

		@Override
		public MessageSending onMessage(BaseBackEnd_Session session, MessageReceiving m) {
			// The servers count this exception in countTracking_Exception and close the connection
			// without answering.
			throw new IllegalStateException("handler fault");
		}
	}

	/**
	 * Turns ClientOneHit's callbacks into a future. The test can then wait on either the answer
	 * bytes or the network error, with a timeout.
	 */
	static class Client extends ClientOneHit {
		final MessageSending request;
		final CompletableFuture<byte[]> answer = new CompletableFuture<>();

		Client(int port, MessageSending request) {
			super(Loopback.HOST, port);
			this.request = request;
		}

		@Override
		public MessageSending doSendMessage() {
			return request;
		}

		@Override
		public void onReceiveMessage(MessageReceiving m) {
			// Copies m.length bytes through readByte, so the whole answer body is returned,
			// including a leading marker byte.
			byte[] bytes = new byte[m.length];
			for (int i = 0; i < m.length; i++) {
				bytes[i] = m.readByte();
			}
			answer.complete(bytes);
		}

		@Override
		public void onNetworkError(byte errorCode) {
			answer.completeExceptionally(new IOException("network error " + errorCode));
		}
	}

	static MessageSending text(short cmd, String s) {
		MessageSending ms = new MessageSending(cmd);
		ms.writeString(s);
		return ms;
	}

	/**
	 * DataOutputStream writes the length and command big-endian. readAllBytes collects everything
	 * until the server closes the socket. The 10 s timeout makes a silent server fail the test
	 * instead of hanging it.
	 */
	static byte[] plainRequest(int port, short cmd, MessageSending body) throws IOException {
		try (Socket socket = new Socket(Loopback.HOST, port)) {
			socket.setSoTimeout(10000);
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			out.writeInt(body.length);
			out.writeShort(cmd);
			out.write(body.data, 0, body.length);
			return socket.getInputStream().readAllBytes();
		}
	}

	/**
	 * Only the low length byte is set, so this matches the real big-endian prefix only for answers
	 * shorter than 256 bytes. For example, a 3-byte answer becomes 0,0,0,3 followed by the body.
	 */
	static byte[] frame(MessageSending answer) {
		byte[] frame = new byte[answer.length + 4];
		frame[3] = (byte) answer.length;
		System.arraycopy(answer.data, 0, frame, 4, answer.length);
		return frame;
	}

	@Test
	void plainServerAnswersItsCommands() throws Exception {
		ServerBackendGame_Onehit onehit = new ServerBackendGame_Onehit("binary", "plain", 42101);
		onehit.setProcess(Upper::new);
		// Command 2 gets a cached answer {4,5,6}. The check below shows the server sends
		// 0,0,0,3,4,5,6 even though Echo would return the request's empty body.
		onehit.setProcess(() -> {
			OneHitProcessing cached = new Echo();
			cached.cmd = 2;
			cached.dataCacheOH = new byte[] { 4, 5, 6 };
			return cached;
		});
		CompletableFuture<Integer> logged = new CompletableFuture<>();
		// The log callback receives the answer length, which must equal the framed upper-case
		// answer's length.
		onehit.setOnMessage((socket, processing, byteLength, answerLength) -> logged.complete(answerLength));
		CompletableFuture<Short> notFound = new CompletableFuture<>();
		onehit.set_OnehitProcessing_NotFound((socket, cmd, size) -> notFound.complete(cmd));
		onehit.start();
		Loopback.awaitListening(42101);

		MessageSending upper = new MessageSending((short) 1, (byte) 1);
		upper.writeString("HI ONEHIT");
		assertArrayEquals(frame(upper), plainRequest(42101, (short) 1, text((short) 1, "hi onehit")));
		assertEquals(upper.length, logged.get(5, TimeUnit.SECONDS));
		// The per-command counter reads 1 after the single command-1 request.
		assertEquals(1, onehit.getTrackingMessage((short) 1));
		assertArrayEquals(new byte[] { 0, 0, 0, 3, 4, 5, 6 }, plainRequest(42101, (short) 2, new MessageSending((short) 2, new byte[0])));

		// Once removed, command 2 gets the two bytes -1,-7 and the not-found callback fires with
		// command 2.
		onehit.removeProcess((short) 2);
		assertArrayEquals(new byte[] { -1, -7 }, plainRequest(42101, (short) 2, new MessageSending((short) 2, new byte[0])));
		assertEquals((short) 2, notFound.get(5, TimeUnit.SECONDS));

		assertEquals("plain", onehit.getServerName());
		assertEquals("binary", onehit.getServerType());
		onehit.closeServer();
		// Joining the server thread lets the socket close first, so a new connection is then
		// refused with an IOException.
		onehit.server.join(5000);
		assertThrows(IOException.class, () -> new Socket(Loopback.HOST, 42101).close());
	}

	@Test
	void encryptingServerAnswersClientOneHit() throws Exception {
		ServerBackendGame_EncryptingOnehit onehit = new ServerBackendGame_EncryptingOnehit("xor", "encrypting", 42102);
		onehit.setProcess(Upper::new);
		onehit.setProcess(Echo::new);
		CompletableFuture<Short> notFound = new CompletableFuture<>();
		onehit.set_OnehitProcessing_NotFound((socket, cmd, size) -> notFound.complete(cmd));
		onehit.start();
		Loopback.awaitListening(42102);

		Client small = new Client(42102, text((short) 1, "chào"));
		small.runThread();
		MessageReceiving answer = new MessageReceiving(small.answer.get(10, TimeUnit.SECONDS), 9);
		assertEquals(1, answer.readByte());
		assertEquals("CHÀO", answer.readString());

		// A request and an answer larger than one 8192-byte chunk
		byte[] big = new byte[20 * 1024];
		for (int i = 0; i < big.length; i++) {
			// The multiplication wraps within a byte, so the content keeps varying across each
			// chunk boundary.
			big[i] = (byte) (i * 7);
		}
		Client large = new Client(42102, new MessageSending((short) 3, big));
		large.runThread();
		assertArrayEquals(big, large.answer.get(20, TimeUnit.SECONDS));
		// The counter reads 1 for the 20 KiB request although it spans several chunks.
		assertEquals(1, onehit.getTrackingMessage((short) 3));

		// No handler exists for command 9, so only the not-found callback shows the request
		// arrived.
		new Client(42102, new MessageSending((short) 9)).runThread();
		assertEquals((short) 9, notFound.get(10, TimeUnit.SECONDS));
		onehit.closeServer();
	}

	@Test
	void aWrongHandshakeEchoCountsAsHacking() throws Exception {
		ServerBackendGame_EncryptingOnehit onehit = new ServerBackendGame_EncryptingOnehit("xor", "encrypting", 42103);
		CompletableFuture<Boolean> handled = new CompletableFuture<>();
		onehit.setProcess(() -> new Upper() {
			@Override
			public MessageSending onMessage(BaseBackEnd_Session session, MessageReceiving m) {
				handled.complete(true);
				return null;
			}
		});
		onehit.start();
		Loopback.awaitListening(42103);
		try (Socket socket = new Socket(Loopback.HOST, 42103)) {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			byte[] handshake = new byte[8];
			in.readFully(handshake);
			byte[] request = new byte[13];
			// The accepted echo below XORs each handshake byte except handshake[3] with
			// handshake[3]. Inverting the first byte makes this echo wrong, while the last byte
			// still carries command 1 XOR the key.
			request[0] = (byte) ~(handshake[0] ^ handshake[3]);
			request[12] = (byte) (1 ^ handshake[3]);
			socket.getOutputStream().write(request);
			// The server closes without answering. The counters then show one hacking attempt, no
			// command-1 message, and a handler that never ran.
			assertEquals(-1, in.read());
		}
		assertEquals(1, onehit.countTracking_Hacking());
		assertEquals(0, onehit.getTrackingMessage((short) 1));
		assertEquals(false, handled.isDone());
		onehit.closeServer();
	}

	@Test
	void aHandlerThatThrowsClosesTheConnection() throws Exception {
		ServerBackendGame_Onehit plain = new ServerBackendGame_Onehit("binary", "plain", 42105);
		ServerBackendGame_EncryptingOnehit encrypting = new ServerBackendGame_EncryptingOnehit("xor", "encrypting", 42106);
		plain.setProcess(Failing::new);
		encrypting.setProcess(Failing::new);
		plain.start();
		encrypting.start();
		Loopback.awaitListening(42105);
		Loopback.awaitListening(42106);

		// On a handler exception the plain server closes the connection with no bytes at all.
		assertArrayEquals(new byte[0], plainRequest(42105, (short) 1, text((short) 1, "x")));
		try (Socket socket = new Socket(Loopback.HOST, 42106)) {
			socket.setSoTimeout(10000);
			DataInputStream in = new DataInputStream(socket.getInputStream());
			byte[] handshake = new byte[8];
			in.readFully(handshake);
			byte key = handshake[3];
			// A valid echo is the seven handshake bytes other than the key, each XORed with it.
			// After it come four zero bytes, then the key and 1 XOR the key.
			socket.getOutputStream().write(new byte[] { (byte) (handshake[0] ^ key), (byte) (handshake[1] ^ key), (byte) (handshake[2] ^ key),
					(byte) (handshake[4] ^ key), (byte) (handshake[5] ^ key), (byte) (handshake[6] ^ key), (byte) (handshake[7] ^ key),
					0, 0, 0, 0, key, (byte) (1 ^ key) });
			assertEquals(-1, in.read());
		}
		assertEquals(1, plain.countTracking_Exception());
		assertEquals(1, encrypting.countTracking_Exception());
		plain.closeServer();
		encrypting.closeServer();
	}

	@Test
	void clientWithNoServerReportsIt() throws Exception {
		// Nothing listens on 42104, so the client reports ERRORCODE_CREATE_SOCKET through
		// onNetworkError. get wraps that in an exception, so the cause carries the message.
		Client client = new Client(42104, text((short) 1, "anyone?"));
		client.runThread();
		Exception e = assertThrows(Exception.class, () -> client.answer.get(10, TimeUnit.SECONDS));
		assertEquals("network error " + ClientOneHit.ERRORCODE_CREATE_SOCKET, e.getCause().getMessage());
	}
}
