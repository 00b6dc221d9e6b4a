/*
 * Replaces uncaught-exception handling: on the first crash it finishes the tracked activity,
 * starts the crash info screen for the exception, then kills the process. The shared
 * CrashReporter.crashing flag makes any later or nested crash return at once. If any step throws,
 * it falls back to the previously installed handler, or kills the process when there is none.
 */
package app.crash;

import android.app.Activity;
import android.content.Intent;

import java.lang.ref.WeakReference;

public final class CrashHandler implements Thread.UncaughtExceptionHandler {
    public final Thread.UncaughtExceptionHandler defaultHandler;

    @Override
    public void uncaughtException(Thread thread, Throwable exception) {
        // The flag is set before any work, so a second crash raised while handling this one
        // returns here instead of recursing.
        if (CrashReporter.crashing) {
            return;
        }
        CrashReporter.crashing = true;
        try {
            //Try to finish current activity
            WeakReference<Activity> activityRef = CrashReporter.tracker.activityRef;
            // The tracker holds only a weak reference, so the activity may already be collected;
            // null is skipped.
            Activity targetActivity = activityRef != null ? activityRef.get() : null;
            if (targetActivity != null) {
                try {
                    targetActivity.finish();
                } catch (Exception exc) {
                    //ignore
                }
            }

            //Start crash info activity
            Intent intent = CrashReporter.createCrashIntent(CrashReporter.appContext, exception);
            CrashReporter.appContext.startActivity(intent);
            CrashReporter.killProcess();
        } catch (Throwable exc) {
            // The original exception is passed on, not the one thrown while handling it.
            if (defaultHandler != null) {
                //Use default handler, if something failed
                defaultHandler.uncaughtException(thread, exception);
            } else {
                //Kill process, no handler available
                CrashReporter.killProcess();
            }
        }
    }

    public CrashHandler(Thread.UncaughtExceptionHandler defaultHandler) {
        this.defaultHandler = defaultHandler;
    }
}
