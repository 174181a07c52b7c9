package evtelio.trash;

import evtelio.core.realtime.StateCoreRealTime;

import java.io.IOException;
import java.net.Socket;

/** Session that delegates packet framing to its ChannelState. */
public final class ChannelRealTimeSession extends RealTimeSession {
  public ChannelState channel;
  private static byte[] heartbeatReply = new byte[] {(byte) 0x82, (byte) 0x02, (byte) 0x80, 0};
  public String sessionName;

  public ChannelRealTimeSession(String type, Socket socket, StateCoreRealTime state) {
    super(socket, state);
    this.sessionName = type;
  }

  @Override
  public final boolean hasPendingData() {
    try {
      if (inputStream.available() > 1) {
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
      if (this.channel.process()) {
        if (this.channel.status != 2) {
          this.keepAlive = true;
          return;
        }

        // heartbeat
        if (this.channel.receivedMessage.CMD == -32768) {
          this.deadline = currentTimeMillis + 120000L;
          this.outputStream.write(heartbeatReply);
          this.keepAlive = true;
          return;
        }

        {
          try {
            if (processMessage(this.channel.receivedMessage)) {
              this.keepAlive = true;
              return;
            }
            closeRealTime();
            return;
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      }
    } catch (IOException e) {
    }
    closeSession();
  }

  @Override
  public final void closeRealTime() {
    if (!isOnline()) {
      return;
    }
    releaseSession();
    closeSession();

    this.channel.inputStream = null;
    this.channel.outputStream = null;
    this.channel = null;
  }

  @Override
  public final void selectChannel(short id) {
    super.selectChannel(id);
    this.channel = channels[id];
    this.channel.inputStream = inputStream;
    this.channel.outputStream = outputStream;
  }

  @Override
  public final void sendMessage(short CMD, byte[] data, short length) {
    this.channel.sendMessage(CMD, data, length);
  }
}
