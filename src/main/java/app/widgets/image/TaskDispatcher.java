package app.widgets.image;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.lifecycle.LifecycleOwner;

/**
 * Runs image results on the main thread, and finds the lifecycle that image work is bound to.
 */
public class TaskDispatcher {
    public static final Handler handler = new Handler(Looper.getMainLooper());

    public static void post(Runnable task) {
        handler.post(task);
    }

    /** The activity (or other lifecycle owner) that the view's context belongs to; null if none. */
    public static LifecycleOwner findLifecycleOwner(View view) {
        Context context = view.getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof LifecycleOwner)
                return (LifecycleOwner) context;
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
