/*
 * Holds a message's sender, id, body, payload, checksum, attachment token and timestamp. The
 * constructor reads each one once from an attribute map under a short tag such as "MI" or "TS".
 * AttributeReader keeps a map and reads a single byte from it on request. Both cast the
 * AttachmentMeta to AttachmentDataImpl, so any other implementation fails with ClassCastException.
 */
package app.crypto.protocol;

import app.attachment.AttachmentDataImpl;
import app.attachment.AttachmentMeta;

public class Envelope {
    public String sender;
    public String messageId;
    public byte[] body;
    public byte[] payload;
    public byte[] checksum;
    public String attachmentToken;
    public long timestamp;

    public Envelope(AttachmentMeta in) {
        AttachmentDataImpl data = (AttachmentDataImpl) in;
        sender = data.getString("S");
        messageId = data.getString("MI");
        body = data.getBytes("B");
        payload = data.getBytes("C");
        checksum = data.getBytes("CK");
        attachmentToken = data.getString("AT");
        timestamp = data.getLong("TS");
    }

    public String getMessageId() {
        return messageId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * True only for a non-null, non-empty payload, so an empty array counts the same as none.
     */
    public boolean hasPayload() {
        return payload != null && payload.length > 0;
    }

    public static class AttributeReader {
        public AttachmentMeta reader;

        public AttributeReader(AttachmentMeta reader) {
            this.reader = reader;
        }

        public byte getAttachmentType() {
            return ((AttachmentDataImpl) reader).getByte("AT");
        }
    }
}
