package app.protocol;

import java.io.IOException;

/**
 * A protocol or connection state error. It is an IOException, so the callers that close the
 * connection on I/O errors close it on these too.
 */
public class ProtocolException extends IOException {
    public enum Reason {
        ALREADY_CONNECTED,
        INVALID_HOSTNAME,
        NOT_CONNECTED,
        PROTOCOL
    }

    public final Reason reason;

    public ProtocolException(Reason reason) {
        super(reason.name());
        this.reason = reason;
    }

    public ProtocolException(String message) {
        super(message);
        this.reason = Reason.PROTOCOL;
    }
}
