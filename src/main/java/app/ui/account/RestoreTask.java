/*
 * Restores an account from a backup in a background task. compute expects three strings, the
 * backup text, the backup password and the account password; it decodes the identity from the
 * backup, asks the server to restore that account with the account password and the identity's
 * session key, and starts a session only when the server confirms. A missing confirmation yields
 * the wrong-account-password message, and any exception becomes an error with its toString text.
 */
package app.ui.account;

import app.attachment.AttachmentDataImpl;
import app.ui.RetainableTask;
import app.ui.TaskResult;
import app.helper.AppUtils;
import app.helper.ConnectionManager;
import app.crypto.protocol.EmptyProtocolListener;
import app.crypto.protocol.Identity;
import app.crypto.protocol.ProtocolClient;
import app.crypto.protocol.Request;
import app.protocol.ProtocolSettings;
import request.RestoreRequest;

import codec.MetaCodec;

import org.garlavio.messenger.Messenger;
import org.garlavio.messenger.R;
import org.garlavio.messenger.account.AccountRestoreActivity;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

public class RestoreTask extends RetainableTask<String> {
    public RestoreTask(AccountRestoreActivity context, int taskId) {
        super(context, taskId);
    }

    @Override
    public TaskResult compute(String[] data) {
        try {
            String backupContent = data[0];
            String backupPassword = data[1];
            String accountPassword = data[2];
            Identity identity = MetaCodec.readBackup(backupContent, backupPassword);

            // A false result is always reported as a wrong account password, though any reply
            // other than a restore confirmation also gives false.
            if(!restoreAccount(accountPassword, identity)) {
                return TaskResult.ofError(AppUtils.getString(Messenger.getInstance(), R.string.account_restore_err_wrong_account_password));
            }
            AppUtils.initSession(identity);

            // Success carries no data; the session started above is the outcome.
            return TaskResult.ofData(null);
        } catch (Exception e) {
            return TaskResult.ofError(e.toString());
        }
    }

    public final boolean restoreAccount(String accountPassword, Identity identity) throws IOException {
        ProtocolClient proto = new ProtocolClient();
        proto.setConnectTimeout(10000);
        proto.connect(ProtocolSettings.host("server.example"), ProtocolSettings.port(1443), ConnectionManager.transportSecurity);

        Request request = new RestoreRequest(8);
        request.setAccount(identity.accountId);
        request.setPassword(accountPassword);
        byte[] sessionKey = identity.sessionKey;
        AttachmentDataImpl data = (AttachmentDataImpl) request.fields;
        data.validateKey("AUTH");
        data.putBytes("AUTH", sessionKey);
        proto.send(request);

        // Set only by the onRestored callback during receive; every other reply leaves it false.
        final AtomicBoolean flagCommandAccepted = new AtomicBoolean(false);
        proto.receive(new EmptyProtocolListener() {
            @Override
            public void onRestored() {
                flagCommandAccepted.set(true);
            }
        });
        proto.connection.close();
        return flagCommandAccepted.get();
    }
}
