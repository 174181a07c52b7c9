/*
 * Serves one HTTP request per connection by passing it to the ApiProcess that the owning
 * HttpProcessServer returns for the request path. GET splits the path into a name and query
 * parameters for responseGet. POST reads the headers for Content-Length and hands the body text to
 * responsePost. A favicon path is answered with a prebuilt icon response. A null result gives a
 * 404, text beginning with '{' or '[' is sent as JSON and anything else as HTML, and the socket is
 * closed afterwards.
 */
package evtelio.trash;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;

public final class HttpApiSession extends BaseSession {

	private static byte[] faviconBytes;

	/**
	 * Each construction rebuilds the shared static favicon response: a 200 header carrying the
	 * length of iconBytes, followed by the icon itself.
	 */
	public HttpApiSession() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(out);
		try {
			dos.write(("HTTP/1.1 200 OK\r\n" + "Content-type: image/x-icon\r\n" + "Content-length: " + iconBytes.length + "\r\n\r\n").getBytes());
			dos.write(iconBytes);
			faviconBytes = out.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			dos.close();
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Returns null, which becomes a 404, when the server has no process for the path or the
	 * process throws; the session timeout is first extended by one minute.
	 */
	private String processGet(String url, HashMap<String, String> params) {
		ApiProcess process = ((HttpProcessServer) sv).getProcess(url);
		if (process == null) {
			return null;
		}
		try {
			timeOut += 60_000L;
			return process.responseGet(params);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private String processPost(String url, String body) {
		ApiProcess process = ((HttpProcessServer) sv).getProcess(url);
		if (process == null) {
			return null;
		}
		try {
			timeOut += 60_000L;
			return process.responsePost(body);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public final byte[] read(int length) throws IOException {
		return null;
	}

	/**
	 * Set from Content-Length; stays 0 when that header is absent.
	 */
	private int bodyLength;

	@Override
	public final void run() {
		request: {
			try {
				if (this.isValid() && currentTimeMillis <= deadline) {
					reader = new BufferedReader(new InputStreamReader(is));
					String line = reader.readLine();
					if (line.startsWith("GET")) {
						String urlGet = line.split(" ")[1].substring(1);
						// The favicon check matches the text anywhere in the path, query included.
						if (urlGet.contains("favicon.ico")) {
							os.write(faviconBytes);
						} else {
							String json = null;
							if (urlGet.length() > 0) {
								if (urlGet.contains("?")) {
									if (urlGet.startsWith("?")) {
										json = processGet("", parseParams(urlGet.substring(1).split("&")));
									} else {
										String[] spl = urlGet.split("\\?");
										urlGet = spl[0];
										json = processGet(urlGet, parseParams(spl[1].split("&")));
									}
								} else {
									json = processGet(urlGet, new HashMap<>());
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
					} else {
						if (!line.startsWith("OPTIONS") && line.startsWith("POST")) {
							String urlPost = line.split(" ")[1].substring(1);
							line = reader.readLine();
							// Scans the remaining headers up to the blank line; only a header
							// spelled exactly Content-Length sets the body size, and a malformed
							// value throws and ends the request with no reply.
							while (line != null && !line.equals("")) {
								if (line.startsWith("Content-Length")) {
									this.bodyLength = Integer.parseInt(line.split(":")[1].trim());
								}
								line = reader.readLine();
							}
							// A missing, zero or over-10-MiB length skips processing and falls
							// through to the error page below.
							if (bodyLength > 0 && bodyLength <= 10 * 1024 * 1024) {
								char[] body = new char[bodyLength];
								reader.read(body);
								String json;
								if ((json = processPost(urlPost, new String(body))) == null) {
									os.write(notFoundBytes);
								} else if (json.startsWith("{") || json.startsWith("[")) {
									os.write(("HTTP/1.1 200 OK\r\n" + "Content-type: application/json; charset=UTF-8\r\n" + "Access-Control-Allow-Origin: *\r\n" + "Content-length: " + json.getBytes().length + "\r\n" + "\r\n" + json).getBytes());
								} else {
									os.write(("HTTP/1.1 200 OK\r\n" + "Content-type: text/html; charset=UTF-8\r\n" + "Content-length: " + json.getBytes().length + "\r\n" + "\r\n" + json).getBytes());
								}
								// Leaves the block so that a handled POST does not also get the
								// error page.
								break request;
							}
						}
						// anything else (OPTIONS, POST without body, unknown) gets an error page
						String json = "Error : header ➝ " + line;
						try {
							os.write(("HTTP/1.1 200 OK\r\n" + "Content-type: text/html; charset=UTF-8\r\n" + "Content-length: " + json.getBytes().length + "\r\n" + "\r\n" + json).getBytes());
						} catch (IOException e) {
						}
					}
				}
			} catch (Exception e) {
			}
		}
		clean();
	}

}
