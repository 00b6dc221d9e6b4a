package request;

import app.crypto.protocol.Command;
import app.crypto.protocol.Request;
import app.attachment.AttachmentDataImpl;

public class AckAttachmentRequest extends Request {
    /**
     * token is not checked here, so null or empty values go out as given.
     */
    public AckAttachmentRequest(String token) {
        setCommand(Command.ACK_ATTM);

        AttachmentDataImpl data = (AttachmentDataImpl) fields;
        data.putKey("AT");
        data.put("AT", token);
    }
}
