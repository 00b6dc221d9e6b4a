/*
 * Builds a PING request that carries only its command.
 */
package request;

import app.crypto.protocol.Command;
import app.crypto.protocol.Request;

public class PingRequest extends Request {
    public PingRequest() {
        setCommand(Command.PING);
    }
}
