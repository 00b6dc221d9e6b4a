package app.helper;

import app.crypto.protocol.Command;
import app.crypto.protocol.EmptyProtocolListener;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Sets the shared flag when a store-push-token request succeeds. Any other command leaves it
 * untouched.
 */
public final class TokenStoreListener extends EmptyProtocolListener {
    public final AtomicBoolean tokenStored;

    public TokenStoreListener(AtomicBoolean tokenStored) {
        this.tokenStored = tokenStored;
    }

    @Override
    public void onRequestSucceeded(Command c) {
        // The command is compared by reference, so only that exact constant sets the flag.
        if (c == Command.STORE_PUSH_TOKEN)
            tokenStored.set(true);
    }
}
