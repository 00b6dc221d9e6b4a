package request;

import app.crypto.protocol.Command;
import app.crypto.protocol.Request;
import app.attachment.AttachmentDataImpl;

public class SendMessageRequest extends Request {
    /**
     * Only dest is written into the request fields.
     */
    public SendMessageRequest(String dest, SendMessageOptions options) {
        setCommand(Command.SEND_MSG);

        AttachmentDataImpl data = (AttachmentDataImpl) fields;
        data.putKey("D");
        data.put("D", dest);
    }
}
