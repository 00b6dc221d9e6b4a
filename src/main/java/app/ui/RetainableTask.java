/*
 * AsyncTask whose result survives activity recreation. It takes an id from RetainedTaskManager and
 * registers with both the manager and the activity. On completion it unregisters and delivers the
 * result to the attached activity. If none is attached and delivery is still pending, it parks the
 * result in the manager, and attachActivity hands it out later.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

public abstract class RetainableTask<ParamType> extends AsyncTask<ParamType, Void, TaskResult> {

    public abstract TaskResult compute(ParamType[] params);

    @SuppressLint("StaticFieldLeak")
    public BaseActivity activity;

    public int taskId;
    public int requestCode;

    public boolean pendingDelivery;

    public RetainableTask(BaseActivity activity, int requestCode) {
        RetainedTaskManager retainedTaskManager = RetainedTaskManager.getInstance();
        this.activity = activity;
        // BaseActivity saves this id, not the object, in its instance state to find the task
        // again.
        this.taskId = retainedTaskManager.nextRequestId();
        this.requestCode = requestCode;
        this.pendingDelivery = true;

        this.activity.addRetainableTask(this);
        retainedTaskManager.registerTask(this);
    }

    @Override
    public TaskResult doInBackground(ParamType[] params) {
        return compute(params);

    }

    @Override
    public void onPostExecute(TaskResult result) {
        RetainedTaskManager taskManager = RetainedTaskManager.getInstance();

        //Unregister task from retained manager
        taskManager.unregisterTask(this);

        BaseActivity activity = this.activity;
        if (activity != null) {
            activity.removeRetainableTask(this);
            //Dispatch result
            activity.dispatchTaskResult(requestCode, result);
        } else if (pendingDelivery) {
            // A finishing activity clears pendingDelivery on destroy, so such results are dropped;
            // requestCode is copied in because the parked result is later dispatched without the
            // task.
            result.requestCode = requestCode;
            taskManager.storeResult(this, result);
        }
    }
}
