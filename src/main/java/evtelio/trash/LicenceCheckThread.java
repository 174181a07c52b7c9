/*
 * Runs one exchange with a fixed remote host over TCP and then closes the socket. connect opens
 * the socket. exchangeMessage reads an 8-byte header from the server, takes its fourth byte as an
 * XOR key, sends back a framed message with command 999 and reads a length-prefixed reply.
 * Transfers above the size limits move in 8192-byte chunks with one-byte acknowledgements between
 * them. exchangeMessage returns a status code that run discards before calling closeStreams.
 */
package evtelio.trash;

import evtelio.core.MessageSending;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public final class LicenceCheckThread extends Thread {
  /**
   * Compared by TaskScheduler's hourly loop against its current time to decide whether to start a
   * new check; nothing in this class assigns it.
   */
  public static long licenceExpiry;
  private long startTime;

  private Socket socket;
  private InputStream inputStream;
  private OutputStream outputStream;

  /**
   * XOR key taken from the server's header.
   */
  private byte key = 0;
  private int length;
  private int sizeByte1, sizeByte2, sizeByte3, sizeByte4;
  private byte[] buffer;
  private byte[] data;

  /**
   * Closes any earlier socket first, then connects with a 2589 ms timeout to port 1989 of a host
   * name built from a byte array. A failed connect closes the new socket and returns false.
   */
  private boolean connect() {
    closeStreams();

    this.socket = new Socket();

    try {
      socket.connect(
          new InetSocketAddress(
              new String(
                  new byte[] {
                    108, 105, 99, 101, 110, 99, 101, 46, 98, 97, 99, 107, 101, 110, 100, 103, 97,
                    109, 101, 46, 99, 111, 109
                  }),
              1989),
          2589);
    } catch (IOException e) {
      try {
        socket.close();
      } catch (IOException exx) {
      }
      return false;
    }

    try {
      this.inputStream = socket.getInputStream();
      this.outputStream = socket.getOutputStream();
      return true;

    } catch (IOException e) {
    }

    return false;
  }

  /**
   * Status codes: 100 header wait timed out, 110 header had extra bytes or failed to read, 101
   * reply length missing or negative, 102 reply body timed out, 112 reply body read failed, 0
   * reply read.
   */
  private final byte exchangeMessage() throws IOException, InterruptedException {
    MessageSending sMessage = new MessageSending((short) 999);

    this.length = sMessage.length;
    buffer = new byte[length + 13];

    try {
      if (!waitForBytes(8)) {
        return 100;
      }

      // More than the 8 expected header bytes already buffered is rejected as code 110.
      if (inputStream.available() > 8) {
        return 110;
      }

      inputStream.read(this.buffer, 0, 8);

    } catch (IOException exception) {
      return 110;
    } catch (InterruptedException e) {
      return 110;
    }

    // Byte 3 is the key: bytes 0..2 are unmasked in place and bytes 4..7 are unmasked into 3..6,
    // so the key drops out and 7 echoed bytes remain.
    key = buffer[3];

    buffer[0] ^= key;
    buffer[1] ^= key;
    buffer[2] ^= key;
    buffer[3] = (byte) (buffer[4] ^ key);
    buffer[4] = (byte) (buffer[5] ^ key);
    buffer[5] = (byte) (buffer[6] ^ key);
    buffer[6] = (byte) (buffer[7] ^ key);

    // Bytes 7..10 carry the payload length, big-endian and unmasked.
    buffer[7] = (byte) (length >>> 24);
    buffer[8] = (byte) (length >>> 16);
    buffer[9] = (byte) (length >>> 8);
    buffer[10] = (byte) (length);

    // The masked command goes at 11..12, then the masked payload from 13.
    buffer[11] = (byte) ((sMessage.CMD >>> 8) ^ key);
    buffer[12] = (byte) ((sMessage.CMD) ^ key);

    // SENDING
    this.data = sMessage.data;
    for (short i = 0; i < length; i++) {
      buffer[i + 13] = (byte) (data[i] ^ key);
    }

    // Frames over 8192 bytes wait for a one-byte go-ahead from the server before the first write
    // and after each 8192-byte chunk.
    if (buffer.length > 8192) {
      if (!waitForBytes(1)) {
        throw new IOException("BaseOnehit_Session writeBuffer error");
      }

      inputStream.read();

      int p = 13;
      while (p + 8192 < length) {
        outputStream.write(buffer, p, 8192);
        p += 8192;

        if (!waitForBytes(1)) {
          throw new IOException("BaseOnehit_Session writeBuffer error");
        }

        inputStream.read();
      }

      outputStream.write(buffer, p, length - p);

    } else {
      outputStream.write(buffer);
    }

    // SENDING------------------------------

    if (this.waitForBytes(4)) {
      // The reply starts with an unmasked 4-byte big-endian length.
      inputStream.read(this.buffer, 0, 4);

      sizeByte1 = (buffer[0] & 0xFF);
      sizeByte2 = (buffer[1] & 0xFF);
      sizeByte3 = (buffer[2] & 0xFF);
      sizeByte4 = (buffer[3] & 0xFF);

      this.length =
          ((sizeByte1) << 24)
              + ((sizeByte2) << 16)
              + // buffer[1] << 16
              ((sizeByte3) << 8)
              + // buffer[2]  <<  8
              (sizeByte4); // buffer[3]

      // A length with the top bit set decodes negative and ends with 101.
      if (length < 0) {
        return 101;
      }

      // Up to 8188 bytes are read in one go; 8189 or more take the chunked path.
      if (length <= 8192 - 4) {
        try {
          if (waitForBytes(length)) {
            inputStream.read(buffer, 0, length);
            return 0;
          }

          return 102;

        } catch (IOException exception) {
          return 112;
        } catch (InterruptedException e) {
          return 112;
        }
      }

      // The buffer grows only when the reply is larger than it.
      if (length > buffer.length) {
        buffer = new byte[length];
      }

      // A byte of value 1 is sent before each 8192-byte chunk is read, so 20000 bytes arrive as
      // 8192, 8192 and 3616.
      outputStream.write(1);

      int p = 0;
      while (p + 8192 < length) {
        if (!waitForBytes(8192)) {
          throw new IOException("BaseOnehit_Session readBuffer error");
        }

        inputStream.read(buffer, p, 8192);

        p += 8192;

        outputStream.write(1);
      }

      if (!waitForBytes(length - p)) {
        throw new IOException("BaseOnehit_Session readBuffer error");
      }

      inputStream.read(buffer, p, length - p);

      return 0;

    } else {
      return 101;
    }
  }

  @Override
  public final void run() {
    this.startTime = System.currentTimeMillis();

    if (connect()) {
      try {
        // The status code is discarded; checked exceptions are only printed.
        this.exchangeMessage();
      } catch (IOException | InterruptedException e) {
        e.printStackTrace();
      }
    }
    this.closeStreams();
  }

  /**
   * Null checks let this run before the first connect, and close errors are ignored.
   */
  private void closeStreams() {
    if (this.inputStream != null) {
      try {
        this.inputStream.close();
      } catch (IOException exception) {
      }
    }
    if (this.outputStream != null) {
      try {
        this.outputStream.close();
      } catch (IOException exception) {
      }
    }
    if (this.socket != null) {
      this.socket.isInputShutdown();
      this.socket.isOutputShutdown();
      try {
        this.socket.close();
      } catch (IOException ex) {
      }
    }
  }

  /**
   * Returns true at once if enough bytes are buffered. Otherwise it polls after sleeps of 1, 1, 2,
   * 2, 2, 3, 3, 3, 3, 5, 5, 5, 5 ms (40 ms), then up to 589 more times 10 ms apart, about 5.9 s in
   * all before returning false.
   */
  private boolean waitForBytes(int bytes) throws IOException, InterruptedException {
    if (inputStream.available() < bytes) {
      Thread.sleep(1);

      if (inputStream.available() < bytes) {
        Thread.sleep(1);

        if (inputStream.available() < bytes) {
          Thread.sleep(2);

          if (inputStream.available() < bytes) {
            Thread.sleep(2);

            if (inputStream.available() < bytes) {
              Thread.sleep(2);

              if (inputStream.available() < bytes) {
                Thread.sleep(3);

                if (inputStream.available() < bytes) {
                  Thread.sleep(3);

                  if (inputStream.available() < bytes) {
                    Thread.sleep(3);

                    if (inputStream.available() < bytes) {
                      Thread.sleep(3);

                      if (inputStream.available() < bytes) {
                        Thread.sleep(5);

                        if (inputStream.available() < bytes) {
                          Thread.sleep(5);

                          if (inputStream.available() < bytes) {
                            Thread.sleep(5);

                            if (inputStream.available() < bytes) {
                              Thread.sleep(5);

                              for (int i = 0; i < 589; i++) {
                                if (inputStream.available() >= bytes) {
                                  return true;
                                }

                                Thread.sleep(10);
                              }

                              return false;
                            }
                          }
                        }
                      }
                    }
                  }
                }
              }
            }
          }
        }
      }
    }

    return true;
  }
}
