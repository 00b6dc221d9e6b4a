/*
 * Runs the unlock screen's password check as a retained task. The first parameter goes to the lock
 * manager's checkPassword, which decodes the stored lock hash and verifies the password against it
 * without changing any lock state. A match yields an empty result and a mismatch yields the
 * wrong-password message.
 */
package app.lock;

import app.data.CryptoException;
import app.helper.AppUtils;
import app.ui.RetainableTask;
import app.ui.TaskResult;

import org.garlavio.messenger.Messenger;
import org.garlavio.messenger.R;
import org.garlavio.messenger.security.UnlockActivity;

public class HashPasswordCheckTask extends RetainableTask<String> {

    public HashPasswordCheckTask(UnlockActivity activity, int taskId) {
        super(activity, taskId);
    }

    @Override
    public TaskResult compute(String[] params) {
        String[] args = params;
        try {
            boolean success = Messenger.getLockManager().checkPassword(args[0]);
            return success ? TaskResult.<Void>empty() :
                    TaskResult.ofError(AppUtils.getString(Messenger.getInstance(), R.string.security_err_wrong_password));
        } catch (CryptoException e) {
            // A crypto failure is reported as the exception's own text, not as a wrong password.
            return TaskResult.<Void>ofError(e.toString());
        }
    }
}
