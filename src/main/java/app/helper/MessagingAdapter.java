/*
 * Handles the callbacks of a protocol connection and applies them to the local message and contact
 * stores. Every callback first calls host.scheduleWork. Delivery acks update message and contact
 * flags. Attachment chunks are decrypted, checked against the stored hash and saved. Incoming
 * envelopes pass through decryptMessage, are stored and may raise notifications. Results are
 * broadcast through ConnectionManager. Pending key requests, receipts and notifications are shared
 * through the static sets of MessagingState. isConnected and getContext defer to the host.
 */
package app.helper;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.security.PublicKey;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

import app.crypto.protocol.Command;
import app.crypto.protocol.CryptoException;
import app.crypto.protocol.CryptoException.ErrorCode;
import app.crypto.protocol.CryptoUtil;
import app.crypto.protocol.EmptyProtocolListener;
import app.crypto.protocol.Envelope;
import app.crypto.protocol.Envelope.AttributeReader;
import app.crypto.protocol.FileChunk;
import app.crypto.protocol.Peer;
import app.crypto.protocol.ProtocolConnection;
import app.crypto.protocol.Token;
import app.data.AppSettings;
import app.data.ContactDao;
import app.data.ContactKeys;
import app.data.Message;
import app.data.MessageStore;
import app.attachment.AttachmentMeta;
import app.attachment.AttachmentDataImpl;

import codec.AttachmentSerializer;

import org.garlavio.messenger.Messenger;
import org.garlavio.messenger.R;

public class MessagingAdapter extends EmptyProtocolListener implements ProtocolConnection {

    /**
     * Supplies the running state and context, and is told about activity and idle points. The
     * adapter calls onIdle after work that may leave queued requests, such as key requests or
     * receipts, for the host to act on.
     */
    public interface AdapterHost {
        boolean isRunning();

        Context getContext();

        void scheduleWork();

        void onIdle();
    }

    public AdapterHost host;
    /**
     * Contact store taken once at construction. decryptMessage uses it for all key lookups and
     * updates.
     */
    public ContactDao store;

    public MessagingAdapter(AdapterHost host) {
        this.host = host;
        this.store = ContactDao.getInstance();
    }

    @Override
    public void onAttachmentAcked(final Token token) {
        host.scheduleWork();

        MessageStore dao = MessageStore.getInstance();
        // Drops the pending token first. The UPDATE then clears ATTACHMENT_TOKEN, so a repeated
        // ack for the same token matches no row.
        dao.removePendingToken(token.value);
        SQLiteDatabase db = dao.openWritable();
        try {
            String sql = "UPDATE messages SET ATTACHMENT_STATE= ?,ATTACHMENT_TOKEN= NULL"
                    + " WHERE ATTACHMENT_TOKEN= ?";
            db.execSQL(sql, new Object[]{Message.AttachmentState.ACKNOWLEDGED.code, token.value});
        } finally {
            dao.release(db);
        }
    }

    @Override
    public void onPublicKeyFailed(final String account, Command cmd) {
        host.scheduleWork();

        // Removes the account from the requested set, so a later onPublicKey for it is ignored.
        MessagingState.unmarkProcessed(account);

        MessageStore dao = MessageStore.getInstance();

        SQLiteDatabase db = dao.openWritable();
        try {
            // ORs in mask 72 on this contact's rows that have bit 2 and lack bit 8. Since 72 = 64
            // + 8, an updated row then has bit 8 and stops matching, so repeating the call leaves
            // it unchanged.
            String sql = "UPDATE messages SET FLAGS = FLAGS | ? WHERE "
                    + "(FLAGS & ?) != 0 AND "
                    + "(FLAGS & ?) == 0 AND "
                    + "CONTACT = ?";
            Object[] args = {
                    72, 2, 8, account};
            db.execSQL(sql, args);
        } finally {
            dao.release(db);
        }

        ConnectionManager.broadcastUnknownContact(getContext(), account);
    }

    @Override
    public void onPublicKey(String account, byte[] data) {
        host.scheduleWork();

        // Accepts a key only for an account still in the processed set. A key nobody asked for, or
        // one already handled, is dropped.
        if (!MessagingState.unmarkProcessed(account)) {
            return;
        }

        try {
            PublicKey pubKey = CryptoUtil.decodePublicKey(data);
            ContactDao.getInstance().setPublicKey(account, pubKey);
            // Runs only when decoding and storing succeed. On a decode failure the error is logged
            // and no key is kept.
            host.onIdle();

        } catch (CryptoException e) {
            Log.e("MessagingAdapter", "onPublicKeyReceived", e);
        }
    }

    @Override
    public void onMessageAck(Peer peer) {
        host.scheduleWork();

        String ident = peer.messageId;

        // Reserved addresses carry no stored message, so they return before any lookup or
        // broadcast.
        if (AttachmentSerializer.isReservedAddress(ident)) {
            return;
        }

        MessageStore dao = MessageStore.getInstance();
        Message msg = dao.getMessageByIdent(ident);

        if (msg == null) {
            // An unknown ident is still queued as a key request, and the host is woken to deal
            // with it.
            MessagingState.addKeyRequest(ident);
            host.onIdle();
            return;
        }

        // Goes by enum position: 1 is handled as a delivery with key checks, 2 as a send
        // confirmation, and any other status is ignored.
        switch (peer.status.ordinal()) {
            case 1:
                if (peer.verified) {
                    ContactDao cdao = ContactDao.getInstance();
                    String contact = msg.contact;
                    SQLiteDatabase db = cdao.openWritable();
                    try {
                        // IFNULL treats a missing value as 0. AND with -2 clears only bit 0, so 5
                        // becomes 4.
                        String sql = "UPDATE contacts SET FLAGS= IFNULL(FLAGS,0) & ?"
                                + " WHERE ACCOUNT= ?";
                        Object[] args = {-2, contact};
                        db.execSQL(sql, args);
                    } finally {
                        cdao.release(db);
                    }

                    dao.removeIdent(msg);
                    // Removes mask 24 (16 + 8) from the message after its ident mapping is
                    // dropped.
                    dao.removeFlags(msg.ident, 24);

                } else {
                    // Without a verified status, the ack counts only if its MAC equals HMAC-SHA256
                    // of sender and message id under the contact's send key. A missing MAC,
                    // missing keys or a crypto error leaves result false, and nothing is recorded.
                    byte[] key = peer.mac;
                    boolean result = false;
                    if (key != null) {
                        String peerId = peer.sender;
                        ContactKeys keys = ContactDao.getInstance().findKeys(peerId);
                        if (keys != null && keys.getSendKey() != null) {
                            try {
                                key = CryptoUtil.hmacSha256(keys.getSendKey(), peerId, peer.messageId);
                                result = Arrays.equals(key, peer.mac);
                            } catch (CryptoException e) {
                                Log.e("MessagingAdapter", "isValidMessageAckMac", e);
                            }
                        }
                    }
                    if (result) {
                        // Sets mask 24 and stores the peer's timestamp in RECV_TS.
                        dao.addFlags(ident, 24, "RECV_TS", peer.timestamp);
                        if (peer.registered) {
                            // For a registered peer, sets bit 0 on the contact. This is the bit
                            // the verified branch clears.
                            ContactDao cdao = ContactDao.getInstance();
                            String contact = msg.contact;
                            SQLiteDatabase db = cdao.openWritable();
                            try {
                                String sql = "UPDATE contacts SET FLAGS= IFNULL(FLAGS,0)"
                                        + " | ?"
                                        + " WHERE ACCOUNT= ?";
                                Object[] args = {1, contact};
                                db.execSQL(sql, args);
                            } finally {
                                cdao.release(db);
                            }
                        }
                    }
                }
                // Both delivery branches queue the ident and wake the host, whether or not the MAC
                // checked out.
                MessagingState.addKeyRequest(ident);
                host.onIdle();
                break;

            case 2:
                // Adds bit 8 and stores the peer timestamp in SEND_TS. No key request is queued.
                dao.addFlags(ident, 8, "SEND_TS", peer.timestamp);
                break;

            default:
                // ignore
        }

        // Reloads the message so the broadcast carries the flags just written. If the row is gone,
        // nothing is broadcast.
        msg = dao.getMessageByIdent(ident);
        if (msg != null) {
            ConnectionManager.broadcastChangedMessage(getContext(), msg);
        }
    }

    @Override
    public void onAttachmentFailed(FileChunk content) {
        host.scheduleWork();

        final String token = content.name;

        if (AttachmentSerializer.isReservedAddress(token)) {
            return;
        }

        MessageStore dao = MessageStore.getInstance();

        // The message is read before the UPDATE because the UPDATE sets ATTACHMENT_TOKEN to NULL,
        // after which the row can no longer be found by token.
        Message msg = null;
        SQLiteDatabase db = dao.openReadable();
        try {
            Cursor cursor = db.query("messages", null,
                    "ATTACHMENT_TOKEN= ?",
                    new String[]{token}, null, null, null);
            try {
                if (cursor.moveToFirst()) {
                    msg = dao.readMessage(cursor);
                }

            } finally {
                cursor.close();
            }

        } finally {
            dao.release(db);
        }

        MessageStore mdao = MessageStore.getInstance();
        db = mdao.openWritable();
        try {
            // Clears token, hash and key, so the failed attachment cannot be matched or decrypted
            // again. The state gets the same ACKNOWLEDGED code used on success.
            String sql = "UPDATE messages SET "
                    + "ATTACHMENT_STATE= ?,"
                    + "ATTACHMENT_TOKEN= NULL,"
                    + "ATTACHMENT_HASH= NULL,"
                    + "ATTACHMENT_KEY= NULL"
                    + " WHERE "
                    + "ATTACHMENT_TOKEN = ?";
            db.execSQL(sql, new Object[]{Message.AttachmentState.ACKNOWLEDGED.code, token});

        } finally {
            mdao.release(db);
        }

        if (msg != null) {
            // Brings the copy read earlier in line with the updated row before broadcasting it.
            msg.attachmentState = Message.AttachmentState.ACKNOWLEDGED;
            ConnectionManager.broadcastChangedMessage(getContext(), msg);
        }
    }

    @Override
    public void onAttachment(FileChunk content) {
        host.scheduleWork();

        try {
            String token = content.name;
            // A token with no stored key is not expected, so it returns silently without touching
            // state.
            byte[] ekey = MessageStore.getInstance().getAttachmentKey(token);

            if (ekey == null) {
                return;
            }

            SecretKey key = CryptoUtil.toBlowfishKey(ekey);
            byte[] data = content.data;
            data = CryptoUtil.decryptBlowfish(key, data);
            byte[] hash = CryptoUtil.sha256(data);

            byte[] ehash = MessageStore.getInstance().getAttachmentHash(token);
            if (ehash == null) {
                return;
            }

            // The decrypted bytes must hash to the value stored with the message. A mismatch is
            // thrown, caught below and only logged, and nothing is saved.
            if (!Arrays.equals(hash, ehash)) {
                throw new CryptoException(ErrorCode.CRYPTO_INVALID_INPUT);
            }

            ByteArrayInputStream strm = new ByteArrayInputStream(data);

            // The new file is written before the store is pointed at it. The store returns the
            // previous file name, which is then deleted.
            File local = AppUtils.saveAttachment(getContext(), strm);

            String original = MessageStore.getInstance()
                    .retrieveAttachmentFile(token, local.getName());

            MessagingState.removeReceipt(token);

            AppUtils.deleteAttachment(getContext(), original);

            ConnectionManager.broadcastNewAttachment(getContext(), token, local.getName());

            host.onIdle();

        } catch (IOException ioe) {
            // I/O failures show an error notice. Crypto failures only log, and onIdle is skipped
            // in both cases.
            AppUtils.showErrorNotification(getContext(), "MessagingAdapter", ioe);

        } catch (CryptoException ce) {
            Log.e("MessagingAdapter", "onAttachmentReceived", ce);
        }
    }

    @Override
    public void onPong() {
        host.scheduleWork();
    }

    @Override
    public void onMessage(Envelope content) {
        host.scheduleWork();

        AttributeReader reader = null;

        try {
            reader = decryptMessage(content);

        } catch (CryptoException ce) {
            // A missing receive key is not treated as an error. A dismissed pending notification
            // is recorded and an ack broadcast is sent. reader stays null, so the method returns
            // without storing anything.
            if (ce.getErrorCode() == ErrorCode.STORAGE_MISSING_RECVKEY) {
                MessagingState.PendingNotification n = new MessagingState.PendingNotification(
                        content.sender, content.getMessageId());
                n.dismissed = true;
                MessagingState.addNotification(n);
                ConnectionManager.broadcastPendingMessageAck(getContext());

            } else {
                Log.e("MessagingAdapter", "getPlainMessage", ce);
                AttachmentDataImpl bundle = new AttachmentDataImpl();
                String sender = content.sender;
                bundle.clearField("C");
                bundle.setField("C", sender);
                String messageId = content.getMessageId();
                bundle.clearField("M");
                bundle.setField("M", messageId);
                bundle.clearField("T");
                bundle.setField("T", "## Decryption failed ##");
                reader = new AttributeReader(bundle);
            }
        }

        if (reader == null) {
            return;
        }

        AttributeReader dataReader = reader;
        // Both paths above produce an AttachmentDataImpl, so this cast holds for every reader that
        // reaches it.
        AttachmentDataImpl bundle = (AttachmentDataImpl) reader.reader;

        Message newMsg = new Message(bundle.getString("C"));
        newMsg.ident = bundle.getString("M");

        // Sets bit 1 and clears bit 2 on the new message.
        newMsg.flags = newMsg.flags | 1;
        newMsg.flags = newMsg.flags & ~2;

        // Uses the later of the local clock and the sender's time. With a local 900 and a sender
        // 1000, it uses 1000.
        newMsg.setFallbackTimestamp(Math.max(System.currentTimeMillis(), content.getTimestamp()));
        newMsg.sendTime = content.getTimestamp();

        newMsg.body = bundle.getString("T");

        Message.AttachmentType type;
        switch (dataReader.getAttachmentType()) {
            case 1:
                type = Message.AttachmentType.IMAGE;
                break;
            case 2:
                type = Message.AttachmentType.VIDEO;
                break;
            case 3:
                type = Message.AttachmentType.AUDIO;
                break;
            case 4:
                type = Message.AttachmentType.FILE;
                break;
            default:
                type = Message.AttachmentType.NONE;
        }
        newMsg.attachmentType = type;
        newMsg.setAttachmentToken(content.attachmentToken);
        newMsg.setAttachmentHash(bundle.getBytes("AH"));
        newMsg.attachmentKey = bundle.getBytes("AK");
        AttachmentMeta meta = null;
        try {
            meta = AttachmentSerializer.deserialize(bundle.getBytes("AM"));
        } catch (CryptoException ce) {
            // unreadable attachment info is left unset
        }
        newMsg.setAttachmentMeta(meta);

        if (content.hasPayload()) {
            // Sets bit 0x20 when the envelope carried a payload, that is, a key exchange.
            newMsg.flags |= 0x20;
        }

        try {
            // Inline data is saved only for type 1. If saving fails, the message is dropped and
            // the pending-ack broadcast at the end is skipped.
            if (dataReader.getAttachmentType() == 1) {
                byte[] rawData = bundle.getBytes("AP");
                if (rawData != null) {
                    ByteArrayInputStream is = new ByteArrayInputStream(rawData);
                    File local = AppUtils.saveAttachment(getContext(), is);
                    newMsg.attachmentFile = local.getName();
                }
            }
        } catch (IOException ioe) {
            AppUtils.showErrorNotification(getContext(), "MessagingAdapter", ioe);
            newMsg = null;
        }

        if (newMsg == null) {
            return;
        }

        boolean notify = true;
        MessageStore dao = MessageStore.getInstance();

        // A false result from insertMessage means the ident was not newly stored. Mask 16 is then
        // removed from that ident, and no notification or new-message broadcast follows.
        notify = dao.insertMessage(newMsg);
        if (!notify) {
            dao.removeFlags(newMsg.ident, 16);
        }

        if (notify) {
            AppSettings settings = AppSettings.getInstance();
            String contact = newMsg.contact;
            // A notification is shown only if the setting is on (default true) and the sender is
            // not the pending target. Otherwise the message is marked notified and hidden.
            if (settings.prefs.getBoolean(settings.getStringRes(R.string.key_notifications_show), true)
                    && !contact.equals(Messenger.getPendingTarget())) {
                NotificationHelper.updateNotifications(getContext(), contact);
            } else {
                MessageStore.getInstance().markNotified(newMsg.id);
                newMsg.hidden = true;
            }
            ConnectionManager.broadcastNewMessage(getContext(), newMsg);
        }

        // Sent for every message that got this far, duplicates included.
        ConnectionManager.broadcastPendingMessageAck(getContext());
    }

    public final Context getContext() {
        return host.getContext();
    }

    @Override
    public boolean isConnected() {
        return host.isRunning();
    }

    /**
     * Returns a reader over the decrypted message fields. With a payload, the checksum holds an
     * RSA-encrypted Blowfish key; that key opens the payload, which carries the sender's public
     * key (KP) and a session key (KS). A known contact's stored public key must match KP, and the
     * session key becomes its receive key. An unknown sender is added under its own account name
     * with both keys. Without a payload, the stored receive key is used. The body is then
     * decrypted, its signature checked, and AK set to the session key.
     */
    public final AttributeReader decryptMessage(Envelope content)
            throws CryptoException {
        SecretKey key = null;
        if (content.payload != null && content.payload.length > 0) {
            if (content.checksum == null || content.payload == null) {
                throw new CryptoException(ErrorCode.MESSAGE_MISSING_BUNDLE);
            }

            byte[] data = content.checksum;

            data = CryptoUtil.runCipher(Cipher.DECRYPT_MODE, "RSA",
                    Messenger.getAccount().getPrivateKey(), null, data);

            SecretKey exchangeKey = CryptoUtil.toBlowfishKey(data);

            data = content.payload;

            data = CryptoUtil.decryptBlowfish(exchangeKey, data);

            AttachmentDataImpl bundle = (AttachmentDataImpl) AttachmentSerializer.deserialize(data);

            PublicKey senderKey = CryptoUtil.decodePublicKey(bundle.getBytes("KP"));

            key = CryptoUtil.toBlowfishKey(bundle.getBytes("KS"));

            boolean keyMatches = true;
            String account = content.sender;
            ContactKeys keys = store.findKeys(account);
            if ((keys != null) && (keys.getPublicKey() != null)) {
                if (!CryptoUtil.keysEqual(senderKey, keys.getPublicKey())) {
                    keyMatches = false;
                } else {
                    store.setRecvKey(account, key);
                }
            } else {
                store.addContact(account, account);
                store.setPublicKey(account, senderKey);
                store.setRecvKey(account, key);
            }

            if (!keyMatches) {
                throw new CryptoException(ErrorCode.STORAGE_OPERATION_FAILED);
            }

        } else {
            String account = content.sender;
            ContactKeys keys = store.findKeys(account);
            key = (keys != null) ? keys.getRecvKey() : null;
        }

        if (key == null) {
            // onMessage relies on this exact code to tell a missing key apart from other failures.
            throw new CryptoException(ErrorCode.STORAGE_MISSING_RECVKEY);
        }

        byte[] data = content.body;

        data = CryptoUtil.decryptBlowfish(key, data);

        AttachmentDataImpl bundle = (AttachmentDataImpl) AttachmentSerializer.deserialize(data);

        byte[] signedContent = bundle.getBytes("BC");
        // BS must be a signature over the BC bytes under the sender's stored public key. For a new
        // contact, that is the key stored just above.
        byte[] sig = bundle.getBytes("BS");

        String peerId = content.sender;
        ContactKeys storedKeys = store.findKeys(peerId);
        PublicKey storedKey = storedKeys != null ? storedKeys.getPublicKey() : null;
        boolean valid = CryptoUtil.verifySignature(storedKey, signedContent, sig);

        if (!valid) {
            throw new CryptoException(ErrorCode.CRYPTO_INVALID_SIGNATURE);
        }

        AttachmentMeta msg = AttachmentSerializer.deserialize(signedContent);
        // sig is reused to hold the encoded session key. Writing it as AK lets onMessage store it
        // as the message's attachment key.
        sig = key.getEncoded();

        AttachmentDataImpl messageData = (AttachmentDataImpl) msg;
        messageData.clearField("AK");
        if (sig != null) {
            messageData.fields.put("AK", sig);
        } else {
            messageData.fields.remove("AK");
        }

        return new AttributeReader(msg);
    }
}
