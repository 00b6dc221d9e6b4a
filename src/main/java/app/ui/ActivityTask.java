/*
 * AsyncTask bound to a BaseActivity: it registers itself with the activity and passes its result
 * to onResult, unless the activity was destroyed and BaseActivity has nulled the field.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

public abstract class ActivityTask<ActivityType extends BaseActivity, ParamType, ResultType>
        extends AsyncTask<ParamType, Void, ResultType> {

    /** The activity of this task; null once the activity is destroyed */
    @SuppressLint("StaticFieldLeak")
    public ActivityType activity;

    public ActivityTask(ActivityType activity) {
        super();

        if (activity == null) {
            throw new NullPointerException();
        }

        this.activity = activity;
        this.activity.addActivityTask(this);
    }

    public void onResult(ResultType result) {

    }

    @Override
    public final void onPostExecute(ResultType result) {
        // After the activity is destroyed, the result is dropped and onResult never runs.
        if (this.activity == null) {
            return;
        }

        // Removing the task first keeps finished tasks out of the activity's set.
        this.activity.removeActivityTask(this);
        onResult(result);
    }
}
