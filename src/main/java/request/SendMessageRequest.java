/*
 * Builds a SEND_MSG request with the destination under D; dest is passed to put without any check.
 */
package request;

import app.crypto.protocol.Command;
import app.crypto.protocol.Request;
import app.attachment.AttachmentDataImpl;

public class SendMessageRequest extends Request {
    public SendMessageRequest(String dest) {
        setCommand(Command.SEND_MSG);

        AttachmentDataImpl data = (AttachmentDataImpl) fields;
        data.putKey("D");
        data.put("D", dest);
    }
}
