/*
 * Runs one framed real-time session over a socket: each packet starts with a 2-byte big-endian
 * length, followed by a 2-byte command and a payload, both XOR-masked with xorKey. attachSession
 * has to run before run or sendMessage, because it binds the per-slot read and write buffers and
 * the reusable MessageReceiving. Each run call reads one packet and answers heartbeats itself.
 * Other packets go to processMessage, and the session is marked validated on success. On failure,
 * closeRealTime sends closeMessage and closes the connection.
 */
package evtelio.trash;

import evtelio.core.MessageReceiving;
import evtelio.core.realtime.StateCoreRealTime;

import java.io.IOException;
import java.net.Socket;

/** Session using 2-byte length-prefixed, XOR-masked packets. */
public final class BufferedRealTimeSession extends RealTimeSession {
  /**
   * Written unmasked by closeRealTime just before the connection is closed.
   */
  public static byte[] closeMessage;

  /**
   * Written unmasked in answer to a heartbeat packet.
   */
  public static byte[] heartbeatReply;

  /**
   * Mask applied to every command and payload byte in both directions; the 2-byte length headers
   * are never masked.
   */
  public byte xorKey;
  /**
   * Belongs to the pool slot, not the session: it holds the raw packet and, after decoding, the
   * unmasked payload starting at index 0.
   */
  private byte[] readBuffer;
  private byte[] writeBuffer;
  /**
   * Held as a short, so a header above 32767 reads as negative and fails the range check below.
   */
  private short packetLength;

  /**
   * Reused for every packet; its fields are overwritten on each read.
   */
  private MessageReceiving receivingMessage;

  public BufferedRealTimeSession(Socket socket, StateCoreRealTime state) {
    super(socket, state);
  }

  @Override
  public final boolean hasPendingData() {
    try {
      if (input.available() > 1) {
        return true;
      } else {
        return false;
      }
    } catch (IOException e) {
      return false;
    }
  }

  private boolean readMessage() throws IOException {
    this.input.read(readBuffer, 0, 2); // read 2-byte Packet-Length
    // check Heartbeat
    if (readBuffer[0] == 0 && readBuffer[1] == 1) {
      this.timeoutTime = currentTimeMillis + 120000L;
      this.output.write(heartbeatReply);
      return true;
    }

    // Big-endian decode: bytes 0x01 0x04 give 260, while 0x80 0x00 give -32768 after the cast to
    // short.
    packetLength = (short) (((readBuffer[0] & 0xff) << 8) + (readBuffer[1] & 0xff));
    FORSIZE:
    {
      // Only lengths 1 to 8192 pass; 0 and wrapped negatives make readMessage return false, so run
      // ends the session.
      if (packetLength > 0) {
        if (8192 >= packetLength) break FORSIZE;
      }
      // check packetLength
      return false;
    }

    // Waits until the whole body is buffered, giving up after about 760 ms of sleeps; a timeout
    // returns false.
    if (waitForBytes(packetLength)) {  // read actual Data
      this.input.read(readBuffer, 0, packetLength);
      receivingMessage.isMessageCorrect = true;
      receivingMessage.offset = 0;

      // The first two body bytes unmask to the command, e.g. masked 0x12 0x35 with key 0x10 give
      // CMD 0x0225.
      receivingMessage.CMD =
          (short)
              ((((readBuffer[0] ^ xorKey) & 0xff) << 8) + ((readBuffer[1] ^ xorKey) & 0xff));

      // The payload length excludes the command, so a 5-byte body leaves 3 payload bytes.
      packetLength -= 2;
      receivingMessage.length = packetLength;

      // Unmasks the payload while shifting it two places left so it starts at index 0; copying
      // forward in place works because each source index lies ahead of its target.
      for (short i = 0; i < packetLength; i++) {
        readBuffer[i] = (byte) (readBuffer[i + 2] ^ xorKey);
      }

      // Handler exceptions are printed and count as a failed packet instead of reaching run.
      try {
        return processMessage(receivingMessage);
      } catch (Exception e) {
        e.printStackTrace();
        return false;
      }
    }

    return false;
  }

  @Override
  public final void run() {
    try {
      if (readMessage()) {
        this.validated = true;
        return;
      }
      // A rejected, timed-out or unprocessed packet ends the session with closeMessage.
      this.closeRealTime();
    } catch (Exception e) {
      // An I/O exception while reading skips the close message and drops the connection directly.
      this.closeConnection();
    }
  }

  @Override
  public final void closeRealTime() {
    // Returns early when isOnline reports false, so a second call does nothing.
    if (!isOnline()) {
      return;
    }
    // The session is released before the close message is written, and a failed write is ignored
    // so the connection still closes.
    releaseSession();
    try {
      this.output.write(closeMessage);
    } catch (IOException e) {
    }
    this.closeConnection();
  }

  @Override
  public final void attachSession(short id) {
    super.attachSession(id);
    // Both buffers come from frameReaders[id], so they are shared with whatever else uses that
    // slot.
    readBuffer = frameReaders[id].readBuffer;
    writeBuffer = frameReaders[id].writeBuffer;

    // Built once per attach over the slot's readBuffer.
    this.receivingMessage = new MessageReceiving(id, readBuffer, id);
  }

  @Override
  public final void sendMessage(short CMD, byte[] data, int length) {
    // Builds the frame in writeBuffer: masked CMD at 2..3, masked payload from 4, then the
    // unmasked length header at 0..1; writeBuffer must hold length + 4 bytes.
    writeBuffer[2] = (byte) ((CMD >>> 8) ^ xorKey);
    writeBuffer[3] = (byte) (CMD ^ xorKey);
    for (short i = 0; i < length; i++) {
      writeBuffer[i + 4] = (byte) (data[i] ^ xorKey);
    }
    // The header counts CMD plus payload, so 3 data bytes give a header of 5 and a 7-byte write.
    length += 2;

    writeBuffer[0] = (byte) (length >>> 8);
    writeBuffer[1] = (byte) length;

    try {
      // Write failures are ignored.
      output.write(writeBuffer, 0, length + 2);
    } catch (IOException e) {
    }
  }

  /**
   * Polls input.available() up to 22 times, sleeping 5, 5, 5, 5, 10, 10, 20, 20, 30 ms and then 50
   * ms thirteen times (760 ms in all), and returns true as soon as enough bytes are buffered. An
   * IOException from available() only costs a 5 ms sleep before the next poll, and interrupts are
   * swallowed.
   */
  private boolean waitForBytes(int bytes) {
    try {
      if (this.input.available() >= bytes) {
        return true;
      }

      try {
        Thread.sleep(5);
      } catch (InterruptedException exception) {
      }

    } catch (IOException exception) {
      try {
        Thread.sleep(5);
      } catch (InterruptedException e) {
      }
    }

    try {
      if (this.input.available() >= bytes) {
        return true;
      }

      try {
        Thread.sleep(5);
      } catch (InterruptedException exception) {
      }

    } catch (IOException exception) {
      try {
        Thread.sleep(5);
      } catch (InterruptedException e) {
      }
    }

    try {
      if (this.input.available() >= bytes) {
        return true;
      }

      try {
        Thread.sleep(5);
      } catch (InterruptedException exception) {
      }

    } catch (IOException exception) {
      try {
        Thread.sleep(5);
      } catch (InterruptedException e) {
      }
    }

    try {
      if (this.input.available() >= bytes) {
        return true;
      }

      try {
        Thread.sleep(5);
      } catch (InterruptedException exception) {
      }

    } catch (IOException exception) {
      try {
        Thread.sleep(5);
      } catch (InterruptedException e) {
      }
    }

    try {
      if (this.input.available() >= bytes) {
        return true;
      }

      try {
        Thread.sleep(10L);
      } catch (InterruptedException exception) {
      }

    } catch (IOException exception) {
      try {
        Thread.sleep(5);
      } catch (InterruptedException e) {
      }
    }

    try {
      if (this.input.available() >= bytes) {
        return true;
      }

      try {
        Thread.sleep(10L);
      } catch (InterruptedException exception) {
      }

    } catch (IOException exception) {
      try {
        Thread.sleep(5);
      } catch (InterruptedException e) {
      }
    }

    try {
      if (this.input.available() >= bytes) {
        return true;
      }

      try {
        Thread.sleep(20L);
      } catch (InterruptedException exception) {
      }

    } catch (IOException exception) {
      try {
        Thread.sleep(5);
      } catch (InterruptedException e) {
      }
    }

    try {
      if (this.input.available() >= bytes) {
        return true;
      }

      try {
        Thread.sleep(20L);
      } catch (InterruptedException exception) {
      }

    } catch (IOException exception) {
      try {
        Thread.sleep(5);
      } catch (InterruptedException e) {
      }
    }

    try {
      if (this.input.available() >= bytes) {
        return true;
      }

      try {
        Thread.sleep(30L);
      } catch (InterruptedException exception) {
      }

    } catch (IOException exception) {
      try {
        Thread.sleep(5);
      } catch (InterruptedException e) {
      }
    }

    try {
      if (this.input.available() >= bytes) {
        return true;
      }

      try {
        Thread.sleep(50L);
      } catch (InterruptedException exception) {
      }

    } catch (IOException exception) {
      try {
        Thread.sleep(5);
      } catch (InterruptedException e) {
      }
    }

    try {
      if (this.input.available() >= bytes) {
        return true;
      }

      try {
        Thread.sleep(50L);
      } catch (InterruptedException exception) {
      }

    } catch (IOException exception) {
      try {
        Thread.sleep(5);
      } catch (InterruptedException e) {
      }
    }

    try {
      if (this.input.available() >= bytes) {
        return true;
      }

      try {
        Thread.sleep(50L);
      } catch (InterruptedException exception) {
      }

    } catch (IOException exception) {
      try {
        Thread.sleep(5);
      } catch (InterruptedException e) {
      }
    }

    try {
      if (this.input.available() >= bytes) {
        return true;
      }

      try {
        Thread.sleep(50L);
      } catch (InterruptedException exception) {
      }

    } catch (IOException exception) {
      try {
        Thread.sleep(5);
      } catch (InterruptedException e) {
      }
    }

    try {
      if (this.input.available() >= bytes) {
        return true;
      }

      try {
        Thread.sleep(50L);
      } catch (InterruptedException exception) {
      }

    } catch (IOException exception) {
      try {
        Thread.sleep(5);
      } catch (InterruptedException e) {
      }
    }

    try {
      if (this.input.available() >= bytes) {
        return true;
      }

      try {
        Thread.sleep(50L);
      } catch (InterruptedException exception) {
      }

    } catch (IOException exception) {
      try {
        Thread.sleep(5);
      } catch (InterruptedException e) {
      }
    }

    try {
      if (this.input.available() >= bytes) {
        return true;
      }

      try {
        Thread.sleep(50L);
      } catch (InterruptedException exception) {
      }

    } catch (IOException exception) {
      try {
        Thread.sleep(5);
      } catch (InterruptedException e) {
      }
    }

    try {
      if (this.input.available() >= bytes) {
        return true;
      }

      try {
        Thread.sleep(50L);
      } catch (InterruptedException exception) {
      }

    } catch (IOException exception) {
      try {
        Thread.sleep(5);
      } catch (InterruptedException e) {
      }
    }

    try {
      if (this.input.available() >= bytes) {
        return true;
      }

      try {
        Thread.sleep(50L);
      } catch (InterruptedException exception) {
      }

    } catch (IOException exception) {
      try {
        Thread.sleep(5);
      } catch (InterruptedException e) {
      }
    }

    try {
      if (this.input.available() >= bytes) {
        return true;
      }

      try {
        Thread.sleep(50L);
      } catch (InterruptedException exception) {
      }

    } catch (IOException exception) {
      try {
        Thread.sleep(5);
      } catch (InterruptedException e) {
      }
    }

    try {
      if (this.input.available() >= bytes) {
        return true;
      }

      try {
        Thread.sleep(50L);
      } catch (InterruptedException exception) {
      }

    } catch (IOException exception) {
      try {
        Thread.sleep(5);
      } catch (InterruptedException e) {
      }
    }

    try {
      if (this.input.available() >= bytes) {
        return true;
      }

      try {
        Thread.sleep(50L);
      } catch (InterruptedException exception) {
      }

    } catch (IOException exception) {
      try {
        Thread.sleep(5);
      } catch (InterruptedException e) {
      }
    }

    // last

    try {
      if (this.input.available() >= bytes) {
        return true;
      }

      try {
        Thread.sleep(50L);
      } catch (InterruptedException exception) {
      }

    } catch (IOException exception) {
      try {
        Thread.sleep(5);
      } catch (InterruptedException e) {
      }
    }

    // Reached after every poll fell short.
    return false;
  }
}
