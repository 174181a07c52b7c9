/*
 * Runs a realtime server and client over loopback and checks what each side sees through event
 * queues that their callbacks fill. ServerState answers each test command in its own way. start
 * and connect wait for the server's onStart and the client's first init before a test sends
 * anything. Each test uses its own port, so no two tests share a server.
 */
package evtelio.core.realtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import evtelio.Loopback;
import evtelio.core.MessageReceiving;
import evtelio.core.MessageSending;
import evtelio.core.client.ClientRealtime;
import evtelio.core.client.StateClientRealtime;
import evtelio.trash.RealTimeSession;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class RealtimeServerTest {

	/**
	 * Command numbers the client sends; ServerState picks its reply by them, and any other command
	 * makes process return false.
	 */
	static final short ECHO = 1, SWITCH = 2, HALF_READ = 3, DROP = 4, THREADED = 5, BURST = 6;

	/**
	 * Callbacks run on server and client threads, so they report through blocking queues that the
	 * test thread polls with a timeout.
	 */
	final BlockingQueue<String> serverEvents = new LinkedBlockingQueue<>();
	final BlockingQueue<String> clientEvents = new LinkedBlockingQueue<>();

	static MessageSending text(short cmd, String s) {
		MessageSending ms = new MessageSending(cmd);
		ms.writeString(s);
		return ms;
	}

	class ServerState extends StateCoreRealTime {
		final String prefix;

		ServerState(String prefix) {
			super((byte) 1);
			this.prefix = prefix;
		}

		@Override
		public void onCoreInit() {
		}

		@Override
		public boolean process(MessageReceiving ms) {
			switch (ms.CMD) {
			case ECHO:
				sendWait(text(ECHO, prefix + ms.readString()));
				return true;
			// Replies through sendWithThread instead of sendWait; the test expects this reply
			// after the two echoes sent before it.
			case THREADED:
				session.sendWithThread(text(THREADED, prefix + ms.readString()));
				return true;
			case SWITCH:
				sendWait(new MessageSending(SWITCH));
				// The reply is sent before switching, so it still goes out from this state; the
				// test then expects this state's destroy event and a next echo carrying the prefix
				// other:.
				switchTo(new ServerState("other:"));
				return true;
			case HALF_READ:
				// Reads one byte of a two-byte payload and leaves one unread; the test expects the
				// server to answer with command -13, log an error and close.
				ms.readByte();
				return true;
			case BURST:
				// The count is read unsigned, so the byte 255 gives 255 replies instead of none.
				for (int n = ms.readByte() & 0xff; n > 0; n--) {
					sendWait(text(BURST, "b"));
				}
				return true;
			case DROP:
				((RealTimeSession) session).closeConnection();
				sendWait(text(ECHO, "missed"));
				return true;
			default:
				return false;
			}
		}

		@Override
		public void onReconnect() {
			serverEvents.add("reconnect " + session.sessionID);
		}

		@Override
		protected void onCoreDestroy() {
			serverEvents.add("destroy " + prefix);
		}
	}

	class Server extends Server_RRealtime {
		final CountDownLatch started = new CountDownLatch(1);

		Server(int port) {
			super("realtime", port);
		}

		@Override
		public StateCoreRealTime onBeginState() {
			return new ServerState("");
		}

		@Override
		protected void onStart() {
			started.countDown();
		}

		@Override
		public void onServerBusy() {
		}
	}

	class ClientState extends StateClientRealtime {
		final String name;

		ClientState(String name) {
			this.name = name;
		}

		@Override
		public void init() {
			clientEvents.add(name + " init " + sessionId);
		}

		@Override
		public boolean processMessage(MessageReceiving m) {
			if (m.CMD == SWITCH) {
				switchTo(new ClientState("B"));
			} else if (m.CMD == -13) {
				clientEvents.add(name + " -13 screen " + m.readByte() + " correct " + m.readByte() + " cmd " + m.readShort());
			} else {
				clientEvents.add(name + " " + m.CMD + " " + m.readString());
			}
			return true;
		}

		@Override
		public void onReconnect() {
			clientEvents.add("reconnect " + sessionId);
		}

		@Override
		public void onDestroy() {
		}
	}

	class Client extends ClientRealtime {
		StateClientRealtime state;

		Client(int port) {
			super(Loopback.HOST, port);
		}

		@Override
		public StateClientRealtime onCreateStateWhenSuccess() {
			return state = new ClientState("A");
		}

		@Override
		public void onClose() {
			clientEvents.add("closed");
		}
	}

	/**
	 * Waits up to ten seconds for an event and fails if none comes, so a missing callback does not
	 * hang the run.
	 */
	String next(BlockingQueue<String> events) throws InterruptedException {
		String event = events.poll(10, TimeUnit.SECONDS);
		assertTrue(event != null, "no event came");
		return event;
	}

	Server start(int port) throws InterruptedException {
		Server server = new Server(port);
		server.start();
		// onStart counts the latch down, so the test waits here until the server reports it has
		// started.
		assertTrue(server.started.await(10, TimeUnit.SECONDS));
		return server;
	}

	Client connect(int port) throws InterruptedException {
		Client client = new Client(port);
		client.startThread();
		assertTrue(next(clientEvents).startsWith("A init "));
		return client;
	}

	@Test
	void aSessionCarriesMessagesBothWaysUntilClosed() throws Exception {
		Server server = start(42201);
		BlockingQueue<String> logs = new LinkedBlockingQueue<>();
		// With both loggers set, the test expects the first logged receive and send to be for
		// command 1.
		server.setLogReceive((state, ms) -> logs.add("receive " + ms.CMD));
		server.setLogSend((state, ms) -> logs.add("send " + ms.CMD));
		Client client = connect(42201);
		Loopback.until(() -> server.countSession() == 1);

		client.send(text(ECHO, "first"));
		client.send(text(ECHO, "second"));
		client.state.send(text(THREADED, "third"));
		assertEquals("A 1 first", next(clientEvents));
		assertEquals("A 1 second", next(clientEvents));
		assertEquals("A 5 third", next(clientEvents));
		assertEquals("receive 1", next(logs));
		assertEquals("send 1", next(logs));

		// Keeps the session open until the client's ping value turns positive.
		Loopback.until(() -> client.ping > 0);
		server.setLogReceive(null);
		server.setLogSend(null);
		client.state.closeRealtime();
		assertEquals("closed", next(clientEvents));
		assertEquals("destroy ", next(serverEvents));
		Loopback.until(() -> server.countSession() == 0);
		server.closeServer();
	}

	@Test
	void switchToHandsTheNextMessageToTheNewState() throws Exception {
		Server server = start(42202);
		Client client = connect(42202);
		client.send(new MessageSending(SWITCH));
		assertEquals("destroy ", next(serverEvents));
		assertTrue(next(clientEvents).startsWith("B init "));
		client.send(text(ECHO, "hello"));
		assertEquals("B 1 other:hello", next(clientEvents));
		client.state.closeRealtime();
		assertEquals("destroy other:", next(serverEvents));
		server.closeServer();
	}

	@Test
	void unknownAndHalfReadMessagesAreAnsweredAndClosed() throws Exception {
		Server server = start(42203);
		BlockingQueue<String> logs = new LinkedBlockingQueue<>();
		// The two loggers tell apart a command the state refuses (99, for which process returns
		// false) from one it accepts but leaves partly unread (3).
		server.setLogCMD_Not_Exist((state, ms) -> logs.add("not exist " + ms.CMD));
		server.setLogCMD_Error((state, ms) -> logs.add("error " + ms.CMD));

		Client unknown = connect(42203);
		unknown.send(new MessageSending((short) 99));
		assertEquals("closed", next(clientEvents));
		assertEquals("not exist 99", next(logs));
		assertEquals("destroy ", next(serverEvents));

		Client halfRead = connect(42203);
		MessageSending twoBytes = new MessageSending(HALF_READ);
		twoBytes.writeShort((short) 7);
		halfRead.send(twoBytes);
		assertEquals("A -13 screen 1 correct 1 cmd 3", next(clientEvents));
		assertEquals("error 3", next(logs));
		assertEquals("destroy ", next(serverEvents));
		assertEquals("closed", next(clientEvents));
		server.setLogCMD_Not_Exist(null);
		server.setLogCMD_Error(null);
		server.closeServer();
	}

	@Test
	void aDroppedConnectionResumesTheSameSession() throws Exception {
		Server server = start(42204);
		// The client is built for port 42209, where no test server listens, so it reaches the
		// server only through the address added next.
		Client client = new Client(42209);
		client.addIPAddress(Loopback.HOST, 42204);
		client.startThread();
		String init = next(clientEvents);
		// The session id is parsed from the client's init event so the reconnect events can be
		// matched to it.
		short sessionId = Short.parseShort(init.substring("A init ".length()));

		client.send(new MessageSending(DROP));
		assertEquals("reconnect " + sessionId, next(serverEvents));
		assertEquals("reconnect " + sessionId, next(clientEvents));
		assertEquals("A 1 missed", next(clientEvents));
		client.state.closeRealtime();
		assertEquals("destroy ", next(serverEvents));
		server.closeServer();
	}

	@Test
	void aResumeAfterTheSendIndexWrapsResendsOnlyWhatWasMissed() throws Exception {
		Server server = start(42205);
		Client client = connect(42205);
		client.send(new MessageSending(BURST, (byte) 255));
		for (int i = 0; i < 255; i++) {
			assertEquals("A 6 b", next(clientEvents));
		}
		// The one message sent while the connection is down is the 256th: the send index wraps to 0
		client.send(new MessageSending(DROP));
		assertTrue(next(serverEvents).startsWith("reconnect "));
		assertTrue(next(clientEvents).startsWith("reconnect "));
		assertEquals("A 1 missed", next(clientEvents));
		client.send(text(ECHO, "after"));
		// The follow-up echo arrives as the very next event, so only the missed message was resent
		// before it.
		assertEquals("A 1 after", next(clientEvents));
		client.state.closeRealtime();
		assertEquals("destroy ", next(serverEvents));
		server.closeServer();
	}

	@Test
	void aRefusedResumeClosesItsNewConnection() throws Exception {
		byte[] key = { 1, 2, 3, 4, 5, 6, 7, 8 };
		// A bare ServerSocket plays the server by hand, so the test controls every byte of both
		// connections.
		try (ServerSocket silent = new ServerSocket(42206, 50, InetAddress.getByName(Loopback.HOST))) {
			Client client = new Client(42206);
			client.startThread();
			try (Socket first = silent.accept()) {
				first.getOutputStream().write(key);
				new DataInputStream(first.getInputStream()).readFully(new byte[9]);
				// Answering the first connection's 9 bytes with 0 and 5 gives the client session
				// id 5, as its init event shows.
				first.getOutputStream().write(new byte[] { 0, 5 });
				assertEquals("A init 5", next(clientEvents));
				// No answer comes on the first connection, so the client opens a second one
				try (Socket second = silent.accept()) {
					// The timeout makes the read below fail instead of blocking forever if the
					// client keeps the connection open.
					second.setSoTimeout(5000);
					second.getOutputStream().write(key);
					DataInputStream in = new DataInputStream(second.getInputStream());
					in.readFully(new byte[17]);
					// After the second connection's 17 bytes, a single 0 byte refuses the resume,
					// and the client must then close that connection, so read returns -1.
					second.getOutputStream().write(0);
					assertEquals(-1, in.read());
				}
				client.state.closeRealtime();
				assertEquals("closed", next(clientEvents));
			}
		}
	}
}
