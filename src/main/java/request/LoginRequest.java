/*
 * Builds a LOGIN request tagged with the caller's protocol version.
 */
package request;

import app.crypto.protocol.Command;
import app.crypto.protocol.Request;
import app.attachment.AttachmentDataImpl;

public class LoginRequest extends Request {

    /**
     * Writes a Boolean true straight into values under NOMESSAGEPUSH instead of going through put.
     */
    public void addNoMessagePush() {
        AttachmentDataImpl data = (AttachmentDataImpl) fields;
        data.putKey("NOMESSAGEPUSH");
        data.values.put("NOMESSAGEPUSH", true);
    }

    public LoginRequest(int protocolVersion) {
        setProtocol(protocolVersion);
        setCommand(Command.LOGIN);
    }
}
