/*
 * Base for per-connection handshake tasks that read a client's opening bytes and then hand the
 * socket over to a session. Subclasses supply attachSocket, release, sendMessage and the run body.
 * The shared helpers poll for buffered input and replay a session's send history through the
 * subclass's sendMessage after a reconnect. Static fields hold state common to every handshake:
 * the session table indexed by session id, the ChannelState slots, the session manager, and the
 * start and expiry times that subclasses check before reading a handshake.
 */
package evtelio.trash;

import evtelio.core.MessageSending;
import evtelio.core.ThreadPool;
import evtelio.core.realtime.SessionCoreRealTime;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public abstract class Handshake implements Runnable
{
    /**
     * Set by attachSocket; after a successful hand-off, subclasses drop these references so that
     * the session owns the socket and streams.
     */
    public Socket clientSocket;
    public InputStream inputStream;
    public OutputStream outputStream;
    /**
     * Indexed by session id; subclasses look up the session a client asks to resume here.
     */
    public static SessionCoreRealTime[] sessionCores;
    protected ServerCoreBase server;
    private byte retryCount;
    public static ChannelState[] sessionSlots;
    public static SessionManager sessionManager;
    /**
     * Reset to 0 whenever a subclass releases or hands off its connection.
     */
    public long lastActivity;
    public static ThreadPool threadPool;
    public static long startTime;
    public static long expiryTime;
    public static short maxSessionCount;
    
    public Handshake(final ServerCoreBase server) {
        this.server = server;
    }
    
    public abstract void release();
    
    public abstract void attachSocket(final Socket clientSocket);
    
    public abstract int sendMessage(final MessageSending messageSending);
    
    // Resends the buffered messages the client missed, pausing after every 4096 bytes
    public final void reconnectSession(final byte receivedIndex, final RealTimeSession realTimeSession) {
        System.out.println(this.clientSocket.getRemoteSocketAddress() + " thực hiện reconnect đến server " + this.server.serverName + "(" + this.server.port + ") tại session " + realTimeSession.getSessionLabel());
        // Equal indexes mean nothing is resent. The history is a 256-slot ring, and both indexes
        // are read as unsigned bytes.
        if (receivedIndex != realTimeSession.sendIndex) {
            int bytesSent = 0;
            short index = (short)(receivedIndex & 0xFF);
            // Example: with received 10 and send 14, slots 10 to 13 are resent. Otherwise the
            // range wraps: with received 250 and send 3, slots 250 to 255 go first, then 0 to 2.
            if ((receivedIndex & 0xFF) < (realTimeSession.sendIndex & 0xFF)) {
                while (index < (realTimeSession.sendIndex & 0xFF)) {
                    // The running total is reset only after a sleep completes. If the sleep is
                    // interrupted the total stays above 4096, so the next send tries to pause
                    // again.
                    if ((bytesSent += this.sendMessage(realTimeSession.sendHistory[index])) > 4096) {
                        try {
                            Thread.sleep(500L);
                            bytesSent = 0;
                        }
                        catch (InterruptedException ignored) {}
                    }
                    ++index;
                }
            }
            else {
                while (index < 256) {
                    if ((bytesSent += this.sendMessage(realTimeSession.sendHistory[index])) > 4096) {
                        try {
                            Thread.sleep(500L);
                            bytesSent = 0;
                        }
                        catch (InterruptedException ignored) {}
                    }
                    ++index;
                }
                for (short i = 0; i < (realTimeSession.sendIndex & 0xFF); ++i) {
                    if ((bytesSent += this.sendMessage(realTimeSession.sendHistory[i])) > 4096) {
                        try {
                            Thread.sleep(500L);
                            bytesSent = 0;
                        }
                        catch (InterruptedException ignored) {}
                    }
                }
            }
        }
    }
    
    /**
     * Returns true as soon as available() reports at least n buffered bytes, and treats an
     * IOException from available() as not ready. It checks four times with 5 ms pauses, then up to
     * 126 more times with 25 ms pauses, so it gives up after roughly 3.2 seconds. available() is
     * only an estimate, so true does not promise that a later read fills n bytes.
     */
    protected final boolean waitForBytes(final int n) {
        try {
            if (this.inputStream.available() >= n) {
                return true;
            }
            try {
                Thread.sleep(5L);
            } catch (InterruptedException ignored) {}
        } catch (IOException e) {
            try {
                Thread.sleep(5L);
            } catch (InterruptedException ignored) {}
        }
        try
        {
            if (this.inputStream.available() >= n) {
                return true;
            }
            try {
                Thread.sleep(5L);
            } catch (InterruptedException ignored) {}
        }
        catch (IOException e) {
            try {
                Thread.sleep(5L);
            } catch (InterruptedException ignored) {}
        }
        try {
            if (this.inputStream.available() >= n) {
                return true;
            }
            try {
                Thread.sleep(5L);
            } catch (InterruptedException ignored) {}
        } catch (IOException e) {
            try {
                Thread.sleep(5L);
            } catch (InterruptedException ignored) {}
        }
        try {
            if (this.inputStream.available() >= n) {
                return true;
            }
            try {
                Thread.sleep(5L);
            } catch (InterruptedException ignored) {}
        } catch (IOException e) {
            try {
                Thread.sleep(5L);
            } catch (InterruptedException ignored) {}
        }
        // The post-increment test passes for 0 through 125, so the body runs 126 times.
        for (this.retryCount = 0; this.retryCount++ < 126; ) {
            try {
                if (this.inputStream.available() >= n) {
                    return true;
                }
                try {
                    Thread.sleep(25L);
                } catch (InterruptedException ignored) {}
            } catch (IOException ignored) {
                try {
                    Thread.sleep(25L);
                } catch (InterruptedException ignored2) {}
            }
        }
        return false;
    }
}
