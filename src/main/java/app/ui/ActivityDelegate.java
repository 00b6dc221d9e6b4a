/*
 * Base for callbacks attached to a BaseActivity: the constructor registers the delegate, and the
 * activity then forwards lifecycle, task-result, activity-result and custom events to these hooks,
 * which do nothing unless overridden.
 */
package app.ui;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;

public class ActivityDelegate<T extends BaseActivity> {
    public T activity;

    public <V extends View> V findView(int id) {
        return activity.findViewById(id);
    }

    public PackageManager getPackageManager() {
        return activity.getPackageManager();
    }

    public ActivityDelegate(T activity) {
        super();
        this.activity = activity;
        // Registering in the constructor wires up every instance as soon as it is created; a null
        // activity throws here.
        this.activity.addDelegate(this);
    }

    public void onTaskResult(int requestCode, TaskResult result) {
    }

    public void onRestoreState(Bundle savedInstanceState) {
    }

    public void onSaveState(Bundle outState) {

    }

    /**
     * isFinishing tells whether the activity is going away for good rather than being recreated.
     */
    public void onDestroyed(boolean isFinishing) {

    }

    public void onDelegateEvent(int eventId) {

    }


    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }
}
