/*
 * Client for a binary request/response protocol over a plain or TLS socket, whose state lives in
 * one Connection. connect opens the socket and resets the buffer and parser. receive repeatedly
 * reads bytes into the buffer, parses one message at a time, and dispatches it by its RS response
 * code to ProtocolConnection callbacks. send encodes a Request and flushes it. connect must
 * succeed before receive or send, and an IOException while reading or writing closes the
 * connection before it is rethrown.
 */
package app.crypto.protocol;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import app.attachment.AttachmentDataImpl;
import app.attachment.AttachmentMeta;
import app.protocol.ProtocolException;
import app.protocol.decode.ByteReader;
import app.protocol.decode.Connection;
import app.protocol.decode.MessageParser;
import app.protocol.decode.ValueCodec;

public class ProtocolClient {

    /**
     * State shared by connect, receive and send; a non-null socket marks the client as connected.
     */
    public Connection connection = new Connection();

    public void connect(String hostname, int port, SocketMode mode) throws IOException {
        Connection connection = this.connection;
        Connection.SecurityMode security = mode.mode;
        // A second connect while the socket is still set throws ALREADY_CONNECTED before anything
        // else is checked.
        if (connection.socket != null) {
            throw new ProtocolException(ProtocolException.Reason.ALREADY_CONNECTED);
        }
        if (hostname == null || security == null) throw new NullPointerException();
        // The port must be in 1..65535, so 0 is rejected as well.
        if (port <= 0 || port > 65535) throw new IllegalArgumentException();

        Socket socket;
        if (security == Connection.SecurityMode.TLS) {
            // The TLS socket is created unconnected so that the same connect timeout below applies
            // in both modes.
            socket = SSLSocketFactory.getDefault().createSocket();
        } else {
            socket = new Socket();
        }
        // The read timeout makes a blocking read in receive throw once that many milliseconds pass
        // with no data.
        socket.connect(new InetSocketAddress(hostname, port), connection.connectTimeout);
        socket.setSoTimeout(connection.readTimeout);
        if (security == Connection.SecurityMode.TLS) {
            SSLSocket sslSocket = (SSLSocket) socket;
            // The platform HTTPS hostname verifier checks the TLS session; a mismatch throws
            // before the connection fields are assigned, so the client does not count as
            // connected.
            if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, sslSocket.getSession())) {
                throw new ProtocolException(ProtocolException.Reason.INVALID_HOSTNAME);
            }
        }
        connection.socket = socket;
        connection.output = new BufferedOutputStream(connection.socket.getOutputStream());
        connection.input = new BufferedInputStream(connection.socket.getInputStream());
        // Reset so that leftover bytes or partial parse state from an earlier connection do not
        // mix with the new stream.
        connection.buffer.reset();
        connection.parser.reset();
    }

    public void receive(ProtocolConnection listener) throws IOException {
        if (listener == null) throw new NullPointerException();

        boolean running = true;
        while (running) {
            // Re-checked on each message; once input is null, receive throws NOT_CONNECTED.
            Connection connection = this.connection;
            if (connection.input == null) {
                throw new ProtocolException(ProtocolException.Reason.NOT_CONNECTED);
            }
            boolean needMore = false;
            AttachmentDataImpl message;
            try {
                // Read from the stream until the parser reports a complete message
                while (true) {
                    // Reads up to 512 more bytes when the buffer is drained or the parser needs
                    // more; otherwise it first parses bytes left over from the previous message.
                    // needMore stays true for the rest of the current message.
                    if (connection.buffer.remaining() == 0 || needMore) {
                        connection.buffer.readFrom(connection.input, 512);
                    }
                    // Parser states are compared by ordinal: 0 means complete, 1 means more input
                    // is needed, and 2 means malformed input, which throws PROTOCOL.
                    int state = connection.parser.parse(connection.buffer).ordinal();
                    if (state == 0) {
                        break;
                    }
                    if (state == 1) {
                        needMore = true;
                    } else if (state == 2) {
                        throw new ProtocolException(ProtocolException.Reason.PROTOCOL);
                    }
                }
                // Move the unread bytes to the start of the buffer
                ByteReader buffer = connection.buffer;
                // Compacts the buffer: with written 700 and position 512, the 188 unread bytes
                // move to index 0, written becomes 188 and position 0, so the start of the next
                // message is kept.
                int length = buffer.written;
                int position = buffer.position;
                if (length > position) {
                    byte[] data = buffer.buffer;
                    System.arraycopy(data, position, data, 0, length - position);
                }
                buffer.written -= buffer.position;
                buffer.position = 0;

                MessageParser parser = connection.parser;
                // Leaving the loop should imply MSG_COMPLETE; any other state throws.
                if (parser.state != MessageParser.ParseState.MSG_COMPLETE) {
                    throw new IllegalStateException();
                }
                message = (AttachmentDataImpl) parser.target;
                // The target is taken before the reset so the next message starts from a fresh
                // parse.
                parser.reset();
            } catch (IOException e) {
                connection.close();
                throw e;
            }

            AttachmentMeta fields = (AttachmentMeta) message;
            // The RS byte is matched against the low byte of each ResponseType code; no match
            // leaves INVALID, which reaches the default case and is ignored.
            byte responseCode = fields.getByte("RS");
            ResponseType respType = ResponseType.INVALID;
            for (ResponseType type : ResponseType.values()) {
                if ((byte) (type.code & 0xff) == responseCode) {
                    respType = type;
                    break;
                }
            }
            switch (respType) {
                case SUCCESS: {
                    // LOGIN, REGISTER, RESTORE, RECV_ATTM and ACK_ATTM each have their own
                    // callback; any other command, including INVALID, goes to onRequestSucceeded.
                    Command command = readRequestType(message);
                    switch (command) {
                        case REGISTER:
                            listener.onRegistered(fields.getString("ACCOUNT"));
                            break;
                        case RESTORE:
                            listener.onRestored();
                            break;
                        case LOGIN:
                            listener.onLoggedIn();
                            break;
                        case RECV_ATTM:
                            String token = fields.getString("AT");
                            byte[] data = fields.getBytes("A");
                            listener.onAttachment(new FileChunk(token, data));
                            break;
                        case ACK_ATTM:
                            String ackedToken = fields.getString("AT");
                            listener.onAttachmentAcked(new Token(ackedToken));
                            break;
                        default:
                            listener.onRequestSucceeded(command);
                            break;
                    }
                    break;
                }
                case FAILURE: {
                    Command command = readRequestType(message);
                    switch (command) {
                        // A failed RESTORE produces no callback at all.
                        case RESTORE:
                            // No callback for this request
                            break;
                        case LOGIN:
                            listener.onLoginFailed();
                            break;
                        case RECV_PUBKEY:
                            listener.onPublicKeyFailed(fields.getString("ACCOUNT"), command);
                            break;
                        case RECV_ATTM:
                            String token = fields.getString("AT");
                            // A failed attachment is reported as a FileChunk with null data.
                            listener.onAttachmentFailed(new FileChunk(token, null));
                            break;
                        default: {
                            // The ERROR byte is mapped onto ProtocolVersion the same way as RS,
                            // and it falls back to INVALID when nothing matches.
                            byte errorCode = fields.getByte("ERROR");
                            ProtocolVersion error = ProtocolVersion.INVALID;
                            for (ProtocolVersion version : ProtocolVersion.values()) {
                                if ((byte) (version.code & 0xff) == errorCode) {
                                    error = version;
                                    break;
                                }
                            }
                            listener.onRequestFailed(error);
                            break;
                        }
                    }
                    break;
                }
                case MESSAGE:
                    // The Envelope is built from the whole parsed message.
                    listener.onMessage(new Envelope(message));
                    break;
                case MESSAGE_ACK: {
                    String sender = fields.getString("S");
                    String messageId = fields.getString("MI");
                    byte statusCode = fields.getByte("ST");
                    // ST is matched against the low byte of each Role code, and it stays INVALID
                    // when none matches.
                    Role status = Role.INVALID;
                    for (Role candidate : Role.values()) {
                        if ((byte) (candidate.code & 0xff) == statusCode) {
                            status = candidate;
                            break;
                        }
                    }
                    Peer peer = new Peer(sender, messageId, status);
                    peer.timestamp = fields.getLong("TS");
                    peer.mac = fields.getBytes("M");
                    // AK and KM can only set these flags to true; a false field leaves the Peer's
                    // existing value.
                    if (fields.getBoolean("AK")) {
                        peer.registered = true;
                    }
                    if (fields.getBoolean("KM")) {
                        peer.verified = true;
                    }
                    listener.onMessageAck(peer);
                    break;
                }
                case PUBKEY:
                    String id = fields.getString("ACCOUNT");
                    byte[] pubKey = fields.getBytes("PUBKEY");
                    listener.onPublicKey(id, pubKey);
                    break;
                case EOF:
                    // EOF returns at once, without checking isConnected and without closing the
                    // connection.
                    return;
                case PONG:
                    listener.onPong();
                    break;
                default:
                    break;
            }
            // Checked after each dispatched message, so at least one message is always handled
            // before the loop can stop.
            running = listener.isConnected();
        }
    }

    /**
     * Unknown RQ values map to INVALID. On success these reach onRequestSucceeded.
     */
    public final Command readRequestType(AttachmentDataImpl message) {
        // The RQ byte is compared with each Command's toByte value.
        byte cmdType = ((AttachmentMeta) message).getByte("RQ");
        for (Command c : Command.values()) {
            if (c.toByte() == cmdType) {
                return c;
            }
        }
        return Command.INVALID;
    }

    /**
     * Synchronous send will block calling thread until send buffer is written and flushed.
     *
     * @param req Request object to send
     * @throws IOException If error occurs while writing to stream, disconnects and rethrows
     */
    public void send(Request req) throws IOException {
        Connection connection = this.connection;
        AttachmentDataImpl fields = (AttachmentDataImpl) req.fields;
        if (connection.output == null) {
            throw new ProtocolException(ProtocolException.Reason.NOT_CONNECTED);
        }
        try {
            ValueCodec.writeMessage(fields, connection.output);
            // The output is buffered, so without flush the request could stay in memory instead of
            // reaching the socket.
            connection.output.flush();
        } catch (IOException e) {
            // A failed write closes the connection, so later sends and receives report
            // NOT_CONNECTED or ALREADY_CONNECTED based on the cleared fields.
            connection.close();
            throw e;
        }
    }

    public void setConnectTimeout(int msTimeout) {
        // Affects only later connect calls; the read timeout is not set here.
        connection.connectTimeout = msTimeout;
    }

    public enum SocketMode {
        PLAIN(Connection.SecurityMode.PLAIN),
        TLS(Connection.SecurityMode.TLS);

        /**
         * The Connection security mode that connect uses to choose between a plain and a TLS
         * socket.
         */
        public Connection.SecurityMode mode;

        SocketMode(Connection.SecurityMode sec) {
            this.mode = sec;
        }
    }
}
