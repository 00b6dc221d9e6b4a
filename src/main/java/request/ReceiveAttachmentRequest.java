/*
 * Builds a RECV_ATTM request with the access token under AT. A null or empty token throws
 * IllegalArgumentException before the command is set.
 */
package request;

import app.crypto.protocol.Command;
import app.crypto.protocol.Request;
import app.attachment.AttachmentDataImpl;

/**
 * Request an attachment by its access token.
 */
public class ReceiveAttachmentRequest extends Request {

    public ReceiveAttachmentRequest(String token) {
        if (token == null || token.isEmpty())
            throw new IllegalArgumentException();

        setCommand(Command.RECV_ATTM);

        AttachmentDataImpl data = (AttachmentDataImpl) fields;
        data.putKey("AT");
        data.put("AT", token);
    }
}
