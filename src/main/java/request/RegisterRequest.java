/*
 * Builds a REGISTER request tagged with the given protocol version.
 */
package request;

import app.crypto.protocol.Command;
import app.crypto.protocol.Request;

public class RegisterRequest extends Request {

    public RegisterRequest(int protocolVersion) {
        setProtocol(protocolVersion);
        setCommand(Command.REGISTER);
    }
}
