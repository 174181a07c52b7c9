/*
 * Upgrades an incoming HTTP request to a WebSocket, then runs a session exchange over binary
 * frames that creates a ChannelRealTimeSession or reattaches the socket to an existing one.
 * attachSocket wires the socket's streams into a private ChannelState that reads and sends frames.
 * run polls until the client sends something and then calls readHandshake once. After the 101
 * response, the first frame carries a session id: -1 asks for a new session and is answered with
 * its id and a random name, while any other id must be followed by that session's name before
 * missed messages are replayed.
 */
package evtelio.trash;

import evtelio.core.MessageSending;
import evtelio.core.OneHitProcessing;
import evtelio.core.realtime.SessionCoreRealTime;
import evtelio.core.realtime.WebSocketServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class WebSocketHandshake extends Handshake
{
    private int bytesAvailable;
    private Matcher keyMatcher;
    private String requestText;
    private String handshakeResponse;
    private short sessionId;
    private byte[] readBuffer;
    private MessageSending responseMessage;
    private ChannelRealTimeSession webSocketSession;
    private Pattern requestPattern;
    private ChannelState sessionSlot;
    private Pattern keyHeaderPattern;
    private SessionCoreRealTime existingSession;
    /**
     * Supplies the 16 random bytes behind each new session's name, which a client must present to
     * reconnect.
     */
    private static final SecureRandom sessionNameRandom = new SecureRandom();
    
    public WebSocketHandshake(final WebSocketServer webSocketServer) {
        super(webSocketServer);
        this.sessionSlot = new ChannelState();
        // The raw HTTP request is read into the slot's own read buffer.
        this.readBuffer = this.sessionSlot.readBuffer;
        // Without MULTILINE, find() matches only when GET opens the request text.
        this.requestPattern = Pattern.compile("^GET");
        // Without DOTALL, '.' stops at a line terminator, so group 1 holds the key without the
        // trailing CR.
        this.keyHeaderPattern = Pattern.compile("Sec-WebSocket-Key: (.*)");
        this.responseMessage = new MessageSending((short) -10);
    }
    
    @Override
    public final void attachSocket(final Socket clientSocket) {
        this.clientSocket = clientSocket;
        try {
            this.clientSocket.setKeepAlive(true);
            this.inputStream = clientSocket.getInputStream();
            this.outputStream = clientSocket.getOutputStream();
        }
        catch (IOException ignored) {}
        this.sessionSlot.input = this.inputStream;
        this.sessionSlot.output = this.outputStream;
        // Replaced on every attach, so each connection builds its reply in a new command -10
        // message.
        this.responseMessage = new MessageSending((short) -10);
    }
    
    @Override
    public final void release() {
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
        // The slot's copies of the streams are cleared as well, since frames are read and sent
        // through it.
        this.sessionSlot.input = null;
        this.sessionSlot.output = null;
        super.lastActivity = 0L;
    }
    
    @Override
    public final void run() {
        try {
        	
        	// Counts from -100 up to 126, giving up to 226 checks 10 ms apart, about 2.3 seconds,
        	// before the connection is released.
        	byte tries = -100;
            while(tries < 126) {
            	
            	if(inputStream.available() == 0) {
                    Thread.sleep(10);
                    ++tries;
                    continue;
                }
                
                // Only one attempt is made once data arrives; a false result closes the
                // connection.
                if (!this.readHandshake()) {
                    release();
                    return;
                }
                
                // On success the session owns the socket and streams, so only the references are
                // dropped.
                clientSocket = null;
                inputStream = null;
                outputStream = null;
                sessionSlot.input = null;
                sessionSlot.output = null;
                lastActivity = 0L;
                return;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        this.release();
    }
    
    private boolean readHandshake() throws Exception {
        if (startTime <= expiryTime) {
            // The pause gives the rest of the request time to arrive, since only what available()
            // reports is read.
            Thread.sleep(100L);
            bytesAvailable = inputStream.available();
            // A request over 2048 bytes is rejected without being read.
            if (bytesAvailable <= 2048) {
            	inputStream.read(readBuffer, 0, bytesAvailable);
            	requestText = new String(readBuffer, 0, bytesAvailable, "UTF-8");
            	
            	if (!(requestPattern.matcher(requestText)).find()) {
            		return false;
            	}
                
                keyMatcher = keyHeaderPattern.matcher(requestText);
                if (keyMatcher.find()) {
                    requestText = keyMatcher.group(1);
                    
                    // The accept value is the Base64 of the SHA-1 of the client key joined with
                    // the fixed GUID from the WebSocket standard.
                    this.handshakeResponse = (
                    		new StringBuilder())
                    		.append("HTTP/1.1 101 Switching Protocols\r\n" +
                    				"Connection: Upgrade\r\n" +
                    				"Upgrade: websocket\r\n" +
                    				"Sec-WebSocket-Accept:")
                    		.append(
                    				Base64.getEncoder()
                    				.encodeToString(
                    						MessageDigest.getInstance("SHA-1")
                    						.digest((requestText + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes("UTF-8"))))
                    		.append("\r\n\r\n")
                    		.toString();
                    
                    outputStream.write(this.handshakeResponse.getBytes("UTF-8"));
                    lastActivity = OneHitProcessing.currentTimeMillis + 2589L;
                    // The first frame must be binary (opcode 2); any other frame ends the
                    // handshake.
                    if (waitForBytes(2) && sessionSlot.readFrame() && sessionSlot.opcode == 2) {
                        sessionId = sessionSlot.receiver.readShort();
                        // A new session gets a random 16-byte name, 24 characters in Base64, which
                        // becomes the token for later reconnects.
                        if (sessionId == -1) {
                            final byte[] nameBytes = new byte[16];
                            sessionNameRandom.nextBytes(nameBytes);
                            requestText = Base64.getEncoder().encodeToString(nameBytes);
                            webSocketSession = new ChannelRealTimeSession(requestText, clientSocket, server.onBeginState());
                            
                            if(sessionManager.addSession(webSocketSession)) {
                            	// The reply is the HOPLE status, the two-byte session id, then the
                            	// name.
                            	responseMessage.writeByte(ServerCoreBase.HOPLE);
                            	responseMessage.writeShort(webSocketSession.sessionID);
                            	responseMessage.writeString(requestText);
                            	sessionSlot.send(responseMessage);
                            	return true;
                            }
                        	responseMessage.writeByte(ServerCoreBase.SERVER_FULL);
                        	sessionSlot.send(responseMessage);
                            return false;
                        }
                        else if (sessionId >= 0 && sessionId < sessionManager.size)
                        {
                            existingSession = sessionCores[sessionId];
                            if(existingSession instanceof ChannelRealTimeSession) {
                            	webSocketSession = (ChannelRealTimeSession)existingSession;
                            	// The name must follow the id in the same frame.
                            	if(webSocketSession.sessionName.equals(sessionSlot.receiver.readString())) {

                            		// The old connection is closed and its timeout is pushed 120
                            		// seconds ahead before the CHANGE reply and the replay.
                            		webSocketSession.closeConnection();
                            		webSocketSession.timeoutTime = OneHitProcessing.currentTimeMillis + 120000L;
                            		
                            		responseMessage.writeByte(ServerCoreBase.CHANGE);
                            		responseMessage.writeByte(webSocketSession.messageCount);
                                    sessionSlot.send(responseMessage);
                                    
                                    // The byte after the name is the last index the client
                                    // received; the replay goes out through sendMessage on this
                                    // slot.
                                    this.reconnectSession(sessionSlot.receiver.readByte(), webSocketSession);
                                    
                                    server.connect_countReconnect += 1L;
                            	}
                            	else{
                            		responseMessage.writeByte(ServerCoreBase.TOKEN_ERROR);
                            		sessionSlot.send(responseMessage);
                            		return false;
                            	}
                            }
                            else{
                            	responseMessage.writeByte(ServerCoreBase.NOT_EXIST);
                        		sessionSlot.send(responseMessage);
                        		return false;
                            }
                            
                            // The session and its channel both take the new streams.
                            webSocketSession.socket = clientSocket;
                            webSocketSession.input = inputStream;
                            webSocketSession.output = outputStream;
                            webSocketSession.channel.input = inputStream;
                            webSocketSession.channel.output = outputStream;
                            webSocketSession.validated = true;
                            webSocketSession.currentState.onReconnect();
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }
    
    @Override
    public final int sendMessage(final MessageSending messageSending) {
        // Returns the payload length plus 6 rather than a measured count; reconnectSession adds
        // this figure to its 4096-byte throttle.
        this.sessionSlot.send(messageSending);
        return messageSending.length + 6;
    }
}
