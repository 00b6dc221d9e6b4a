package app.helper;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Starts the messaging service whenever one of the app's activities comes to the front; the
 * service stops itself once the app has been in the background for a while.
 */
public class AppLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        ConnectionManager.startMessagingService();
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
