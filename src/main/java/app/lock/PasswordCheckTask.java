/*
 * Runs the unlock attempt as a retained task. The first parameter goes to the lock manager's
 * unlock, so a correct password also changes the shared lock state. An empty result means success
 * and an error carries the message to show.
 */
package app.lock;

import app.data.CryptoException;
import app.helper.AppUtils;
import app.ui.RetainableTask;
import app.ui.TaskResult;

import org.garlavio.messenger.Messenger;
import org.garlavio.messenger.R;
import org.garlavio.messenger.security.UnlockActivity;

public class PasswordCheckTask extends RetainableTask<String> {

    public PasswordCheckTask(UnlockActivity activity, int taskId) {
        super(activity, taskId);
    }

    @Override
    public TaskResult compute(String[] params) {
        String[] args = params;

        try {
            // On success, unlock re-arms the app lock from the saved setting and clears the
            // start-up storage lock, so isStorageLocked then reports false.
            boolean success = Messenger.getLockManager().unlock(args[0]);
            return success ? TaskResult.<Void>empty() :
                    TaskResult.ofError(AppUtils.getString(Messenger.getInstance(), R.string.security_err_wrong_password));
        } catch (CryptoException e) {
            return TaskResult.<Void>ofError(e.toString());
        }
    }
}
