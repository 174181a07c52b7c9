/*
 * Answers one HTTP GET per connection with an HTML page describing a onehit action. The request
 * path is split into a name and query parameters, and the name is matched against each action's
 * urlApiDescription in the server's onehits array. The matched action's onDescription fills input
 * and output lists, which describeValues renders line by line. An unmatched path gets a 404, an
 * exception gets the shared not-found bytes, and the connection is closed afterwards.
 */
package evtelio.trash;

import evtelio.core.DescriptiveOnehit;
import evtelio.core.IActionOnehit;
import evtelio.core.OneHitProcessing;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

public final class DescriptionSession extends BaseSession {

	private String describeProcess(String url, HashMap<String, String> params) throws IOException {
		DescriptionServer server = (DescriptionServer) sv;
		OneHitProcessing action = null;
		// Creates a processing from each non-null builder in order and keeps the first whose
		// urlApiDescription equals the path, so the earliest match wins.
		for (int i = 0; i < server.onehits.length; i++) {
			IActionOnehit builder = server.onehits[i];
			if (builder != null ) {
				OneHitProcessing process = builder.create();
				if (url.equals(process.urlApiDescription)) {
					action = process;
					break;
				}
			}
		}
		if (action == null) {
			return null;
		}

		ArrayList<DescriptiveOnehit> inputs = new ArrayList<DescriptiveOnehit>();
		ArrayList<DescriptiveOnehit> outputs = new ArrayList<DescriptiveOnehit>();
		// onDescription returns optional leading text and fills both lists, which are rendered
		// below that text in this order.
		String json = action.onDescription(params, inputs, outputs);
		System.out.println("Description_Session ---> onProcess json.toJSONString() : " + json);

		String html = 	    	"<!doctype html>\r\n" +
				"<html lang=\"en\">\r\n" +
				"\t<body>\r\n" +
				"\t\t<div style=\"display: inline-block; font-size: 12px; font-family: Helvetica; color: #000000; line-height: 1.2; pointer-events: all; width: 100%; height: 100%; white-space: nowrap; \">\r\n" +
				(json == null ? "" : json + "<br>\r\n") +
				describeValues("input", inputs) +
				describeValues("output", outputs) +
				"\t\t</div>\r\n" +
				"\t</body>\r\n" +
				"</html>";


		return html;
	}

	// One line per value: its name, its data type and what it holds
	private static String describeValues(String kind, ArrayList<DescriptiveOnehit> values) {
		StringBuilder lines = new StringBuilder();
		for (DescriptiveOnehit value : values) {
			lines.append(kind).append(' ').append(value.variableName).append(" (").append(value.dataType).append("): ").append(value.htmlDetail).append("<br>\r\n");
		}
		return lines.toString();
	}




	@Override
	public final byte[] read(int length) throws IOException {
		return null;
	}



	@Override
	public final void run() {
		try {
			if (this.isValid() && currentTimeMillis <= deadline) {
				reader = new BufferedReader(new InputStreamReader(is));
				String line = reader.readLine();
				if (line.startsWith("GET")) {
					// For "GET /info?id=3 HTTP/1.1" this yields "info?id=3", which is split into
					// the path "info" and the pair list ["id=3"]; a path starting with '?' uses
					// the empty name.
					String urlGet = line.split(" ")[1].substring(1);
					String json = null;
					// An empty path or a favicon request leaves json null and so gets the 404.
					if (urlGet.length() > 0 && ! urlGet.contains("favicon.ico")) {
						if (urlGet.contains("?")) {
							if (urlGet.startsWith("?")) {
								json = describeProcess("", parseParams(urlGet.substring(1).split("&")));
							} else {
								String[] spl = urlGet.split("\\?");
								urlGet = spl[0];
								json = describeProcess(urlGet, parseParams(spl[1].split("&")));
							}
						} else {
							json = describeProcess(urlGet, new HashMap<String, String>());
						}
					}

					if (json == null) {
						os.write("HTTP/1.1 404 File Not Found\r\nAccess-Control-Allow-Origin: *\r\nContent-type: text/plain\r\nContent-length: 0\r\n\r\n".getBytes("UTF-8"));
					} else if (json.startsWith("{") || json.startsWith("[")) {
						os.write(("HTTP/1.1 200 OK\r\n" + "Content-type: application/json; charset=UTF-8\r\n" + "Access-Control-Allow-Origin: *\r\n" + "Content-length: " + json.getBytes().length + "\r\n" + "\r\n" + json).getBytes("UTF-8"));
					} else {
						os.write(("HTTP/1.1 200 OK\r\n" + "Content-type: text/html; charset=UTF-8\r\n" + "Content-length: " + json.getBytes().length + "\r\n" + "\r\n" + json).getBytes("UTF-8"));
					}
				}
			}
		} catch (Exception e) {
			try {
				os.write(notFoundBytes);
			} catch (IOException e2) {}
		}
		clean();
	}

}
