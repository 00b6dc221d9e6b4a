/*
 * Handles login and protocol failures by posting the matching AppUtils notification and clearing
 * the shared inProgress flag that the caller passed in. Only the ProtocolVersion with ordinal 1
 * leads to the old-version notification, but every failure clears the flag.
 */
package app.helper;

import app.crypto.protocol.ProtocolVersion;

import java.util.concurrent.atomic.AtomicBoolean;

import org.garlavio.messenger.Messenger;

public final class ProtocolHandler extends MessagingAdapter {
    public final AtomicBoolean inProgress;

    public ProtocolHandler(AdapterHost host, AtomicBoolean progressIndicator) {
        super(host);

        this.inProgress = progressIndicator;
    }

    @Override
    public void onLoginFailed() {
        AppUtils.showLoginFailure(Messenger.getInstance());
        inProgress.set(false);
    }

    @Override
    public void onRequestFailed(ProtocolVersion version) {
        if(version.ordinal() == 1) {
            AppUtils.showOldVersionError(Messenger.getInstance());
        }
        inProgress.set(false);
    }
}
