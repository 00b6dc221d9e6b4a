/*
 * Protocol listener for the service's login step. Success sets the shared stop flag; failure shows
 * the login-failure notice and leaves the flag as it is.
 */
package app.helper;

import android.content.Context;

import app.crypto.protocol.EmptyProtocolListener;

import java.util.concurrent.atomic.AtomicBoolean;

public final class ServiceStopListener extends EmptyProtocolListener {

    public final AtomicBoolean stopped;
    public final Context context;

    public ServiceStopListener(AtomicBoolean stopped, Context context) {
        this.stopped = stopped;
        this.context = context;
    }

    @Override
    public void onLoginFailed() {
        AppUtils.showLoginFailure(context);
    }

    @Override
    public void onLoggedIn() {
        // The flag is the only signal the service waits on after a successful login.
        stopped.set(true);
    }
}
