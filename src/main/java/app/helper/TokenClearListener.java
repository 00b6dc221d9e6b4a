package app.helper;

import app.crypto.protocol.Command;
import app.crypto.protocol.EmptyProtocolListener;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Sets the shared flag when a clear-push-token request succeeds. Any other command leaves it
 * untouched.
 */
public final class TokenClearListener extends EmptyProtocolListener {
    public final AtomicBoolean tokenCleared;

    public TokenClearListener(AtomicBoolean tokenCleared) {
        this.tokenCleared = tokenCleared;
    }

    @Override
    public void onRequestSucceeded(Command c) {
        // The command is compared by reference, so only that exact constant sets the flag.
        if (c == Command.CLEAR_PUSH_TOKEN)
            tokenCleared.set(true);
    }
}
