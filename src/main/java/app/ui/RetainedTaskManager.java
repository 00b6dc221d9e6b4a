/*
 * Process-wide registry that links retainable tasks to activities across recreation. Tasks are
 * kept by id while running. Results that finish without an activity are parked by id until an
 * activity restored with that id calls attachActivity. Access to the maps and the counter goes
 * through lock.
 */
package app.ui;

import android.annotation.SuppressLint;

import java.util.HashMap;
import java.util.Map;

public final class RetainedTaskManager {
    public static RetainedTaskManager instance = null;

    public final Object lock = new Object();

    @SuppressLint("UseSparseArrays")
    public Map<Integer, RetainableTask<?>> runningTasks = new HashMap<>();

    @SuppressLint("UseSparseArrays")
    public Map<Integer, TaskResult> pendingResults = new HashMap<>();

    public int requestCounter = 0;

    public static RetainedTaskManager getInstance() {
        synchronized (RetainedTaskManager.class) {
            // Created lazily under the class lock, so concurrent first calls share one instance.
            if (instance == null) {
                instance = new RetainedTaskManager();
            }
            return instance;
        }
    }

    public int nextRequestId() {
        synchronized (lock) {
            this.requestCounter++;
            // Once the counter passes Integer.MAX_VALUE it wraps negative and restarts at 1,
            // keeping ids positive: MAX_VALUE is followed by 1.
            if (this.requestCounter < 0) {
                this.requestCounter = 1;
            }
            return this.requestCounter;
        }
    }

    public void registerTask(RetainableTask<?> task) {
        synchronized (lock) {
            this.runningTasks.put(task.taskId, task);
        }
    }

    public void unregisterTask(RetainableTask<?> task) {
        synchronized (lock) {
            this.runningTasks.remove(task.taskId);
        }
    }

    public void storeResult(RetainableTask<?> task, TaskResult result) {
        synchronized (lock) {
            this.pendingResults.put(task.taskId, result);
        }
    }

    /**
     * A running task is re-bound to the new activity, which gets a delegate event carrying its
     * request code. Otherwise a parked result is removed, so it is delivered only once, and
     * dispatched outside the lock; unknown ids do nothing.
     */
    public void attachActivity(BaseActivity activity, int taskId) {
        TaskResult pendingResult = null;
        RetainableTask<?> task;
        synchronized (lock) {
            task = this.runningTasks.get(taskId);
            if (task != null) {
                //Task found
                activity.addRetainableTask(task);
                task.activity = activity;
                activity.dispatchDelegateEvent(task.requestCode);
                return;
            }
            pendingResult = this.pendingResults.remove(taskId);
        }
        if (pendingResult != null) {
            //Dispatch pending result
            activity.dispatchTaskResult(pendingResult.requestCode, pendingResult);
        }
    }
}
