/*
 * Records the most recently created or resumed activity, weakly, so a destroyed activity can still
 * be collected.
 */
package app.crash;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;

/**
 * Keeps a weak reference to the activity in front, so CrashHandler can finish it.
 */
public class ActivityTracker implements Application.ActivityLifecycleCallbacks {
    /**
     * Null until the first activity is created, and again once the tracked activity is destroyed.
     */
    public WeakReference<Activity> activityRef;

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        activityRef = new WeakReference<>(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        activityRef = new WeakReference<>(activity);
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
        // Clears only when the destroyed activity is the tracked one, so destroying an older
        // activity in the back stack keeps the reference to the one in front.
        if (activityRef != null && activityRef.get() == activity)
            activityRef = null;
    }
}
