/*
 * Builds a STORE_PUSH_TOKEN request with the provider code under PUSHTYPE and the token under
 * PUSHTOKEN.
 */
package request;

import app.crypto.protocol.Command;
import app.crypto.protocol.PushProvider;
import app.crypto.protocol.Request;
import app.attachment.AttachmentDataImpl;

/**
 * Request to save a push token.
 */
public class StorePushTokenRequest extends Request {

    public StorePushTokenRequest(PushProvider type, String token) {
        setCommand(Command.STORE_PUSH_TOKEN);

        AttachmentDataImpl data = (AttachmentDataImpl) fields;
        data.putKey("PUSHTYPE");
        // Only the low 8 bits of the code are kept as a byte, so a code of 258 would be stored as
        // 2.
        data.values.put("PUSHTYPE", (byte)(type.code & 0xFF));

        // tokenData is the same fields object as data, so both keys end up on one object.
        AttachmentDataImpl tokenData = (AttachmentDataImpl) fields;
        tokenData.putKey("PUSHTOKEN");
        tokenData.put("PUSHTOKEN", token);
    }

}
