/*
 * Background task that builds a backup of the current account from the first input string and
 * returns it as task data, or returns the CryptoException message as an error.
 */
package app.ui.account;

import app.ui.BaseActivity;
import app.ui.RetainableTask;
import app.ui.TaskResult;
import app.crypto.protocol.CryptoException;

import codec.MetaCodec;

import org.garlavio.messenger.Messenger;

public class AccountDecryptTask extends RetainableTask<String> {
    public AccountDecryptTask(BaseActivity context, int taskId) {
        super(context, taskId);
    }

    @Override
    public TaskResult compute(String[] data) {
        try {
            return TaskResult.ofData(MetaCodec.createBackup(data[0], Messenger.getAccount()));
        } catch (CryptoException e) {
            return TaskResult.ofError(e.getMessage());
        }
    }
}
