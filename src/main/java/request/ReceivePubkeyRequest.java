/*
 * Builds a RECV_PUBKEY request that names the account under ACCOUNT. A null or empty account
 * throws IllegalArgumentException before the command is set.
 */
package request;

import android.text.TextUtils;

import app.crypto.protocol.Command;
import app.crypto.protocol.Request;
import app.attachment.AttachmentDataImpl;

public class ReceivePubkeyRequest extends Request {

    public ReceivePubkeyRequest(String account) {
        if(TextUtils.isEmpty(account))
            throw new IllegalArgumentException();

        setCommand(Command.RECV_PUBKEY);

        AttachmentDataImpl data = (AttachmentDataImpl) fields;
        data.putKey("ACCOUNT");
        data.put("ACCOUNT", account);
    }
}
