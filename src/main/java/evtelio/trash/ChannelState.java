/*
 * Reads and writes WebSocket frames (RFC 6455) for one connection slot, reusing fixed buffers.
 * readFrame parses the two-byte header and an optional 16-bit extended length. It then waits in
 * waitForBytes until the mask key and payload are available and unmasks them into readBuffer. Text
 * frames become the text field, while binary frames split off a two-byte command into receiver.CMD
 * and shift the rest to the start of readBuffer, which receiver wraps. writeFrame builds unmasked
 * binary frames with the command prepended and writes them to output. input and output must be
 * assigned before either method runs, and every field is overwritten per frame, so results must be
 * taken before the next call.
 */
package evtelio.trash;

import evtelio.core.MessageReceiving;
import evtelio.core.MessageSending;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public final class ChannelState {
	private byte[] headerBuffer;
	/**
	 * Only indices 0 to 3 are filled, with the key copied from a binary frame.
	 */
	public byte[] maskKey;
	public byte opcode;
	private byte firstByte;
	private byte secondByte;
	private int payloadLength;
	private boolean fin;
	private boolean rsv1;
	private boolean rsv2;
	private boolean rsv3;
	private boolean masked;
	/**
	 * Bytes read after the header: the four mask-key bytes plus the payload.
	 */
	private int frameSize;
	public InputStream input;
	public OutputStream output;
	public byte[] writeBuffer;
	public byte[] readBuffer;
	public MessageReceiving receiver;
	/**
	 * Payload length of the frame being written: the data length plus the two command bytes.
	 */
	private int writeLength;
	/**
	 * A 256-entry ring that RealTimeSession.attachSession adopts as its send history for whichever
	 * session holds this slot.
	 */
	public MessageSending[] sendBuffers;
	/**
	 * Decoded content of the latest text frame; binary frames leave it unchanged.
	 */
	public String text;

	public ChannelState() {
		maskKey = new byte[7];
		headerBuffer = new byte[2];
		writeBuffer = new byte[1024 * 8];
		readBuffer = new byte[1024 * 8];
		sendBuffers = new MessageSending[256];
		// receiver wraps readBuffer itself, so binary payloads decoded into it are where the
		// receiver reads them; writeLength is still 0 at this point.
		this.receiver = new MessageReceiving((short) 0,
				this.readBuffer, this.writeLength);
	}

	/**
	 * Returns true only for a complete text (opcode 1) or binary (opcode 2) frame. It returns
	 * false for any other opcode, a 64-bit length, a frame larger than readBuffer, or data that
	 * does not arrive within waitForBytes' polling.
	 */
	public final boolean readFrame() throws IOException {
		// The two header bytes are read without first waiting for them to be available.
		this.input.read(this.headerBuffer, 0, 2);

		this.firstByte = this.headerBuffer[0];
		this.secondByte = this.headerBuffer[1];
		// firstByte is sign-extended to int, so shifting by 8 leaves -1 exactly when its top (FIN)
		// bit is set and 0 otherwise.
		this.fin = this.firstByte >> 8 != 0;
		this.rsv1 = (this.firstByte & 64) != 0;
		this.rsv2 = (this.firstByte & 32) != 0;
		this.rsv3 = (this.firstByte & 16) != 0;
		this.masked = (this.secondByte & 128) != 0;
		// In the 7-bit length, 0 to 125 is the payload size, 126 means a 16-bit length follows and
		// 127 means a 64-bit one follows.
		this.payloadLength = this.secondByte & 127;
		this.opcode = (byte) (this.firstByte & 0x0f);
		if (this.payloadLength == 126) {
			if (!this.waitForBytes(2)) {
				return false;
			}
			this.input.read(this.headerBuffer, 0, 2);
			// The extended length is big-endian; for example, bytes 0x01 0x2C give 300.
			this.payloadLength = ((this.headerBuffer[0] & 0xff) << 8
					| this.headerBuffer[1] & 0xff);
		} else if (this.payloadLength == 127) {
			System.err.println("Không xử lý cho 1 gói tin lớn hơn 2G");
			return false;
		} else if (this.payloadLength < 0) {
			return false;
		}

		// The four extra bytes are the mask key that precedes the payload, so with the 8192-byte
		// readBuffer a payload can be at most 8188 bytes. A 300-byte payload reads 304 bytes.
		frameSize = this.payloadLength + 4;
		if (frameSize > this.readBuffer.length) {
			return false;
		}

		if (!this.waitForBytes(frameSize)) {
			return false;
		}
		this.input.read(this.readBuffer, 0, frameSize);

		int dataIndex;

		switch (this.opcode) {
		case 1:
			for (dataIndex = 0; dataIndex < this.payloadLength; dataIndex++) {
				// Unmask in place: payload byte k sits at index k+4 and is XORed with key byte k %
				// 4 at the front of the buffer.
				this.readBuffer[dataIndex + 4] = (byte) (this.readBuffer[dataIndex + 4]
						^ this.readBuffer[dataIndex % 4]);
			}
			this.text = new String(this.readBuffer, 4, this.payloadLength,
					"UTF-8");
			return true;
		case 2:
			this.maskKey[0] = this.readBuffer[0];
			this.maskKey[1] = this.readBuffer[1];
			this.maskKey[2] = this.readBuffer[2];
			this.maskKey[3] = this.readBuffer[3];
			// The first two unmasked payload bytes form the command, high byte first; they are
			// then dropped from the length.
			this.receiver.CMD = (short) (((this.readBuffer[4] ^ this.maskKey[0]) & 0xff) << 8
					| (this.readBuffer[5] ^ this.maskKey[1]) & 0xff);
			this.payloadLength -= 2;

			for (dataIndex = 0; dataIndex < this.payloadLength; dataIndex++) {
				// Shift the remaining payload down to index 0 while unmasking. Output byte k is
				// payload byte k+2, so it takes key byte (k+2) % 4. The key was copied into
				// maskKey first because these writes overwrite indices 0 to 3.
				this.readBuffer[dataIndex] = (byte) (this.readBuffer[dataIndex
						+ 6] ^ this.maskKey[(dataIndex + 2) % 4]);
			}
			// receiver now sees readBuffer[0, length) as the message body, without the command.
			this.receiver.offset = 0;
			this.receiver.length = this.payloadLength;
			this.receiver.isMessageCorrect = true;
			return true;
		default:
			return false;
		}

	}

	/**
	 * Gửi thông tin tới client
	 */

	public final void send(MessageSending message) {
		// The frame is built and written on the calling thread.
		this.writeFrame(message.CMD, message.data, message.length);
	}

	/**
	 * The frame consists of a header, two command bytes, then the data. The mask bit is never set,
	 * as server-to-client frames go unmasked. Write errors are dropped silently in the two shorter
	 * forms and only printed in the longest.
	 */
	public final void writeFrame(short CMD, byte[] data, int length) {
		// payload = 2 bytes CMD + data
		this.writeBuffer[0] = -126; // FIN + binary opcode
		this.writeLength = length + 2;

		if (this.writeLength < 126) {
			// length fits in the second byte
			this.writeBuffer[1] = (byte) this.writeLength;
			this.writeBuffer[2] = (byte) (CMD >>> 8);
			this.writeBuffer[3] = (byte) CMD;

			// length is at most 123 here, so the byte counter cannot wrap; 10 data bytes go out as
			// 14 bytes in all.
			for (byte i = 0; i < length; i++) {
				this.writeBuffer[i + 4] = data[i];
			}
			try {
				output.write(this.writeBuffer, 0, length + 4);
			} catch (IOException e) {
			}
		} else if (this.writeLength < 65536) {
			// 126 marks a 16-bit length in bytes 2 and 3; for example, 200 data bytes give 202 =
			// 0x00CA and 206 bytes written.
			this.writeBuffer[1] = 126;
			this.writeBuffer[2] = (byte) (this.writeLength >>> 8);
			this.writeBuffer[3] = (byte) this.writeLength;
			this.writeBuffer[4] = (byte) (CMD >>> 8);
			this.writeBuffer[5] = (byte) CMD;

			// Grows writeBuffer beyond its initial 8192 bytes when needed; the larger array is
			// kept for later frames.
			if (length + 6 > this.writeBuffer.length) {
				this.writeBuffer = Arrays.copyOf(this.writeBuffer, length + 6);
			}
			for (int i = 0; i < length; i++) {
				this.writeBuffer[i + 6] = data[i];
			}
			try {
				output.write(this.writeBuffer, 0, length + 6);
			} catch (IOException e) {
			}
		} else {
			// an 8-byte length: its first four bytes are 0
			this.writeBuffer[1] = 127;
			this.writeBuffer[2] = 0;
			this.writeBuffer[3] = 0;
			this.writeBuffer[4] = 0;
			this.writeBuffer[5] = 0;
			this.writeBuffer[6] = (byte) (this.writeLength >>> 24);
			this.writeBuffer[7] = (byte) (this.writeLength >>> 16);
			this.writeBuffer[8] = (byte) (this.writeLength >>> 8);
			this.writeBuffer[9] = (byte) this.writeLength;
			this.writeBuffer[10] = (byte) (CMD >>> 8);
			this.writeBuffer[11] = (byte) CMD;

			try {
				// Only the 12-byte header goes through writeBuffer; the data follows one byte at a
				// time, so writeBuffer never grows in this branch.
				output.write(writeBuffer, 0, 12);
			} catch (IOException e) {
				e.printStackTrace();
			}

			for (int i = 0; i < length; i++) {
				try {
					output.write(data[i]);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}
	}

	// polls available() with growing sleeps until enough bytes arrive or it gives up
	private boolean waitForBytes(int size) {
		// Makes up to 21 checks. Sleeps of 5, 5, 5, 5, 10, 10, 20, 20 and 30 ms and then twelve of
		// 50 ms follow failed checks, about 710 ms in all before giving up. An IOException from
		// available() costs 5 ms before the next check, and interrupts are ignored.
		try {
			if (input.available() >= size) {
				return true;
			} else {
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
				}
			}
		} catch (IOException e) {
			try {
				Thread.sleep(5);
			} catch (InterruptedException e1) {

			}
		}
		try {
			if (input.available() >= size) {
				return true;
			} else {
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
				}
			}
		} catch (IOException e) {
			try {
				Thread.sleep(5);
			} catch (InterruptedException e1) {

			}
		}

		try {
			if (input.available() >= size) {
				return true;
			} else {
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
				}
			}
		} catch (IOException e) {
			try {
				Thread.sleep(5);
			} catch (InterruptedException e1) {

			}
		}
		try {
			if (input.available() >= size) {
				return true;
			} else {
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
				}
			}
		} catch (IOException e) {
			try {
				Thread.sleep(5);
			} catch (InterruptedException e1) {

			}
		}
		try {
			if (input.available() >= size) {
				return true;
			} else {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
				}
			}
		} catch (IOException e) {
			try {
				Thread.sleep(5);
			} catch (InterruptedException e1) {

			}
		}
		try {
			if (input.available() >= size) {
				return true;
			} else {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
				}
			}
		} catch (IOException e) {
			try {
				Thread.sleep(5);
			} catch (InterruptedException e1) {

			}
		}
		try {
			if (input.available() >= size) {
				return true;
			} else {
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
				}
			}
		} catch (IOException e) {
			try {
				Thread.sleep(5);
			} catch (InterruptedException e1) {

			}
		}
		try {
			if (input.available() >= size) {
				return true;
			} else {
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
				}
			}
		} catch (IOException e) {
			try {
				Thread.sleep(5);
			} catch (InterruptedException e1) {

			}
		}
		try {
			if (input.available() >= size) {
				return true;
			} else {
				try {
					Thread.sleep(30);
				} catch (InterruptedException e) {
				}
			}
		} catch (IOException e) {
			try {
				Thread.sleep(5);
			} catch (InterruptedException e1) {

			}
		}
		try {
			if (input.available() >= size) {
				return true;
			} else {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
				}
			}
		} catch (IOException e) {
			try {
				Thread.sleep(5);
			} catch (InterruptedException e1) {

			}
		}
		try {
			if (input.available() >= size) {
				return true;
			} else {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
				}
			}
		} catch (IOException e) {
			try {
				Thread.sleep(5);
			} catch (InterruptedException e1) {

			}
		}
		try {
			if (input.available() >= size) {
				return true;
			} else {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
				}
			}
		} catch (IOException e) {
			try {
				Thread.sleep(5);
			} catch (InterruptedException e1) {

			}
		}
		try {
			if (input.available() >= size) {
				return true;
			} else {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
				}
			}
		} catch (IOException e) {
			try {
				Thread.sleep(5);
			} catch (InterruptedException e1) {

			}
		}
		try {
			if (input.available() >= size) {
				return true;
			} else {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
				}
			}
		} catch (IOException e) {
			try {
				Thread.sleep(5);
			} catch (InterruptedException e1) {

			}
		}
		try {
			if (input.available() >= size) {
				return true;
			} else {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
				}
			}
		} catch (IOException e) {
			try {
				Thread.sleep(5);
			} catch (InterruptedException e1) {

			}
		}
		try {
			if (input.available() >= size) {
				return true;
			} else {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
				}
			}
		} catch (IOException e) {
			try {
				Thread.sleep(5);
			} catch (InterruptedException e1) {

			}
		}
		try {
			if (input.available() >= size) {
				return true;
			} else {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
				}
			}
		} catch (IOException e) {
			try {
				Thread.sleep(5);
			} catch (InterruptedException e1) {

			}
		}
		try {
			if (input.available() >= size) {
				return true;
			} else {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
				}
			}
		} catch (IOException e) {
			try {
				Thread.sleep(5);
			} catch (InterruptedException e1) {

			}
		}
		try {
			if (input.available() >= size) {
				return true;
			} else {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
				}
			}
		} catch (IOException e) {
			try {
				Thread.sleep(5);
			} catch (InterruptedException e1) {

			}
		}
		try {
			if (input.available() >= size) {
				return true;
			} else {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
				}
			}
		} catch (IOException e) {
			try {
				Thread.sleep(5);
			} catch (InterruptedException e1) {

			}
		}
		try {
			if (input.available() >= size) {
				return true;
			} else {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
				}
			}
		} catch (IOException e) {
			try {
				Thread.sleep(5);
			} catch (InterruptedException e1) {

			}
		}
		// Reached only after the final 50 ms sleep, with no check after it.
		return false;
	}
}
