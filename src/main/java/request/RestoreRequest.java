/*
 * Builds a RESTORE request tagged with the given protocol version.
 */
package request;

import app.crypto.protocol.Command;
import app.crypto.protocol.Request;

public class RestoreRequest extends Request {

    public RestoreRequest(int protocolVersion) {
        setProtocol(protocolVersion);
        setCommand(Command.RESTORE);
    }
}
