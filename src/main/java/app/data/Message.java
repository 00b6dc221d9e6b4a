/*
 * Represents one chat message in memory and passes it between Android components as a Parcelable.
 * Bit tests on flags decide direction, deletion, expiry and whether an attachment still needs
 * fetching. The two code-backed enums match the ATTACHMENT_TYPE and ATTACHMENT_STATE integers in
 * the database. writeToParcel and the Parcel constructor must handle the same fields in the same
 * order. Byte arrays travel as a length followed by data, and the attachment meta passes through
 * AttachmentSerializer.
 */
package app.data;

import android.os.Parcel;
import android.os.Parcelable;

import codec.AttachmentSerializer;
import app.attachment.AttachmentMeta;
import app.crypto.protocol.CryptoException;

public class Message implements Parcelable {
    public enum DeliveryStatus {
        ERROR,
        PENDING,
        TRANSMITTED,
        ACKNOWLEDGED
    }

    /**
     * The codes are the values stored in ATTACHMENT_TYPE; AttachmentSql writes IMAGE's code 1.
     */
    public enum AttachmentType {
        NONE(0),
        IMAGE(1),
        VIDEO(2),
        AUDIO(3),
        FILE(4);

        public int code;

        AttachmentType(int code) {
            this.code = code;
        }

        /**
         * Searches values() in order; an unknown code such as 7 falls back to NONE instead of
         * throwing.
         */
        public static AttachmentType fromCode(int code) {
            for (AttachmentType attachment : values()) {
                if (attachment.code == code) {
                    return attachment;
                }
            }

            return NONE;
        }
    }

    /**
     * Codes 0 to 3 match ATTACHMENT_STATE as written by AttachmentSql; FAILED uses -1.
     */
    public enum AttachmentState {
        DEFAULT(0),
        RETRIEVED(1),
        ACKNOWLEDGED(2),
        COMPRESSED(3),
        FAILED(-1);

        public int code;

        AttachmentState(int code) {
            this.code = code;
        }

        /**
         * An unknown code falls back to DEFAULT.
         */
        public static AttachmentState fromCode(int code) {
            for (AttachmentState st : values()) {
                if (st.code == code) {
                    return st;
                }
            }

            return DEFAULT;
        }
    }

    public long id;
    public String contact;
    public String ident;
    /**
     * Bits tested here are 1 for outgoing, 2 in isFullyReceived, 8 for expiring and 0x10 for
     * deleted.
     */
    public int flags;
    public String body;
    public long sendTime;
    /**
     * Read only by getTimestamp, and only for outgoing messages whose sendTime is still 0.
     */
    public long fallbackTimestamp;

    public AttachmentType attachmentType;
    public AttachmentState attachmentState;
    public String attachmentToken;

    public byte[] attachmentHash;

    public String attachmentFile;

    public byte[] attachmentKey;

    public AttachmentMeta attachmentMeta;

    public boolean hidden;

    public byte retryCount;

    public Message(String contact) {
        this.id = 0;
        this.contact = contact;
        this.ident = null;
        this.flags = 0;
        this.body = null;
        this.sendTime = 0;
        this.fallbackTimestamp = 0;
        this.attachmentType = AttachmentType.NONE;
        this.attachmentState = AttachmentState.DEFAULT;
        this.attachmentToken = null;
        this.attachmentHash = null;
        this.attachmentFile = null;
        this.attachmentKey = null;
        this.attachmentMeta = null;
        this.retryCount = 0;
    }

    /**
     * For an outgoing message with sendTime 0 and fallbackTimestamp 1000 this returns 1000; an
     * incoming message returns sendTime as is, even when it is 0.
     */
    public long getTimestamp() {
        if (isOutgoing()) {
            // fallback value in case of default sent time
            return sendTime == 0 ? fallbackTimestamp : sendTime;
        } else {
            return sendTime;
        }
    }

    public void setAttachmentMeta(AttachmentMeta meta) {
        this.attachmentMeta = meta;
    }

    public void setAttachmentToken(String token) {
        this.attachmentToken = token;
    }

    public void setAttachmentHash(byte[] hash) {
        this.attachmentHash = hash;
    }

    public void setFallbackTimestamp(long timestamp) {
        this.fallbackTimestamp = timestamp;
    }

    /**
     * Needs a local file path and one of RETRIEVED, ACKNOWLEDGED or COMPRESSED; DEFAULT and FAILED
     * count as unavailable.
     */
    public boolean isAttachmentAvailable() {
        if (this.attachmentFile == null) {
            return false;
        }

        switch (this.attachmentState) {
            case ACKNOWLEDGED:
            case COMPRESSED:
            case RETRIEVED:
                return true;
            default:
                return false;
        }
    }

    public boolean isDeleted() {
        return (flags & 0x10) != 0;
    }

    /**
     * True if flag bit 2 is set, the token is empty according to AttachmentSerializer.isEmpty, or
     * the state is RETRIEVED or ACKNOWLEDGED. For example, flags 0, a token "abc" and state
     * COMPRESSED give false.
     */
    public boolean isFullyReceived() {
        final boolean receivedAttachment =
                (flags & 2) != 0 ||
                AttachmentSerializer.isEmpty(attachmentToken) ||
                attachmentState == AttachmentState.RETRIEVED ||
                attachmentState == AttachmentState.ACKNOWLEDGED;

        return receivedAttachment;
    }

    public boolean isOutgoing() {
        return (flags & 1) != 0;
    }

    public boolean isExpiring() {
        return (flags & 8) != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(id);
        out.writeString(contact);
        out.writeString(ident);
        out.writeInt(this.flags);
        out.writeLong(sendTime);
        out.writeLong(fallbackTimestamp);
        out.writeString(body);
        out.writeInt(attachmentType.code);
        out.writeInt(attachmentState.code);

        out.writeString(attachmentToken);
        out.writeString(attachmentFile);

        // A null or empty array is written as length 0 with no data. The reader skips lengths of
        // 0, so an empty array comes back as null.
        out.writeInt(attachmentHash != null ? attachmentHash.length : 0);
        if (attachmentHash != null && attachmentHash.length > 0) {
            out.writeByteArray(attachmentHash);
        }

        out.writeInt(attachmentKey != null ? attachmentKey.length : 0);
        if (attachmentKey != null && attachmentKey.length > 0) {
            out.writeByteArray(attachmentKey);
        }

        // If serialize returns null or an empty array, only a length of 0 is written.
        final byte[] attachmentMetaSerialized = AttachmentSerializer.serialize(attachmentMeta);
        out.writeInt(attachmentMetaSerialized != null ? attachmentMetaSerialized.length : 0);
        if (attachmentMetaSerialized != null && attachmentMetaSerialized.length > 0) {
            out.writeByteArray(attachmentMetaSerialized);
        }
    }

    /**
     * Android's Parcelable contract needs this static CREATOR to rebuild messages and arrays of
     * them.
     */
    public static final Creator<Message> CREATOR = new Creator<Message>() {
        @Override
        public Message createFromParcel(Parcel parcel) {
            return new Message(parcel);
        }

        @Override
        public Message[] newArray(int i) {
            return new Message[i];
        }
    };

    /**
     * Reads each field in exactly the order writeToParcel writes it; any mismatch shifts every
     * later read.
     */
    public Message(Parcel parcel) {
        this.id = parcel.readLong();
        this.contact = parcel.readString();
        this.ident = parcel.readString();
        this.flags = parcel.readInt();
        this.sendTime = parcel.readLong();
        this.fallbackTimestamp = parcel.readLong();
        this.body = parcel.readString();
        this.attachmentType = AttachmentType.fromCode(parcel.readInt());
        this.attachmentState = AttachmentState.fromCode(parcel.readInt());

        this.attachmentToken = parcel.readString();
        this.attachmentFile = parcel.readString();

        final int attachmentHashLength = parcel.readInt();
        if (attachmentHashLength > 0) {
            // writeByteArray also stores its own length, and readByteArray checks that length
            // against this array's size, so the explicit length must match.
            this.attachmentHash = new byte[attachmentHashLength];
            parcel.readByteArray(this.attachmentHash);
        }

        final int attachmentKeyLength = parcel.readInt();
        if (attachmentKeyLength > 0) {
            this.attachmentKey = new byte[attachmentKeyLength];
            parcel.readByteArray(this.attachmentKey);
        }

        // Serialized attachmentMeta; a length of 0 means none was written.
        final int attachmentMetaSerializedLength = parcel.readInt();
        if (attachmentMetaSerializedLength > 0) {
            final byte[] attachmentMetaSerialized = new byte[attachmentMetaSerializedLength];
            parcel.readByteArray(attachmentMetaSerialized);

            try {
                this.attachmentMeta = AttachmentSerializer.deserialize(attachmentMetaSerialized);
            } catch (CryptoException e) {
                // attachment info stays unset
            }
        }
    }

}
