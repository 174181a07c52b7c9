/*
 * Serves one request per connection over a masked framing. onConnect sends eight random bytes, and
 * the fourth of them becomes the XOR key. run then expects a 13-byte header that echoes the other
 * seven bytes and carries the body length and the command. It dispatches the body to the
 * processing created for that command and writes the reply as a length-prefixed masked frame.
 * Failed checks bump the server's tracking counters instead of replying, and run finishes with
 * clean() and clears the current processing.
 */
package evtelio.trash;

import evtelio.core.MessageReceiving;
import evtelio.core.MessageSending;

import java.io.IOException;
import java.net.Socket;

public final class LoggedSession extends OneHitSession implements Runnable
{
	private byte[] handshakeBytes;
	private byte xorKey;
	/**
	 * Shared 8192-byte buffer for the request header, small request bodies and small outgoing
	 * frames; larger ones get their own array.
	 */
	private byte[] buffer;
	private int messageLength;
	private int frameLength;
	private int lengthHigh;
	private int lengthByte2;
	private int lengthByte3;
	private int lengthLow;
	private short messageCmd;
	
	public LoggedSession()
	{
		this.handshakeBytes = new byte[8];
		this.buffer = new byte[8192];
	}
	
	@Override
	public final void onConnect(final Socket socket) throws IOException {
		super.onConnect(socket);
		LoggedSession.random.nextBytes(this.handshakeBytes);
		// The key byte must be nonzero, since XOR with zero would leave the traffic unmasked.
		while (this.handshakeBytes[3] == 0) {
			this.handshakeBytes[3] = (byte)LoggedSession.random.nextInt();
		}
		this.os.write(this.handshakeBytes);
		this.xorKey = this.handshakeBytes[3];
	}
	
	/**
	 * Frame layout: a four-byte big-endian length, unmasked, then the payload XORed with the key.
	 * Example: a 300-byte payload gives the header 00 00 01 2C and 304 bytes written. Payloads up
	 * to 8188 bytes reuse the shared buffer.
	 */
	private void sendFrame(final byte[] data) throws IOException, InterruptedException {
		this.frameLength = data.length;
		byte[] frame;
		if (this.frameLength + 4 > 8192) {
			frame = new byte[this.frameLength + 4];
		}
		else {
			frame = this.buffer;
		}
		frame[0] = (byte)(this.frameLength >>> 24);
		frame[1] = (byte)(this.frameLength >>> 16);
		frame[2] = (byte)(this.frameLength >>> 8);
		frame[3] = (byte)this.frameLength;
		for (int i = 0; i < this.frameLength; ++i) {
			frame[i + 4] = (byte)(data[i] ^ this.xorKey);
		}
		this.writeBuffer(frame, this.frameLength + 4);
	}
	
	@Override
	public final void run()
	{
		process:
		{
			try
			{
				// Header layout: bytes 0 to 6 echo the handshake bytes except the key byte, bytes
				// 7 to 10 hold the body length in plain big-endian, and bytes 11 and 12 hold the
				// masked command.
				if(this.waitAvailable(13) && currentTimeMillis <= this.deadline)
				{
					this.is.read(this.buffer, 0, 13);
					
					// The client echoes the handshake bytes (without the key byte) xored with the key
					if(this.buffer[0] != (handshakeBytes[0] ^ xorKey)) {
						++this.oneHitServer.tracking_countHacking;
					}
					else if(this.buffer[1] != (handshakeBytes[1] ^ xorKey)) {
						++this.oneHitServer.tracking_countHacking;
					}
					else if(this.buffer[2] != (handshakeBytes[2] ^ xorKey)) {
						++this.oneHitServer.tracking_countHacking;
					}
					else if(this.buffer[3] != (handshakeBytes[4] ^ xorKey)) {
						++this.oneHitServer.tracking_countHacking;
					}
					else if(this.buffer[4] != (handshakeBytes[5] ^ xorKey)) {
						++this.oneHitServer.tracking_countHacking;
					}
					else if(this.buffer[5] != (handshakeBytes[6] ^ xorKey)) {
						++this.oneHitServer.tracking_countHacking;
					}
					else if(this.buffer[6] != (handshakeBytes[7] ^ xorKey)) {
						++this.oneHitServer.tracking_countHacking;
					}
					else {
						lengthHigh = this.buffer[7] & 0xFF;
						lengthByte2 = this.buffer[8] & 0xFF;
						lengthByte3 = this.buffer[9] & 0xFF;
						lengthLow = this.buffer[10] & 0xFF;
						
						// A first byte of 0x80 or more makes the int negative. The check below
						// rejects that case along with anything over 10485760 (10 MiB).
						messageLength = (lengthHigh << 24) + (lengthByte2 << 16) + (lengthByte3 << 8) + lengthLow;
						if (messageLength < 0 || messageLength > 10485760) {
							++this.oneHitServer.tracking_countHacking;
						}
						else {
							messageCmd = (short)((((this.buffer[11] ^ xorKey) & 0xFF) << 8) + ((this.buffer[12] ^ xorKey) & 0xFF));
							
							// A null result means the command is unknown: the fixed error code is
							// written and the body is left unread.
							this.currentProcessing = this.oneHitServer.createProcessing(messageCmd);
							if (this.currentProcessing == null) {
								this.os.write(OneHitSession.errorCode);
								if (this.oneHitServer.onCmdNotExist != null) {
									this.oneHitServer.onCmdNotExist.showLog(this.socket, messageCmd, messageLength);
								}
							}
							else {
								byte[] dataCacheOH = this.currentProcessing.dataCacheOH;
								// A cached reply is sent as is, and the request body is never
								// read.
								if (dataCacheOH != null) {
									sendFrame(dataCacheOH);
									
									// Masking with 0xFFFF turns the signed command into an index
									// from 0 to 65535.
									++this.oneHitServer.messageCounts[messageCmd & 0xFFFF];
									if (this.oneHitServer.onMessageLog != null) {
										this.oneHitServer.onMessageLog.showLog(socket, currentProcessing, messageLength, dataCacheOH.length - 2);
									}
								}
								else {
									MessageReceiving messageReceiving;
									byte[] data;

									if (messageLength == 0) {
										messageReceiving = new MessageReceiving(messageCmd, null, 0);
									}
									else
									{
										// The 13 header bytes are counted here, so bodies over
										// 8179 bytes get their own array. Smaller bodies are read
										// into the shared buffer over the header, which has
										// already been parsed.
										if (messageLength + 13 > 8192) {
											data = new byte[messageLength];
											this.readBuffer(data, messageLength);
										}
										else
										{
											if (!this.waitAvailable(messageLength)) {
												// Leaves the labelled block without replying and
												// falls through to clean().
												break process;
											}
											data = this.buffer;
											this.is.read(data, 0, messageLength);
										}
										
										for (int i = 0; i < messageLength; ++i) {
											data[i] ^= xorKey;
										}
										messageReceiving = new MessageReceiving(this.currentProcessing.cmd, data, messageLength);
									}
									
									this.timeOut += 30000L;
									final MessageSending messageSending = this.currentProcessing.onMessage(this, messageReceiving);
									
									++this.oneHitServer.messageCounts[messageCmd & 0xFFFF];
									// A null reply sends nothing; only the log records the
									// request.
									if (messageSending == null) {
										if (this.oneHitServer.onMessageLog != null) {
											this.oneHitServer.onMessageLog.showLog(this.socket, this.currentProcessing, messageReceiving.length, 0);
										}
									}
									else {
										sendFrame(messageSending.data);
										
										if (this.oneHitServer.onMessageLog != null) {
											this.oneHitServer.onMessageLog.showLog(this.socket, this.currentProcessing, messageReceiving.length, messageSending.length);
										}
									}
								}
							}
						}
					}
				}
			}
			catch (IOException | InterruptedException | RuntimeException ex) {
				// Exceptions are counted only once a processing has been found, so failures during
				// the header checks leave tracking_countException unchanged.
				if (this.currentProcessing != null) {
					++this.oneHitServer.tracking_countException;
				}
			}
		}
		// Runs after normal completion and after a caught exception alike.
		clean();
		this.currentProcessing = null;
	}
}
