/*
 * Shared crash state and helpers used by CrashHandler: a re-entry flag, the application context,
 * the activity tracker, a builder for the crash screen intent and a process kill.
 */
package app.crash;

import android.content.Context;
import android.content.Intent;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.garlavio.messenger.support.CrashInfoActivity;

public final class CrashReporter {
    public static boolean crashing;
    public static Context appContext;
    public static ActivityTracker tracker;

    public static Intent createCrashIntent(Context context, Throwable exc) {
        String title = exc.getClass().getSimpleName();
        //Stacktrace
        StringWriter stringWriter = new StringWriter();
        exc.printStackTrace(new PrintWriter(stringWriter));
        String detail = stringWriter.toString();
        // Keeps the extra bounded at 65536 characters; for example, a 100000-character trace is
        // cut to its first 65536.
        if (detail.length() > 1024 * 64) {
            detail = detail.substring(0, 1024 * 64);
        }

        Intent intent = new Intent(context, CrashInfoActivity.class);
        // NEW_TASK lets the intent start from the application context; CLEAR_TASK drops the
        // activities already in that task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("TITLE", title);
        intent.putExtra("DETAIL", detail);
        return intent;
    }

    public static void killProcess() {
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(10);
    }
}
