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
    public Socket clientSocket;
    public InputStream inputStream;
    public OutputStream outputStream;
    public static SessionCoreRealTime[] sessionCores;
    protected ServerCoreBase server;
    private byte retryCount;
    public static ChannelState[] sessionSlots;
    public static SessionManager sessionManager;
    public long lastActivity;
    public static ThreadPool threadPool;
    public static long startTime;
    public static long expiryTime;
    public static short maxSessionCount;
    
    static {
        sessionSlots = null;
    }
    
    public Handshake(final ServerCoreBase server) {
        this.server = server;
    }
    
    public abstract void release();
    
    public abstract void attachSocket(final Socket p0);
    
    public abstract int sendMessage(final MessageSending p0);
    
    // Resends the buffered messages the client missed, pausing after every 4096 bytes
    public final void reconnectSession(final byte b, final RealTimeSession realTimeSession) {
        System.out.println(this.clientSocket.getRemoteSocketAddress() + " thực hiện reconnect đến server " + this.server.serverName + "(" + this.server.port + ") tại session " + realTimeSession.getSessionLabel());
        if (b != realTimeSession.sendIndex) {
            int n = 0;
            short n2 = (short)(b & 0xFF);
            if ((b & 0xFF) < (realTimeSession.sendIndex & 0xFF)) {
                while (n2 < (realTimeSession.sendIndex & 0xFF)) {
                    if ((n += this.sendMessage(realTimeSession.sendHistory[n2])) > 4096) {
                        try {
                            Thread.sleep(500L);
                            n = 0;
                        }
                        catch (InterruptedException ignored) {}
                    }
                    ++n2;
                }
            }
            else {
                while (n2 < 256) {
                    if ((n += this.sendMessage(realTimeSession.sendHistory[n2])) > 4096) {
                        try {
                            Thread.sleep(500L);
                            n = 0;
                        }
                        catch (InterruptedException ignored2) {}
                    }
                    ++n2;
                }
                for (short n3 = 0; n3 < (realTimeSession.sendIndex & 0xFF); ++n3) {
                    if ((n += this.sendMessage(realTimeSession.sendHistory[n3])) > 4096) {
                        try {
                            Thread.sleep(500L);
                            n = 0;
                        }
                        catch (InterruptedException ignored3) {}
                    }
                }
            }
        }
    }
    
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
            } catch (InterruptedException ignored2) {}
        }
        try
        {
            if (this.inputStream.available() >= n) {
                return true;
            }
            try {
                Thread.sleep(5L);
            } catch (InterruptedException ignored3) {}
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
