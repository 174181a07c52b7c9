/*
 * Serves one binary request per connection: it reads a six-byte header holding a big-endian body
 * length and a command number, asks the server for a processing object for that command, and
 * writes the reply as a length-prefixed frame. A processing with a cached reply is answered
 * without reading the body. Otherwise the body is read and passed to onMessage, either straight
 * into the shared 8192-byte buffer or through the chunked readBuffer. Counters and optional
 * loggers on the server record each outcome, and the connection is closed at the end.
 */
package evtelio.trash;

import evtelio.core.MessageReceiving;
import evtelio.core.MessageSending;

import java.io.IOException;

public final class BinaryOneHitSession extends OneHitSession {

	private short cmd;

	private byte[] buffer = new byte[8192];

	private int frameLength;
	private int byte0;
	private int byte1;
	private int byte2;
	private int byte3;

	private int bodyLength;

	// writes a 4-byte big-endian length prefix followed by the body
	private void writeFrame(byte[] body) throws IOException, InterruptedException {
		frameLength = body.length;
		byte[] out;
		// Frames with up to 8188 bytes of body reuse the session buffer; larger ones get a fresh
		// array, so a 9000-byte body needs 9004 bytes.
		if (frameLength + 4 > 8192) {
			out = new byte[frameLength + 4];
		} else {
			out = buffer;
		}
		out[0] = (byte) (frameLength >>> 24);
		out[1] = (byte) (frameLength >>> 16);
		out[2] = (byte) (frameLength >>> 8);
		out[3] = (byte) (frameLength);
		for (int i = 0; i < frameLength; i++) {
			out[i + 4] = body[i];
		}
		writeBuffer(out, frameLength + 4);
	}

	@Override
	public final void run() {
		session: {
			try {
				// Proceeds only when six header bytes arrive within waitAvailable's wait and the
				// static deadline has not passed.
				if (waitAvailable(6) && currentTimeMillis <= deadline) {
					is.read(buffer, 0, 6);
					byte0 = (buffer[0] & 0xFF);
					byte1 = (buffer[1] & 0xFF);
					byte2 = (buffer[2] & 0xFF);
					byte3 = (buffer[3] & 0xFF);

					bodyLength = ((byte0<<24) + (byte1<<16) + (byte2<<8) + byte3);

					// Lengths that are negative (top bit set) or above 10 MiB are counted as
					// hacking and get no reply.
					if (bodyLength >= 0 && (10 * 1024 * 1024 >= bodyLength)) {
						cmd = (short) (((buffer[4] & 0xFF) << 8) + (buffer[5] & 0xFF));
						currentProcessing = oneHitServer.createProcessing(cmd);

						if (currentProcessing == null) {
							os.write(errorCode);
							if (oneHitServer.onCmdNotExist != null) {
								oneHitServer.onCmdNotExist.showLog(socket, cmd,bodyLength);
							}
						} else {
							byte[] cache;
							if ((cache = currentProcessing.dataCacheOH) != null) {
								writeFrame(cache);
								oneHitServer.messageCounts[cmd & 0xffff]++;
								if (oneHitServer.onMessageLog != null) {
									oneHitServer.onMessageLog.showLog(socket, currentProcessing, bodyLength,cache.length - 2);
								}
							} else {
								MessageReceiving message;
								if (bodyLength == 0) {
									message = new MessageReceiving(cmd, null, 0);
								} else {
									byte[] body;
									// Bodies above 8179 bytes go through readBuffer, which
									// acknowledges each 8192-byte chunk; smaller ones are read
									// straight into the shared buffer, overwriting the header.
									if (bodyLength + 13 > 8192) {
										body = new byte[bodyLength];
										readBuffer(body, bodyLength);
									} else {
										if (!waitAvailable(bodyLength)) {
											break session;
										}
										body = buffer;
										is.read(body, 0, bodyLength);
									}
									message = new MessageReceiving(currentProcessing.cmd, body, bodyLength);
								}
								timeOut += 30 * 1000L;
								MessageSending sending = currentProcessing.onMessage(this, message);
								oneHitServer.messageCounts[cmd & 0xffff]++;
								if (sending == null) {
									if (oneHitServer.onMessageLog != null) {
										oneHitServer.onMessageLog.showLog(socket, currentProcessing, message.length,0);
									}
								} else {
									writeFrame(sending.data);
									if (oneHitServer.onMessageLog != null) {
										oneHitServer.onMessageLog.showLog(socket, currentProcessing, message.length,sending.length);
									}
								}
							}
						}
					} else {
						oneHitServer.tracking_countHacking++;
					}
				}
			} catch (IOException | InterruptedException | RuntimeException e) {
				if (currentProcessing != null) {
					oneHitServer.tracking_countException++;
				}
			}
		}
		clean();
		currentProcessing = null;
	}

}
