package app.ui;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.util.HashSet;
import java.util.Set;

import app.lock.AppLockManager;

/**
 * Activity that owns tasks and delegates. Tasks are detached on destroy, and retainable task ids
 * survive recreation through the instance state.
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * The normal tasks for the activity. Will be cleared when activity is destroyed.
     */
    public Set<ActivityTask<?, ?, ?>> activityTasks = new HashSet<>();
    /**
     * A list of tasks that can be retained. Their ids are saved with the instance state and
     * the tasks are re-attached when the activity is restored.
     */
    public Set<RetainableTask<?>> retainableTasks = new HashSet<>();
    /**
     * Delegates (Callbacks)
     */
    public Set<ActivityDelegate<?>> delegates;

    /**
     * Used to set a specific theme color (action bar and status bar (21+)).
     *
     * @param color The theme color.
     */
    public void setThemeColor(int color) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            //Set action bar color
            actionBar.setBackgroundDrawable(new ColorDrawable(color));
        }

        // setStatusBarColor exists from API 21, so older versions only get the action bar color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //Set status bar color
            float[] hsvTheme = new float[3];
            Color.colorToHSV(color, hsvTheme);
            // Darkens the status bar to 75% of the HSV value, so 0.8 becomes 0.6; hue and
            // saturation stay.
            hsvTheme[2] *= 0.75f; // value component
            int darkStatusBar = Color.HSVToColor(hsvTheme);
            getWindow().setStatusBarColor(darkStatusBar);
        }
    }

    @Override
    public void onDestroy() {
        //Clear activity tasks
        for (ActivityTask<?, ?, ?> task : activityTasks) {
            // Nulling the back reference makes a task that finishes later skip onResult instead of
            // reaching a destroyed activity.
            task.activity = null;
        }
        activityTasks.clear();

        boolean finishing = isFinishing();
        //Clear retainable tasks and clear task if finishing
        for (RetainableTask<?> task : retainableTasks) {
            task.activity = null;
            // A retainable task outlives a configuration change. Only when finishing does it lose
            // pendingDelivery, so its result is dropped rather than parked for a new instance.
            if (finishing) {
                task.pendingDelivery = false;
            }
        }
        retainableTasks.clear();

        //Dispatch to delegates
        if (delegates != null) {
            for (ActivityDelegate<?> delegate : delegates) {
                delegate.onDestroyed(isFinishing());
            }
        }

        super.onDestroy();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        //Dispatch to delegates
        if (delegates != null) {
            // Delegates restore before tasks are re-attached, so their state is back before
            // attachActivity dispatches a delegate event or a stored result.
            for (ActivityDelegate<?> delegate : delegates) {
                delegate.onRestoreState(savedInstanceState);
            }
        }

        //Restore retainable-tasks (A link between these old task will be established)
        int[] retainingTasks = savedInstanceState.getIntArray("RETAINING_TASKS");
        // Ids come from onSaveInstanceState. A task still running is re-bound, and a finished one
        // delivers its parked result.
        if (retainingTasks != null) {
            //Retain the running tasks of the activity
            RetainedTaskManager taskManager = RetainedTaskManager.getInstance();
            for (int taskId : retainingTasks) {
                taskManager.attachActivity(this, taskId);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        //Save retainable-tasks
        int[] retainingTasks = new int[retainableTasks.size()];
        // An empty array is still written, so a restore sees a non-null value when no tasks were
        // attached.
        int index = 0;
        for (RetainableTask<?> task : retainableTasks) {
            retainingTasks[index] = task.taskId;
            index++;
        }
        outState.putIntArray("RETAINING_TASKS", retainingTasks);

        //Dispatch to delegates
        if (delegates != null) {
            for (ActivityDelegate<?> delegate : delegates) {
                delegate.onSaveState(outState);
            }
        }
    }

    /**
     * Every delegate gets every result; filtering by requestCode is left to each delegate.
     */
    public void dispatchTaskResult(int requestCode, TaskResult result) {
        if (delegates != null) {
            for (ActivityDelegate<?> delegate : delegates) {
                delegate.onTaskResult(requestCode, result);
            }
        }
    }

    /**
     * Adds a delegate (callback) to this activity
     */
    public void addDelegate(ActivityDelegate<?> delegate) {
        // Created lazily. All dispatch methods check for null, so an activity without delegates
        // never allocates the set.
        if (delegates == null) {
            delegates = new HashSet<>();
        }
        delegates.add(delegate);
    }

    /**
     * Adds a (non-retained) task to this activity. Will be removed when activity destroyed
     */
    public void addActivityTask(ActivityTask<?, ?, ?> task) {
        activityTasks.add(task);
    }


    /**
     * Adds a (retained) task to this activity.
     */
    public void addRetainableTask(RetainableTask<?> task) {
        retainableTasks.add(task);
    }

    /**
     * Sets the title of the action bar to a certain string
     *
     * @param title The title of the action bar
     */
    public void setActionBarTitle(CharSequence title) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    public void setKeepScreenOn(boolean keepScreenOn) {
        if (keepScreenOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (delegates != null) {
            for (ActivityDelegate<?> delegate : delegates) {
                delegate.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Removes a non-retained task from this activity.
     * This method is usually called by the task itself.
     */
    public void removeActivityTask(ActivityTask<?, ?, ?> task) {
        activityTasks.remove(task);
    }

    /**
     * Removes a retained task from this activity.
     * This method is usually called by the task itself.
     */
    public void removeRetainableTask(RetainableTask<?> task) {
        retainableTasks.remove(task);
    }

    /**
     * attachActivity passes the re-attached task's requestCode as the event id.
     */
    public void dispatchDelegateEvent(int eventId) {
        if(delegates != null) {
            for (ActivityDelegate<?> delegate : delegates) {
                delegate.onDelegateEvent(eventId);
            }
        }
    }

    /**
     * Restarts this activity through the app lock manager's dispatch intent and finishes
     * this instance, if the lock manager reports it.
     */
    public void relaunchAsRoot() {
        AppLockManager lockManager = AppLockManager.getInstance();
        if (lockManager.isAppLocked()) {
            //Re-created activity
            startActivity(lockManager.createDefaultDispatchIntent(this, getIntent()));
            // Runs only after the new instance has been started, so this one is replaced rather
            // than simply closed.
            finish();
        }
    }

    /**
     * Returns false and stays open when getSupportParentActivityIntent() yields no intent. Otherwise CLEAR_TOP removes the
     * activities above the target before this one finishes.
     */
    @Override
    public boolean onSupportNavigateUp() {
        Intent upIntent = getSupportParentActivityIntent();
        if (upIntent == null) {
            return false;
        }
        upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(upIntent);
        finish();
        return true;
    }
}
