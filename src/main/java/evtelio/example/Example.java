/*
 * Shows a game backend wiring one echo handler into every server type, and a client calling two of
 * them. In server mode one base port fixes six consecutive ports. The two one-hit servers build an
 * EchoOnehit per request through setProcess, and the two realtime-style servers start each session
 * in a new EchoState. An HTTP server answers fixed JSON, and a description server is given the
 * plain one-hit server. In client mode a one-hit call and then a realtime session each send the
 * text once and print the answer.
 */
package evtelio.example;

import evtelio.core.DescriptiveOnehit;
import evtelio.core.MessageReceiving;
import evtelio.core.MessageSending;
import evtelio.core.OneHitProcessing;
import evtelio.core.client.ClientOneHit;
import evtelio.core.client.ClientRealtime;
import evtelio.core.client.StateClientRealtime;
import evtelio.core.realtime.Server_RRealtime;
import evtelio.core.realtime.StateCoreRealTime;
import evtelio.core.realtime.WebSocketServer;
import evtelio.core.server.BaseBackEnd_Session;
import evtelio.core.server.ServerBackendGame_Description;
import evtelio.core.server.ServerBackendGame_EncryptingOnehit;
import evtelio.core.server.ServerBackendGame_Http;
import evtelio.core.server.ServerBackendGame_Onehit;
import evtelio.trash.ApiProcess;

import java.util.HashMap;
import java.util.List;

/**
 * What a game's backend does with the library, in two modes:
 * server BASE_PORT: starts every server on BASE_PORT and the five ports after it, each with one echo;
 * client HOST BASE_PORT TEXT: sends TEXT to the encrypting one-hit and the realtime servers.
 */
public class Example {

	/**
	 * Command number shared by the one-hit handler, the realtime state and the client; text() tags
	 * every message with it, so answers carry it too.
	 */
	static final short ECHO = 1;

	/**
	 * Builds a command-1 message whose only payload is s as a length-prefixed string, the shape
	 * that readString on the other end expects.
	 */
	static MessageSending text(String s) {
		MessageSending ms = new MessageSending(ECHO);
		ms.writeString(s);
		return ms;
	}

	/** One-hit command 1: answers the text it is sent. */
	static class EchoOnehit extends OneHitProcessing {
		EchoOnehit() {
			super(ECHO);
			urlApiDescription = "echo";
		}

		@Override
		public MessageSending onMessage(BaseBackEnd_Session session, MessageReceiving m) {
			return text(m.readString());
		}

		@Override
		public String onDescription(HashMap<String, String> variableMap, List<DescriptiveOnehit> inputs, List<DescriptiveOnehit> outputs) {
			// The same descriptor object is added to both lists, so input and output are described
			// as one identical text field.
			DescriptiveOnehit value = new DescriptiveOnehit();
			value.variableName = "text";
			value.dataType = 4;
			value.htmlDetail = "a string";
			inputs.add(value);
			outputs.add(value);
			return "Command 1 answers the text it is sent.";
		}
	}

	/** Realtime command 1: answers the text it is sent; any other command ends the session. */
	static class EchoState extends StateCoreRealTime {
		EchoState() {
			super((byte) 1);
		}

		@Override
		public void onCoreInit() {
		}

		@Override
		public boolean process(MessageReceiving ms) {
			if (ms.CMD != ECHO) {
				return false;
			}
			// Answers on the same session before returning true, so each echo request gets one
			// reply.
			sendWait(text(ms.readString()));
			return true;
		}

		@Override
		protected void onCoreDestroy() {
		}
	}

	static void server(int base) {
		// With base 9000 the servers take ports 9000 through 9005, in the order the final printout
		// lists them.
		ServerBackendGame_Onehit plain = new ServerBackendGame_Onehit("onehit", "plain one-hit", base);
		ServerBackendGame_EncryptingOnehit encrypting = new ServerBackendGame_EncryptingOnehit("onehit", "encrypting one-hit", base + 1);
		plain.setProcess(EchoOnehit::new);
		encrypting.setProcess(EchoOnehit::new);
		plain.start();
		encrypting.start();

		new Server_RRealtime("realtime", base + 2) {
			@Override
			public StateCoreRealTime onBeginState() {
				return new EchoState();
			}

			@Override
			protected void onStart() {
			}

			@Override
			public void onServerBusy() {
				System.out.println("port " + port + " is busy");
			}
		}.start();
		new WebSocketServer("websocket", base + 3) {
			@Override
			public StateCoreRealTime onBeginState() {
				return new EchoState();
			}

			@Override
			public void onServerBusy() {
				System.out.println("port " + port + " is busy");
			}
		}.start();

		ServerBackendGame_Http http = new ServerBackendGame_Http("0.0.0.0", "http", base + 4);
		// The handler ignores the GET parameters and the POST body and returns the same fixed JSON
		// for each method.
		http.setProcess("echo", new ApiProcess() {
			@Override
			public String responseGet(HashMap<String, String> params) {
				return "{\"echo\":\"GET\"}";
			}

			@Override
			public String responsePost(String body) {
				return "{\"echo\":\"POST\"}";
			}
		});
		http.start();
		ServerBackendGame_Description description = new ServerBackendGame_Description("0.0.0.0", "description", base + 5);
		// Only the plain one-hit server is handed to the description server; the encrypting one is
		// not passed to it.
		description.setOnehitServer(plain.server);
		description.start();

		System.out.println("plain one-hit " + base + ", encrypting one-hit " + (base + 1) + ", realtime " + (base + 2)
				+ ", websocket " + (base + 3) + ", http " + (base + 4) + ", description " + (base + 5));
	}

	static void client(String host, int base, final String message) {
		// Port base+1 is the encrypting one-hit server in the server-mode layout; run is called
		// directly on this thread, so the realtime client below is created only after it returns.
		new ClientOneHit(host, base + 1) {
			@Override
			public MessageSending doSendMessage() {
				return text(message);
			}

			@Override
			public void onReceiveMessage(MessageReceiving m) {
				System.out.println("one-hit answer: " + m.readString());
			}

			@Override
			public void onNetworkError(byte errorCode) {
				System.out.println("one-hit error " + errorCode);
			}
		}.run();

		new ClientRealtime(host, base + 2) {
			@Override
			public StateClientRealtime onCreateStateWhenSuccess() {
				return new StateClientRealtime() {
					@Override
					public void init() {
						// The text goes out as soon as the state is created, and processMessage
						// closes the session after printing the first answer.
						send(text(message));
					}

					@Override
					public boolean processMessage(MessageReceiving m) {
						System.out.println("realtime answer: " + m.readString());
						closeRealtime();
						return true;
					}

					@Override
					public void onDestroy() {
					}
				};
			}

			@Override
			public void onNetworkError(byte errorCode) {
				System.out.println("realtime error " + errorCode);
			}
		}.run();
	}

	public static void main(String[] args) {
		// Any other argument count or mode prints the usage; a non-numeric port makes
		// Integer.parseInt throw NumberFormatException.
		if (args.length == 2 && args[0].equals("server")) {
			server(Integer.parseInt(args[1]));
		} else if (args.length == 4 && args[0].equals("client")) {
			client(args[1], Integer.parseInt(args[2]), args[3]);
		} else {
			System.out.println("usage: server BASE_PORT | client HOST BASE_PORT TEXT");
		}
	}
}
