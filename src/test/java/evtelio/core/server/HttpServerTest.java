/*
 * Tests the two HTTP front ends over real loopback sockets. One is a per-path API server that
 * hands GET query parameters and POST bodies to the process registered for that path. The other is
 * a description server that renders the text a one-hit command builds in onDescription. Each test
 * starts a server on its own fixed port, waits until the port accepts connections, sends requests
 * through one shared client, and closes the server at the end.
 */
package evtelio.core.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import evtelio.Loopback;
import evtelio.core.DescriptiveOnehit;
import evtelio.core.MessageReceiving;
import evtelio.core.MessageSending;
import evtelio.core.OneHitProcessing;
import evtelio.trash.ApiProcess;
import evtelio.trash.BaseSession;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

class HttpServerTest {

	/**
	 * The version is pinned so that the request line the server echoes back on an unrouted method
	 * ends in "HTTP/1.1", which the PUT check expects.
	 */
	final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

	HttpResponse<String> send(int port, String method, String path, String body) throws Exception {
		// A null body becomes noBody, so GET requests carry no content. The method is passed as a
		// string so that PUT can use the same helper.
		HttpRequest.BodyPublisher publisher = body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body);
		HttpRequest request = HttpRequest.newBuilder(URI.create("http://" + Loopback.HOST + ":" + port + path)).method(method, publisher).build();
		return client.send(request, HttpResponse.BodyHandlers.ofString());
	}

	static String contentType(HttpResponse<?> response) {
		// A missing header yields "", so the startsWith checks fail as assertions instead of
		// throwing. HttpHeaders lookups ignore case.
		return response.headers().firstValue("Content-type").orElse("");
	}

	@Test
	void apiServerAnswersByPath() throws Exception {
		ServerBackendGame_Http http = new ServerBackendGame_Http(Loopback.HOST, "api", 42401);
		// The process registered as "score" answers requests whose path is /score.
		http.setProcess("score", new ApiProcess() {
			@Override
			public String responseGet(HashMap<String, String> params) {
				return "{\"score\":" + params.get("a") + "}";
			}

			@Override
			public String responsePost(String body) {
				return "saved " + body;
			}
		});
		http.start();
		Loopback.awaitListening(42401);

		// The query a=7 reaches responseGet as the map entry a to 7, giving {"score":7}. GET
		// answers are checked as JSON, while POST answers are checked as text/html.
		HttpResponse<String> get = send(42401, "GET", "/score?a=7", null);
		assertEquals(200, get.statusCode());
		assertTrue(contentType(get).startsWith("application/json"));
		assertEquals("{\"score\":7}", get.body());

		HttpResponse<String> post = send(42401, "POST", "/score", "points=3");
		assertEquals(200, post.statusCode());
		assertTrue(contentType(post).startsWith("text/html"));
		assertEquals("saved points=3", post.body());

		// A path with no registered process gives 404 for both GET and POST.
		assertEquals(404, send(42401, "GET", "/missing", null).statusCode());
		assertEquals(404, send(42401, "POST", "/missing", "x").statusCode());

		// The icon request is a default GET with no process registered for it. Its bytes must
		// equal BaseSession.iconBytes.
		HttpRequest icon = HttpRequest.newBuilder(URI.create("http://" + Loopback.HOST + ":42401/favicon.ico")).build();
		HttpResponse<byte[]> favicon = client.send(icon, HttpResponse.BodyHandlers.ofByteArray());
		assertEquals("image/x-icon", contentType(favicon));
		assertArrayEquals(BaseSession.iconBytes, favicon.body());

		// PUT is not handed to the process. Instead the body is an error text that starts with
		// "Error : header" and ends with the request line, PUT /score HTTP/1.1.
		HttpResponse<String> put = send(42401, "PUT", "/score", "x");
		assertTrue(put.body().startsWith("Error : header"));
		assertTrue(put.body().endsWith("PUT /score HTTP/1.1"));
		http.closeServer();
	}

	/**
	 * A one-hit command whose urlApiDescription "echo" makes it reachable at /echo on the
	 * description server. Only the description path is exercised, so onMessage just returns null.
	 */
	static class Described extends OneHitProcessing {
		Described() {
			super((short) 1);
			urlApiDescription = "echo";
		}

		@Override
		public MessageSending onMessage(BaseBackEnd_Session session, MessageReceiving m) {
			return null;
		}

		@Override
		public String onDescription(HashMap<String, String> variableMap, List<DescriptiveOnehit> inputs, List<DescriptiveOnehit> outputs) {
			DescriptiveOnehit in = new DescriptiveOnehit();
			in.variableName = "text";
			in.dataType = 4;
			in.htmlDetail = "what to echo";
			inputs.add(in);
			DescriptiveOnehit out = new DescriptiveOnehit();
			out.variableName = "echo";
			out.dataType = 4;
			out.htmlDetail = "the same text";
			outputs.add(out);
			// The lang value comes from the query string, so /echo?lang=vi yields "in vi".
			return "Echoes a text, in " + variableMap.get("lang");
		}
	}

	@Test
	void descriptionPageDescribesOneHitCommands() throws Exception {
		// This one-hit server is never started. Only its server object is handed to the
		// description server, which looks up commands there.
		ServerBackendGame_Onehit onehit = new ServerBackendGame_Onehit("binary", "onehit", 42403);
		onehit.setProcess(Described::new);
		ServerBackendGame_Description description = new ServerBackendGame_Description(Loopback.HOST, "describe", 42402);
		description.setOnehitServer(onehit.server);
		description.start();
		Loopback.awaitListening(42402);

		HttpResponse<String> page = send(42402, "GET", "/echo?lang=vi", null);
		assertEquals(200, page.statusCode());
		assertTrue(contentType(page).startsWith("text/html"));
		assertTrue(page.body().contains("Echoes a text, in vi<br>\r\ninput text (4): what to echo<br>\r\noutput echo (4): the same text<br>"), page.body());

		// A path that matches no urlApiDescription gives 404.
		assertEquals(404, send(42402, "GET", "/nothing", null).statusCode());
		description.closeServer();
	}
}
