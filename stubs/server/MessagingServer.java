/*
 * Stand-in for the messaging server, which can't be had here: a small working replacement written
 * from the client's code. It speaks the client's framing over TLS with the self-signed
 * certificate beside this file, keeps its state in memory, and does the server's real work:
 * accounts, public keys, store-and-forward of messages and their acknowledgements, attachments
 * by token, push tokens and ping.
 *
 * Start: mvn -q compile && java -cp target/classes server.MessagingServer [PORT]
 */
package server;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import app.attachment.AttachmentDataImpl;
import app.protocol.ParseResult;
import app.protocol.ProtocolSettings;
import app.protocol.decode.ByteReader;
import app.protocol.decode.MessageParser;
import app.protocol.decode.ValueCodec;

public class MessagingServer {
    static final byte SUCCESS = 1, FAILURE = 2, MESSAGE = 3, MESSAGE_ACK = 4, PUBKEY = 5, EOF = 6, PONG = 7;
    static final byte REGISTER = 1, RESTORE = 2, LOGIN = 3, RECV_PUBKEY = 4, SEND_MSG = 5, ACK_MSG = 6,
            ACK_MSG_ACK = 7, RECV_ATTM = 8, ACK_ATTM = 9, PING = 10, STORE_PUSH_TOKEN = 11, CLEAR_PUSH_TOKEN = 12;
    static final int PROTOCOL_VERSION = 8;
    static final String ID_CHARS = "123456789ABCDEFGHJKLMNPQRSTUVWXYZ";

    static class Account {
        String password;
        byte[] auth;
        byte[] pubkey;
        Byte pushType;
        String pushToken;
    }

    static class Attachment {
        final byte[] data;
        final String recipient;

        Attachment(byte[] data, String recipient) {
            this.data = data;
            this.recipient = recipient;
        }
    }

    final Map<String, Account> accounts = new HashMap<>();
    /** Per recipient: the MESSAGE frames not yet acknowledged, by message id. */
    final Map<String, LinkedHashMap<String, AttachmentDataImpl>> pendingMessages = new HashMap<>();
    /** Per sender: the delivery acknowledgements not yet acknowledged, by message id. */
    final Map<String, LinkedHashMap<String, AttachmentDataImpl>> pendingAcks = new HashMap<>();
    final Map<String, Attachment> attachments = new HashMap<>();
    final Map<String, Set<Session>> live = new HashMap<>();
    final SecureRandom random = new SecureRandom();
    final ServerSocket serverSocket;

    MessagingServer(ServerSocket serverSocket) {
        this.serverSocket = serverSocket;
    }

    /** A TLS server socket on 127.0.0.1 with the certificate beside this file; port 0 picks one. */
    static ServerSocket openTls(int port, String keyStorePath) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStorePath)) {
            keyStore.load(in, "stubserver".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, "stubserver".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
    }

    void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                Thread thread = new Thread(new Session(socket), "stub-session");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    static AttachmentDataImpl reply(byte rs) {
        AttachmentDataImpl frame = new AttachmentDataImpl();
        frame.put("RS", rs);
        return frame;
    }

    static AttachmentDataImpl reply(byte rs, byte rq) {
        AttachmentDataImpl frame = reply(rs);
        frame.put("RQ", rq);
        return frame;
    }

    static AttachmentDataImpl failure(byte rq) {
        AttachmentDataImpl frame = reply(FAILURE, rq);
        frame.put("ERROR", (byte) 0);
        return frame;
    }

    String newAccountId() {
        while (true) {
            StringBuilder id = new StringBuilder();
            for (int i = 0; i < 10; i++) {
                id.append(ID_CHARS.charAt(random.nextInt(ID_CHARS.length())));
            }
            if (!accounts.containsKey(id.toString())) {
                return id.toString();
            }
        }
    }

    String newToken() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02x", b));
        }
        return token.toString();
    }

    /** Queues a frame for an account and sends it at once to its live connections. */
    void deliver(Map<String, LinkedHashMap<String, AttachmentDataImpl>> queue, String account, String messageId,
                 AttachmentDataImpl frame) {
        queue.computeIfAbsent(account, k -> new LinkedHashMap<>()).put(messageId, frame);
        for (Session session : live.getOrDefault(account, Set.of())) {
            session.trySend(frame);
        }
    }

    class Session implements Runnable {
        final Socket socket;
        final MessageParser parser = new MessageParser();
        final ByteReader buffer = new ByteReader(ProtocolSettings.BYTE_ORDER, 1024);
        OutputStream out;
        String account;

        Session(Socket socket) {
            this.socket = socket;
        }

        @Override
        public void run() {
            try {
                socket.setSoTimeout(300000);
                InputStream in = new BufferedInputStream(socket.getInputStream());
                out = new BufferedOutputStream(socket.getOutputStream());
                while (true) {
                    AttachmentDataImpl request = read(in);
                    if (request == null || !handle(request)) {
                        break;
                    }
                }
            } catch (IOException | RuntimeException e) {
                // the client went away, or sent what the codec can't read
            } finally {
                synchronized (MessagingServer.this) {
                    if (account != null && live.containsKey(account)) {
                        live.get(account).remove(this);
                    }
                }
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
        }

        AttachmentDataImpl read(InputStream in) throws IOException {
            while (true) {
                ParseResult result = parser.parse(buffer);
                if (result == ParseResult.COMPLETE) {
                    AttachmentDataImpl frame = (AttachmentDataImpl) parser.target;
                    parser.reset();
                    int rest = buffer.written - buffer.position;
                    System.arraycopy(buffer.buffer, buffer.position, buffer.buffer, 0, rest);
                    buffer.written = rest;
                    buffer.position = 0;
                    return frame;
                }
                if (result == ParseResult.INVALID) {
                    throw new IOException("Invalid frame");
                }
                buffer.readFrom(in, 512);
            }
        }

        synchronized void send(AttachmentDataImpl frame) throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ValueCodec.writeMessage(frame, bytes);
            out.write(bytes.toByteArray());
            out.flush();
        }

        void trySend(AttachmentDataImpl frame) {
            try {
                send(frame);
            } catch (IOException e) {
                // the session ends on its own reading thread
            }
        }

        /** Returns false when the connection is to be closed. */
        boolean handle(AttachmentDataImpl request) throws IOException {
            byte rq = request.getByte("RQ");
            if (rq == PING) {
                send(reply(PONG));
                return true;
            }
            if (rq == REGISTER || rq == RESTORE || rq == LOGIN) {
                if (request.values.get("PROTOCOL") instanceof Number
                        && request.getLong("PROTOCOL") < PROTOCOL_VERSION) {
                    AttachmentDataImpl old = reply(FAILURE, (byte) 0);
                    old.put("ERROR", (byte) 1);
                    send(old);
                    return false;
                }
            } else if (account == null) {
                send(failure(rq));
                return true;
            }
            synchronized (MessagingServer.this) {
                switch (rq) {
                    case REGISTER:
                        return register(request);
                    case RESTORE:
                        return restore(request);
                    case LOGIN:
                        return login(request);
                    case RECV_PUBKEY:
                        return receivePubkey(request);
                    case SEND_MSG:
                        return sendMessage(request);
                    case ACK_MSG:
                        return ackMessage(request);
                    case ACK_MSG_ACK:
                        pendingAcks.getOrDefault(account, new LinkedHashMap<>()).remove(request.getString("MI"));
                        return true;
                    case RECV_ATTM:
                        return receiveAttachment(request);
                    case ACK_ATTM: {
                        String token = request.getString("AT");
                        attachments.remove(token);
                        AttachmentDataImpl ok = reply(SUCCESS, ACK_ATTM);
                        ok.put("AT", token);
                        send(ok);
                        return true;
                    }
                    case STORE_PUSH_TOKEN: {
                        Account own = accounts.get(account);
                        own.pushType = request.getByte("PUSHTYPE");
                        own.pushToken = request.getString("PUSHTOKEN");
                        send(reply(SUCCESS, STORE_PUSH_TOKEN));
                        return true;
                    }
                    case CLEAR_PUSH_TOKEN: {
                        Account own = accounts.get(account);
                        own.pushType = null;
                        own.pushToken = null;
                        send(reply(SUCCESS, CLEAR_PUSH_TOKEN));
                        return true;
                    }
                    default:
                        send(failure(rq));
                        return true;
                }
            }
        }

        boolean register(AttachmentDataImpl request) throws IOException {
            byte[] auth = request.getBytes("AUTH");
            String password = request.getString("PASSWORD");
            byte[] pubkey = request.getBytes("PUBKEY");
            if (auth == null || password == null || pubkey == null) {
                send(failure(REGISTER));
                return true;
            }
            Account created = new Account();
            created.password = password;
            created.auth = auth;
            created.pubkey = pubkey;
            String id = newAccountId();
            accounts.put(id, created);
            AttachmentDataImpl ok = reply(SUCCESS, REGISTER);
            ok.put("ACCOUNT", id);
            send(ok);
            return true;
        }

        boolean restore(AttachmentDataImpl request) throws IOException {
            Account restored = accounts.get(request.getString("ACCOUNT"));
            byte[] auth = request.getBytes("AUTH");
            if (restored == null || auth == null || !restored.password.equals(request.getString("PASSWORD"))) {
                send(failure(RESTORE));
                return true;
            }
            restored.auth = auth;
            send(reply(SUCCESS, RESTORE));
            return true;
        }

        boolean login(AttachmentDataImpl request) throws IOException {
            String id = request.getString("ACCOUNT");
            Account known = id != null ? accounts.get(id) : null;
            if (known == null || !Arrays.equals(known.auth, request.getBytes("AUTH"))) {
                send(failure(LOGIN));
                return false;
            }
            account = id;
            send(reply(SUCCESS, LOGIN));
            if (request.getBoolean("NOMESSAGEPUSH")) {
                return true;
            }
            for (AttachmentDataImpl message : pendingMessages.getOrDefault(id, new LinkedHashMap<>()).values()) {
                send(message);
            }
            for (AttachmentDataImpl ack : pendingAcks.getOrDefault(id, new LinkedHashMap<>()).values()) {
                send(ack);
            }
            if (request.getBoolean("PERSISTENT")) {
                live.computeIfAbsent(id, k -> ConcurrentHashMap.newKeySet()).add(this);
            } else {
                send(reply(EOF));
            }
            return true;
        }

        boolean receivePubkey(AttachmentDataImpl request) throws IOException {
            String id = request.getString("ACCOUNT");
            Account known = id != null ? accounts.get(id) : null;
            if (known == null) {
                AttachmentDataImpl unknown = failure(RECV_PUBKEY);
                unknown.put("ACCOUNT", id);
                send(unknown);
                return true;
            }
            AttachmentDataImpl key = reply(PUBKEY);
            key.put("ACCOUNT", id);
            key.put("PUBKEY", known.pubkey);
            send(key);
            return true;
        }

        boolean sendMessage(AttachmentDataImpl request) throws IOException {
            String recipient = request.getString("D");
            String messageId = request.getString("MI");
            if (recipient == null || messageId == null || !accounts.containsKey(recipient)) {
                send(failure(SEND_MSG));
                return true;
            }
            long now = System.currentTimeMillis();
            AttachmentDataImpl message = reply(MESSAGE);
            for (Map.Entry<String, Object> field : request.values.entrySet()) {
                String name = field.getKey();
                if (!name.equals("RQ") && !name.equals("D") && !name.equals("PROTOCOL") && !name.equals("A")) {
                    message.put(name, field.getValue());
                }
            }
            byte[] blob = request.getBytes("A");
            if (blob != null) {
                String token = newToken();
                attachments.put(token, new Attachment(blob, recipient));
                message.put("AT", token);
            }
            message.put("S", account);
            message.put("TS", now);
            AttachmentDataImpl stored = reply(MESSAGE_ACK);
            stored.put("S", recipient);
            stored.put("MI", messageId);
            stored.put("ST", (byte) 2);
            stored.put("TS", now);
            send(stored);
            deliver(pendingMessages, recipient, messageId, message);
            return true;
        }

        boolean ackMessage(AttachmentDataImpl request) throws IOException {
            String sender = request.getString("S");
            String messageId = request.getString("MI");
            pendingMessages.getOrDefault(account, new LinkedHashMap<>()).remove(messageId);
            if (sender == null || messageId == null || !accounts.containsKey(sender)) {
                return true;
            }
            AttachmentDataImpl delivered = reply(MESSAGE_ACK);
            delivered.put("S", account);
            delivered.put("MI", messageId);
            delivered.put("ST", (byte) 1);
            delivered.put("TS", System.currentTimeMillis());
            delivered.put("M", request.getBytes("D"));
            delivered.put("AK", request.getBoolean("AK"));
            delivered.put("KM", request.getBoolean("KM"));
            deliver(pendingAcks, sender, messageId, delivered);
            return true;
        }

        boolean receiveAttachment(AttachmentDataImpl request) throws IOException {
            String token = request.getString("AT");
            Attachment attachment = token != null ? attachments.get(token) : null;
            if (attachment == null || !attachment.recipient.equals(account)) {
                AttachmentDataImpl gone = failure(RECV_ATTM);
                gone.put("AT", token);
                send(gone);
                return true;
            }
            AttachmentDataImpl found = reply(SUCCESS, RECV_ATTM);
            found.put("AT", token);
            found.put("A", attachment.data);
            send(found);
            return true;
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 1443;
        String keyStore = System.getProperty("stub.keystore", "stubs/server/server.p12");
        MessagingServer server = new MessagingServer(openTls(port, keyStore));
        System.out.println("Stub messaging server on 127.0.0.1:" + server.serverSocket.getLocalPort());
        System.out.flush();
        server.acceptLoop();
    }
}
