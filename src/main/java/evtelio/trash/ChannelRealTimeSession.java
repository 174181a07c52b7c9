/*
 * Runs a real-time session whose framing and masking live in a pooled ChannelState. attachSession
 * gives that slot's ChannelState this socket's streams, run reads and dispatches one frame per
 * call, and sendMessage delegates writing to the same ChannelState. closeRealTime detaches the
 * streams so the pooled state no longer holds the socket.
 */
package evtelio.trash;

import evtelio.core.realtime.StateCoreRealTime;

import java.io.IOException;
import java.net.Socket;

/** Session that delegates packet framing to its ChannelState. */
public final class ChannelRealTimeSession extends RealTimeSession {
  public ChannelState channel;
  /**
   * Fixed 4-byte heartbeat reply, written unchanged.
   */
  private static byte[] heartbeatReply = new byte[] {(byte) 0x82, 0x02, (byte) 0x80, 0};
  public String sessionName;

  public ChannelRealTimeSession(String type, Socket socket, StateCoreRealTime state) {
    super(socket, state);
    this.sessionName = type;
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

  @Override
  public final void run() {
    try {
      if (this.channel.readFrame()) {
        // A frame whose opcode is not 2 is treated as text and passed to onReciveTypeString.
        if (this.channel.opcode != 2) {
          currentState.onReciveTypeString(this.channel.text);
          this.validated = true;
          return;
        }

        // heartbeat
        if (this.channel.receiver.CMD == -32768) {
          // A binary frame with CMD -32768 (0x8000) is a heartbeat: the timeout moves 120000 ms
          // ahead and processMessage is skipped.
          this.timeoutTime = currentTimeMillis + 120000L;
          this.output.write(heartbeatReply);
          this.validated = true;
          return;
        }

        {
          try {
            if (processMessage(this.channel.receiver)) {
              this.validated = true;
              return;
            }
            // A false result ends the session through closeRealTime; an exception is printed and
            // falls through to closeConnection instead.
            closeRealTime();
            return;
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      }
    } catch (IOException e) {
    }
    // Reached when no frame was read, on an I/O error, or after a handler exception.
    closeConnection();
  }

  @Override
  public final void closeRealTime() {
    if (!isOnline()) {
      return;
    }
    releaseSession();
    closeConnection();

    this.channel.input = null;
    this.channel.output = null;
    this.channel = null;
  }

  @Override
  public final void attachSession(short id) {
    super.attachSession(id);
    this.channel = frameReaders[id];
    this.channel.input = input;
    this.channel.output = output;
  }

  @Override
  public final void sendMessage(short CMD, byte[] data, int length) {
    this.channel.writeFrame(CMD, data, length);
  }
}
