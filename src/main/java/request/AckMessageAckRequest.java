/*
 * Builds an ACK_MSG_ACK request with the message id under MI. A null or empty id throws
 * IllegalArgumentException before any field is set.
 */
package request;

import android.text.TextUtils;

import app.crypto.protocol.Command;
import app.crypto.protocol.Request;
import app.attachment.AttachmentDataImpl;

public class AckMessageAckRequest extends Request {

    public AckMessageAckRequest(String messageId) {
        if(TextUtils.isEmpty(messageId))
            throw new IllegalArgumentException();

        setCommand(Command.ACK_MSG_ACK);

        AttachmentDataImpl data = (AttachmentDataImpl) fields;
        data.putKey("MI");
        data.put("MI", messageId);
    }
}
