/*
 * Builds the client's protocol requests and runs them over a ProtocolClient: sendRound asks for
 * missing public keys, sends pending messages, requests attachment downloads, then sends the three
 * kinds of acknowledgement, in that order. Each step selects its work from the messages and
 * contacts tables or from MessagingState, and records what it sent: per-connection idents and
 * tokens in MessageStore, flags in the database, or removal from MessagingState. sync opens its
 * own connection, logs in, receives, runs one round, and clears the per-connection idents and
 * tokens in its finally block. The next connection therefore sends again whatever the server has
 * not acknowledged.
 */
package app.helper;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.SecretKey;

import app.attachment.AttachmentDataImpl;
import app.crypto.protocol.CryptoException;
import app.crypto.protocol.CryptoUtil;
import app.crypto.protocol.Identity;
import app.crypto.protocol.ProtocolClient;
import app.data.ContactDao;
import app.data.ContactKeys;
import app.data.Message;
import app.data.MessageStore;
import app.data.SecureStorage;
import app.protocol.ProtocolSettings;
import codec.AttachmentSerializer;
import request.AckAttachmentRequest;
import request.AckMessageAckRequest;
import request.AckMessageRequest;
import request.LoginRequest;
import request.ReceiveAttachmentRequest;
import request.ReceivePubkeyRequest;
import request.SendMessageRequest;

import org.garlavio.messenger.Messenger;

/**
 * The requests of a send round, the login request, and the one-shot sync that runs them without
 * the messaging service. Each step reads what is pending from the database or MessagingState, so
 * a round can be repeated at any time.
 */
public final class MessagingHelper {

    /** LOGIN with the stored account id and session key. */
    public static LoginRequest createLoginRequest() {
        Identity identity = Messenger.getAccount();
        LoginRequest request = new LoginRequest(Messenger.getProtocolVersion());
        // The account id and the session key come from the same stored Identity; the session key
        // goes into the request's field bundle under AUTH.
        request.setAccount(identity.accountId);
        ((AttachmentDataImpl) request.fields).put("AUTH", identity.sessionKey);
        return request;
    }

    /**
     * One send round, as the messaging service and the sync run it: key requests, messages,
     * attachment downloads, then the acknowledgements.
     */
    public static void sendRound(ProtocolClient connection, Context context) throws IOException {
        // Public key requests go first; sendMessages skips messages to contacts that still lack a
        // key, so those messages are sent in a later round, after a key has arrived.
        sendPubkeyRequests(connection);
        sendMessages(connection, context);
        Log.d("MessagingHelper", "sendAttachmentRequests");
        // A receipt is removed only after its request was sent, so an IOException leaves it in
        // MessagingState for the next round.
        for (String attachmentId : MessagingState.getReceipts()) {
            connection.send(new ReceiveAttachmentRequest(attachmentId));
            MessagingState.removeReceipt(attachmentId);
        }
        Log.d("MessagingHelper", "sendAttachmentRequests complete");
        sendMessageAcks(connection);
        sendAckAcks(connection);
        sendAttachmentAcks(connection);
    }

    /** RECV_PUBKEY for each contact without a public key that was not asked for yet. */
    public static void sendPubkeyRequests(ProtocolClient connection) throws IOException {
        for (String account : queryStrings(ContactDao.getInstance(),
                "SELECT ACCOUNT FROM contacts WHERE PUBLIC_KEY IS NULL")) {
            // When markProcessed returns false, the account is skipped, so repeated rounds do not
            // repeat RECV_PUBKEY while the key is still missing.
            if (MessagingState.markProcessed(account)) {
                connection.send(new ReceivePubkeyRequest(account));
            }
        }
    }

    /**
     * SEND_MSG for each outgoing message that the server has not acknowledged, once per
     * connection. Messages to contacts without a public key, and attachments still being
     * compressed, wait for a later round. The contact gets our public key and the send key in a
     * key exchange until it confirms that it has them.
     */
    public static void sendMessages(ProtocolClient connection, Context context) throws IOException {
        Identity identity = Messenger.getAccount();
        MessageStore store = MessageStore.getInstance();
        // Selects rows with bit 2 set and bit 8 clear, for example FLAGS 2 but not FLAGS 10 (2|8),
        // whose attachment is either absent or already COMPRESSED.
        for (Message message : queryMessages(
                "(FLAGS & ?) != 0 AND (FLAGS & ?) = 0 AND (ATTACHMENT_TYPE = ? OR ATTACHMENT_STATE = ?)",
                2, 8, Message.AttachmentType.NONE.code, Message.AttachmentState.COMPRESSED.code)) {
            // An ident recorded on this connection means the message was already sent; sync clears
            // these idents when the connection ends.
            if (store.hasIdent(message)) {
                continue;
            }
            ContactKeys keys = ContactDao.getInstance().findKeys(message.contact);
            PublicKey contactKey = keys != null ? keys.getPublicKey() : null;
            if (contactKey == null) {
                continue;
            }
            try {
                connection.send(createSendRequest(context, identity, message, keys, contactKey));
                // The ident is recorded only after send returned; a CryptoException is logged and
                // leaves the message for the next round.
                store.addIdent(message);
            } catch (CryptoException e) {
                Log.e("MessagingHelper", "sendMessages", e);
            }
        }
    }

    public static SendMessageRequest createSendRequest(Context context, Identity identity, Message message,
                                                       ContactKeys keys, PublicKey contactKey)
            throws CryptoException, IOException {
        // A missing send key is generated and stored before use, so this message and later ones
        // are encrypted with the same key.
        SecretKey sendKey = keys.getSendKey();
        if (sendKey == null) {
            sendKey = CryptoUtil.generateBlowfishKey();
            ContactDao.getInstance().setSendKey(message.contact, sendKey);
        }

        AttachmentDataImpl content = new AttachmentDataImpl();
        content.put("C", identity.accountId);
        content.put("M", message.ident);
        content.put("T", message.body);
        content.put("AT", (byte) message.attachmentType.code);

        byte[] attachment = null;
        // The attachment file is decrypted from local storage and encrypted again with the send
        // key. A local decryption failure is wrapped as IOException, so the catch in sendMessages
        // does not take it and it ends the whole round.
        if (message.attachmentType != Message.AttachmentType.NONE && message.attachmentFile != null) {
            byte[] plain;
            try {
                plain = AppUtils.readAllBytes(SecureStorage.decryptStream(
                        new FileInputStream(AppUtils.getAttachmentFile(context, message.attachmentFile))));
            } catch (app.data.CryptoException e) {
                throw new IOException(e);
            }
            attachment = CryptoUtil.encryptBlowfish(sendKey, plain);
            // The hash is taken over the plaintext attachment, not over the encrypted bytes.
            content.put("AH", CryptoUtil.sha256(plain));
            content.put("AM", AttachmentSerializer.serialize(message.attachmentMeta));
            // Image messages also carry a preview scaled to fit 128x128 and compressed at quality
            // 70; when decoding yields null, the AP field is left out.
            if (message.attachmentType == Message.AttachmentType.IMAGE) {
                Bitmap preview = AppUtils.decodeScaledBitmap(
                        AppUtils.getAttachmentSource(context, message.attachmentFile), 128, 128);
                if (preview != null) {
                    content.put("AP", AppUtils.compressBitmap(preview, 70));
                }
            }
        }

        // The content is serialized once, and those same bytes are both stored under BC and signed
        // under BS, so the signature covers exactly the bytes that are sent.
        byte[] signedContent = AttachmentSerializer.serialize(content);
        AttachmentDataImpl body = new AttachmentDataImpl();
        body.put("BC", signedContent);
        body.put("BS", CryptoUtil.sign(identity.getPrivateKey(), signedContent));

        SendMessageRequest request = new SendMessageRequest(message.contact);
        AttachmentDataImpl fields = (AttachmentDataImpl) request.fields;
        fields.put("MI", message.ident);
        // Only the message ident stays readable in the request fields; the signed body is
        // encrypted with the send key.
        fields.put("B", CryptoUtil.encryptBlowfish(sendKey, AttachmentSerializer.serialize(body)));
        // Flag bit 1 clear means the contact has not yet confirmed our keys, for example flags 0
        // adds the exchange and flags 1 omits it. A fresh key encrypts our public key and the send
        // key, and that key is itself encrypted with the contact's public key under CK.
        if ((keys.flags & 1) == 0) {
            SecretKey exchangeKey = CryptoUtil.generateBlowfishKey();
            AttachmentDataImpl exchange = new AttachmentDataImpl();
            exchange.put("KP", CryptoUtil.encodePublicKey(identity.getPublicKey()));
            exchange.put("KS", CryptoUtil.encodeSecretKey(sendKey));
            fields.put("C", CryptoUtil.encryptBlowfish(exchangeKey, AttachmentSerializer.serialize(exchange)));
            fields.put("CK", CryptoUtil.encryptSecretKey(contactKey, exchangeKey));
        }
        // The encrypted attachment travels beside the body, outside the signed content.
        fields.put("A", attachment);
        return request;
    }

    /**
     * ACK_MSG for each received message not acknowledged yet, with the MAC that proves we read
     * it, and for each message that could not be read for want of a key (KM).
     */
    public static void sendMessageAcks(ProtocolClient connection) throws IOException {
        String ownId = Messenger.getAccountName();
        MessageStore store = MessageStore.getInstance();
        // Selects received rows (bit 1) not yet acknowledged (bit 16), for example FLAGS 1 but not
        // FLAGS 17.
        for (Message message : queryMessages("(FLAGS & ?) != 0 AND (FLAGS & ?) = 0", 1, 16)) {
            ContactKeys keys = ContactDao.getInstance().findKeys(message.contact);
            SecretKey recvKey = keys != null ? keys.getRecvKey() : null;
            if (recvKey == null) {
                continue;
            }
            try {
                // The MAC is computed over our own account name and the message ident with the
                // contact's receive key. AK reports whether bit 0x20 is set on the message.
                AckMessageRequest request = new AckMessageRequest(message.contact,
                        CryptoUtil.hmacSha256(recvKey, ownId, message.ident), message.ident);
                ((AttachmentDataImpl) request.fields).put("AK", (message.flags & 0x20) != 0);
                connection.send(request);
                // Setting bit 16 and RECV_TS after the send keeps the next round from
                // acknowledging the message again.
                store.addFlags(message.ident, 16, "RECV_TS", message.fallbackTimestamp);
            } catch (CryptoException e) {
                Log.e("MessagingHelper", "sendMessageAcks", e);
            }
        }
        // These messages have no key to compute a MAC with, so a SHA-256 of the UTF-8 message id
        // takes the MAC's place; each notification is removed only after its send.
        for (MessagingState.PendingNotification notification : MessagingState.getNotifications()) {
            AckMessageRequest request = new AckMessageRequest(notification.address,
                    CryptoUtil.sha256(notification.messageId.getBytes(StandardCharsets.UTF_8)),
                    notification.messageId);
            ((AttachmentDataImpl) request.fields).put("KM", notification.dismissed);
            connection.send(request);
            MessagingState.removeNotification(notification);
        }
    }

    /** ACK_MSG_ACK for each delivery acknowledgement received. */
    public static void sendAckAcks(ProtocolClient connection) throws IOException {
        // Each id is removed only after its ACK_MSG_ACK was sent, so a failed send leaves it for
        // the next round.
        for (String messageId : MessagingState.getKeyRequests()) {
            connection.send(new AckMessageAckRequest(messageId));
            MessagingState.removeKeyRequest(messageId);
        }
    }

    /** ACK_ATTM for each downloaded attachment, once per connection, so the server drops it. */
    public static void sendAttachmentAcks(ProtocolClient connection) throws IOException {
        MessageStore store = MessageStore.getInstance();
        // Selects retrieved attachments that still have a token; the per-connection pending-token
        // set keeps a token from being acknowledged twice on one connection.
        for (Message message : queryMessages("ATTACHMENT_STATE = ? AND ATTACHMENT_TOKEN IS NOT NULL",
                Message.AttachmentState.RETRIEVED.code)) {
            if (!store.hasPendingToken(message.attachmentToken)) {
                connection.send(new AckAttachmentRequest(message.attachmentToken));
                store.addPendingToken(message.attachmentToken);
            }
        }
    }

    /**
     * One sync without the messaging service: login, the backlog up to EOF, a send round, then,
     * with a deadline, the replies until the deadline closes the connection. 0 means no deadline.
     * Returns true when the login was accepted and the sync ran to its end.
     */
    public static boolean sync(long deadline) {
        Context context = Messenger.getInstance();
        AtomicBoolean running = new AtomicBoolean(true);
        // loggedIn starts true and is handed to ProtocolHandler; the check after the first receive
        // reads whatever the handler left in it.
        AtomicBoolean loggedIn = new AtomicBoolean(true);
        ProtocolClient connection = new ProtocolClient();
        ProtocolHandler handler = new ProtocolHandler(new DefaultAdapterHost(running), loggedIn);
        Timer timer = new Timer();
        try {
            // The host and port pass through ProtocolSettings, so a configured server address
            // replaces the named one.
            connection.setConnectTimeout(10000);
            connection.connect(ProtocolSettings.host("messenger-server.example"), ProtocolSettings.port(1443),
                    ConnectionManager.transportSecurity);
            if (deadline > 0) {
                // The timer task receives the connection, and closing it at the deadline is what
                // ends the last receive.
                timer.schedule(new CheckMessagesTimerTask(connection), new Date(deadline));
            }
            connection.send(createLoginRequest());
            connection.receive(handler);
            if (!loggedIn.get()) {
                return false;
            }
            sendRound(connection, context);
            // Without a deadline the sync returns right after the round. An IOException counts as
            // success only when logged in, a deadline was set, and the time has passed it: a close
            // by the timer at the deadline returns true, while an earlier close by the server
            // returns false.
            if (deadline > 0) {
                connection.receive(handler);
            }
            return true;
        } catch (IOException e) {
            // The deadline closes the connection, which ends the last receive.
            return loggedIn.get() && deadline > 0 && System.currentTimeMillis() >= deadline;
        } finally {
            // The timer is cancelled, the connection closed, and the per-connection idents and
            // tokens cleared on every exit path, so the next connection resends whatever the
            // server did not acknowledge.
            timer.cancel();
            connection.connection.close();
            MessageStore.getInstance().clearPendingIdents();
            MessageStore.getInstance().clearPendingTokens();
        }
    }

    public static List<Message> queryMessages(String selection, Object... args) {
        MessageStore store = MessageStore.getInstance();
        // Selection arguments are bound as strings, for example 2 becomes "2".
        String[] selectionArgs = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            selectionArgs[i] = String.valueOf(args[i]);
        }
        List<Message> messages = new ArrayList<>();
        SQLiteDatabase db = store.openReadable();
        try {
            // All columns are read and rows come back in ascending _id order.
            Cursor cursor = db.query("messages", null, selection, selectionArgs, null, null, "_id");
            try {
                while (cursor.moveToNext()) {
                    messages.add(store.readMessage(cursor));
                }
            } finally {
                cursor.close();
            }
        } finally {
            // The database is released in finally even when the query or readMessage throws, and
            // the cursor is closed before that.
            store.release(db);
        }
        return messages;
    }

    public static List<String> queryStrings(ContactDao dao, String sql) {
        List<String> values = new ArrayList<>();
        SQLiteDatabase db = dao.openReadable();
        try {
            Cursor cursor = db.rawQuery(sql, null);
            try {
                while (cursor.moveToNext()) {
                    // Only the first column of each row is collected.
                    values.add(cursor.getString(0));
                }
            } finally {
                cursor.close();
            }
        } finally {
            dao.release(db);
        }
        return values;
    }
}
