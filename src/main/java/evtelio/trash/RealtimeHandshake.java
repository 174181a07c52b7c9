/*
 * Performs the opening exchange for a raw-socket realtime connection, then either registers a new
 * BufferedRealTimeSession or reattaches the socket to an existing one. attachSocket sends eight
 * random bytes, the sixth being the nonzero XOR key. run calls readHandshake, which checks that
 * the client echoed the other seven bytes masked with that key and then reads a session id. On
 * success the socket and streams move into the session and this object drops them; on failure or
 * an exception, release closes them. sendMessage writes masked frames and also carries the replay
 * done by reconnectSession.
 */
package evtelio.trash;

import evtelio.core.MessageSending;
import evtelio.core.OneHitProcessing;
import evtelio.core.realtime.Server_RRealtime;
import evtelio.core.realtime.SessionCoreRealTime;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Random;

public final class RealtimeHandshake extends Handshake
{
    /**
     * Eight random bytes sent on attach; index 5 is the key and is left out of the echo check.
     */
    private byte[] handshakeKey;
    /**
     * Serves for reading the handshake, for the short replies, and as the outgoing frame buffer in
     * sendMessage.
     */
    private byte[] recvBuffer;
    private BufferedRealTimeSession clientSession;
    private short sessionId;
    private byte xorKey;
    private SessionCoreRealTime sessionCore;
    public static Random random;
    public static byte[] serverFullResponse;
    public static byte[] sessionNotFoundResponse;
    
    public RealtimeHandshake(final Server_RRealtime server) {
        super(server);
        this.handshakeKey = new byte[8];
        this.recvBuffer = new byte[8192];
    }
    
    /**
     * Must run before run(), since readHandshake relies on the streams and the key set here.
     */
    @Override
    public final void attachSocket(final Socket clientSocket) {
        RealtimeHandshake.random.nextBytes(this.handshakeKey);
        while (this.handshakeKey[5] == 0) {
            this.handshakeKey[5] = (byte)RealtimeHandshake.random.nextInt();
        }
        this.clientSocket = clientSocket;
        try {
            this.inputStream = this.clientSocket.getInputStream();
            this.outputStream = this.clientSocket.getOutputStream();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        try {
            this.outputStream.write(this.handshakeKey, 0, 8);
        }
        catch (IOException ignored) {
        }
    }
    
    @Override
    public final void release() {
        if (this.clientSocket != null) {
            System.out.println("Release kết nối RRealtime : " + this.clientSocket.getRemoteSocketAddress());
        }
        // Streams are closed before the socket. Each close ignores its own IOException, so a
        // failure on one still lets the rest close.
        final InputStream inputStream = this.inputStream;
        final OutputStream outputStream = this.outputStream;
        final Socket clientSocket = this.clientSocket;
        if (inputStream != null) {
            try {
                inputStream.close();
            }
            catch (IOException ignored) {}
        }
        if (outputStream != null) {
            try {
                outputStream.close();
            }
            catch (IOException ignored) {}
        }
        if (clientSocket != null) {
            try {
                clientSocket.shutdownInput();
                clientSocket.shutdownOutput();
                clientSocket.close();
            }
            catch (IOException ignored) {}
        }
        this.inputStream = null;
        this.outputStream = null;
        this.clientSocket = null;
        super.lastActivity = 0L;
    }
    
    @Override
    public final void run() {
        try {
            // True means the session now owns the socket and streams, so only the references are
            // dropped and nothing is closed.
            if (this.readHandshake()) {
                this.clientSocket = null;
                this.inputStream = null;
                this.outputStream = null;
                super.lastActivity = 0L;
                return;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        // Reached on a false result or an exception; the connection is closed.
        this.release();
    }
    
    private boolean readHandshake() throws Exception
    {
        // Nine bytes: the seven echoed key bytes (key indexes 0 to 4, 6 and 7, each XORed with the
        // key) and a big-endian session id.
        if(waitForBytes(9) && startTime <= expiryTime)
        {
        	inputStream.read(this.recvBuffer, 0, 9);
        	
        	xorKey = handshakeKey[5];
        	if(recvBuffer[0] != (handshakeKey[0] ^ xorKey))
        		return false;
        	if(recvBuffer[1] != (handshakeKey[1] ^ xorKey))
        		return false;
        	if(recvBuffer[2] != (handshakeKey[2] ^ xorKey))
        		return false;
        	if(recvBuffer[3] != (handshakeKey[3] ^ xorKey))
        		return false;
        	if(recvBuffer[4] != (handshakeKey[4] ^ xorKey))
        		return false;
        	if(recvBuffer[5] != (handshakeKey[6] ^ xorKey))
        		return false;
        	if(recvBuffer[6] != (handshakeKey[7] ^ xorKey))
        		return false;
        	// Example: bytes FF FF give -1 and ask for a new session, while 00 05 asks to resume
        	// session 5.
        	sessionId = (short)((recvBuffer[7] & 0xFF) << 8 | (recvBuffer[8] & 0xFF));
        	
        	if (sessionId == -1)
        	{
        		//Tạo session mới
        		try
                {
                    // Any byte already waiting beyond the nine-byte request makes a new-session
                    // request fail.
                    if (inputStream.available() > 0) {
                        return false;
                    }
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
                clientSession = new BufferedRealTimeSession(clientSocket, server.onBeginState());
                // addSession assigns sessionID; a false result is answered with
                // serverFullResponse.
                if(sessionManager.addSession(clientSession))
                {
                    clientSession.xorKey = xorKey;
                    // Remember the handshake bytes so a reconnect can be verified
                    final ChannelState slot = sessionSlots[clientSession.sessionID];
                    // The seven masked echo bytes become the token that a reconnecting client must
                    // send again.
                    slot.maskKey[0] = recvBuffer[0];
                    slot.maskKey[1] = recvBuffer[1];
                    slot.maskKey[2] = recvBuffer[2];
                    slot.maskKey[3] = recvBuffer[3];
                    slot.maskKey[4] = recvBuffer[4];
                    slot.maskKey[5] = recvBuffer[5];
                    slot.maskKey[6] = recvBuffer[6];
                    
                    sessionId = clientSession.sessionID;
                    // The reply is the assigned id as two big-endian bytes, unmasked.
                    recvBuffer[0] = (byte)(sessionId >>> 8);
                    recvBuffer[1] = (byte)(sessionId);
                    outputStream.write(this.recvBuffer, 0, 2);
                    return true;
                }
                else
                {
                	try
	                {
	                	outputStream.write(serverFullResponse);
	                }
	                catch (IOException ignored) {}
	                return false;
                }
        	}
        	// Any other negative id, or one at or beyond sessionManager.size, falls through to
        	// return false without a reply.
        	if (sessionId >= 0 && sessionId < sessionManager.size)
        	{
        		if (!this.waitForBytes(8)) {
                    return false;
                }
        		
        		// Bytes 0 to 6 must equal the stored token; byte 7 is the last index the client
        		// received.
        		inputStream.read(this.recvBuffer, 0, 8);
        		sessionCore = sessionCores[sessionId];
        		// Also covers an empty slot, since instanceof is false for null.
        		if(!(sessionCore instanceof BufferedRealTimeSession))
        		{
    				try
	                {
	                	outputStream.write(sessionNotFoundResponse);
	                }
	                catch (IOException ignored) {}
	                return false;
        		}
        		
        		clientSession = (BufferedRealTimeSession)sessionCore;
                
                final ChannelState slot = sessionSlots[sessionId];
                final boolean isSameClient = slot.maskKey[0] == recvBuffer[0]
                        && slot.maskKey[1] == recvBuffer[1]
                        && slot.maskKey[2] == recvBuffer[2]
                        && slot.maskKey[3] == recvBuffer[3]
                        && slot.maskKey[4] == recvBuffer[4]
                        && slot.maskKey[5] == recvBuffer[5]
                        && slot.maskKey[6] == recvBuffer[6];
                
                if (isSameClient) {
                    // The old connection is closed and the session's timeout is pushed 120 seconds
                    // ahead before the replay.
                    clientSession.closeConnection();
                    clientSession.timeoutTime = OneHitProcessing.currentTimeMillis + 120000L;
                    
                    // Only bytes 0 and 1 are overwritten for this reply, so recvBuffer[7] still
                    // holds the client's received index when reconnectSession reads it.
                    this.recvBuffer[0] = 2;
                    this.recvBuffer[1] = clientSession.messageCount;
                    try
                    {
                    	outputStream.write(this.recvBuffer, 0, 2);
                    }
                    catch (IOException e) {
                        return false;
                    }
                    
                    // sendMessage will then mask the replayed messages with the key stored when
                    // the session was created, not this handshake's new key.
                    xorKey = clientSession.xorKey;
                    this.reconnectSession(this.recvBuffer[7], clientSession);
                    
                    server.connect_countReconnect += 1L;
                }
                else {
                    try
                    {
                    	// write(int) sends only the low byte, so the client receives 0xF9.
                    	outputStream.write(-7);
                    }
                    catch (IOException ignored) {}
                    return false;
                }
                // The session takes over the socket and streams here; run then drops its own
                // references without closing them.
                clientSession.socket = clientSocket;
                clientSession.input = inputStream;
                clientSession.output = outputStream;
                clientSession.validated = true;
                clientSession.currentState.onReconnect();
                return true;
        	}
        }
        return false;
    }
    
    @Override
    public final int sendMessage(final MessageSending messageSending) {
        // Frame layout: a two-byte big-endian count of command plus payload, unmasked, then the
        // command and payload XORed with xorKey. Example: a 10-byte payload gives the header 00 0C
        // and 14 bytes written.
        final short cmd = messageSending.CMD;
        final short length = (short)messageSending.length;
        final byte[] data = messageSending.data;
        this.recvBuffer[2] = (byte)(cmd >>> 8 ^ this.xorKey);
        this.recvBuffer[3] = (byte)(cmd ^ this.xorKey);
        for (short i = 0; i < length; ++i) {
            this.recvBuffer[i + 4] = (byte)(data[i] ^ this.xorKey);
        }
        final short packetLength = (short)(length + 2);
        this.recvBuffer[0] = (byte)(packetLength >>> 8);
        this.recvBuffer[1] = (byte)packetLength;
        try {
            this.outputStream.write(this.recvBuffer, 0, length + 4);
        }
        catch (IOException ignored) {}
        // The count is returned even if the write failed, so the throttle in reconnectSession
        // counts it either way.
        return length + 4;
    }
}
