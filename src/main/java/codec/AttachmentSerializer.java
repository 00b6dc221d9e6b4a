/*
 * Turns an attachment field bundle into bytes with ValueCodec, and turns the bytes back into a
 * bundle with MessageParser. It also holds small text helpers for the chat list. MetaCodec uses
 * serialize and deserialize as an inverse pair for its backup bundle. deserialize feeds the bytes
 * to the parser as if they had arrived in a reader, and it accepts only a COMPLETE result.
 */
package codec;

import android.content.Context;
import android.text.TextUtils;

import org.garlavio.messenger.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteOrder;

import app.attachment.AttachmentMeta;
import app.crypto.protocol.CryptoException;
import app.data.Message;
import app.protocol.ParseResult;
import app.protocol.decode.ByteReader;
import app.protocol.decode.MessageParser;
import app.protocol.decode.ValueCodec;

/**
 * Stores a field bundle as bytes in the wire format of ValueCodec and reads it back with
 * MessageParser.
 */
public class AttachmentSerializer {
    public static byte[] serialize(AttachmentMeta meta) {
        // A null bundle gives null, and so does a write failure below, so callers get null instead
        // of an exception.
        if (meta == null)
            return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ValueCodec.writeMessage(meta, out);
        } catch (IOException e) {
            return null;
        }
        return out.toByteArray();
    }

    public static AttachmentMeta deserialize(byte[] data) throws CryptoException {
        if (data == null)
            throw new CryptoException(CryptoException.ErrorCode.MESSAGE_MISSING_BUNDLE);
        // The buffer is sized to the input and marked fully written, so the parser sees exactly
        // the array's bytes as available data.
        ByteReader reader = new ByteReader(ByteOrder.BIG_ENDIAN, data.length);
        System.arraycopy(data, 0, reader.buffer, 0, data.length);
        reader.written = data.length;
        MessageParser parser = new MessageParser();
        try {
            // AGAIN and INVALID both fall through to the decoding failure below. A runtime error
            // raised inside the parser gets the same error code, with the cause attached.
            if (parser.parse(reader) == ParseResult.COMPLETE)
                return parser.target;
        } catch (RuntimeException e) {
            throw new CryptoException(CryptoException.ErrorCode.DATASET_DECODING_FAILED, e);
        }
        throw new CryptoException(CryptoException.ErrorCode.DATASET_DECODING_FAILED);
    }

    public static boolean isEmpty(String text) {
        return TextUtils.isEmpty(text);
    }

    public static boolean isReservedAddress(String address) {
        return isEmpty(address);
    }

    /**
     * The chat list's preview: the body of a text message, or the name of the attachment kind.
     */
    public static String formatPreview(Context context, String body, Message.AttachmentType type) {
        // type must not be null, because a switch on a null enum throws NullPointerException. Any
        // type not listed returns the body unchanged.
        switch (type) {
            case IMAGE:
                return context.getString(R.string.chat_attm_image);
            case VIDEO:
                return context.getString(R.string.chat_attm_video);
            case AUDIO:
                return context.getString(R.string.chat_attm_audio);
            case FILE:
                return context.getString(R.string.chat_attm_file);
            default:
                return body;
        }
    }
}
