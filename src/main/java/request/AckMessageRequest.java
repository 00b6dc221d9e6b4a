/*
 * Builds an ACK_MSG request with fields S (account), D (hash bytes) and MI (message id). An empty
 * or null hash or id throws IllegalArgumentException, but account is not checked.
 */
package request;

import android.text.TextUtils;

import app.crypto.protocol.Command;
import app.crypto.protocol.Request;
import app.attachment.AttachmentDataImpl;

public class AckMessageRequest extends Request {

    public AckMessageRequest(String account, byte[] hash, String messageId) {
        if(hash == null || hash.length == 0 || TextUtils.isEmpty(messageId))
            throw new IllegalArgumentException();

        setCommand(Command.ACK_MSG);

        AttachmentDataImpl data = (AttachmentDataImpl) fields;
        data.putKey("S");
        data.put("S", account);

        data.putKey("D");
        data.put("D", hash);

        data.putKey("MI");
        data.put("MI", messageId);
    }
}
