package request;

import app.crypto.protocol.Command;
import app.crypto.protocol.Request;
import app.core.codec.attachment.AttachmentDataImpl;

public class AckMessageAckRequest extends Request {

    public AckMessageAckRequest(String messageId) {
        // Validation runs before anything is set, so a rejected id builds no partial request.
        if(c.b.a.b.l1.e_2.c(messageId))
            throw new IllegalArgumentException();

        setCommand(Command.ACK_MSG_ACK);

        AttachmentDataImpl data = (AttachmentDataImpl) fields;
        data.putKey("MI");
        data.put("MI", messageId);
    }
}
