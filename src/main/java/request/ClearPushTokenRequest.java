package request;

import app.crypto.protocol.Command;
import app.crypto.protocol.Request;

/**
 * Request to clear a push token
 */
public class ClearPushTokenRequest extends Request {

    /**
     * Carries no fields; the command alone identifies the request.
     */
    public ClearPushTokenRequest() {
        setCommand(Command.CLEAR_PUSH_TOKEN);
    }

}
