/*
 * Registers a new account in a background task: it connects to the server, creates a random
 * 32-byte session key and a 2048-bit RSA key pair, sends both with the password in a register
 * request, and waits for the reply. register stores the session key, key pair, account id and key
 * fingerprint in fields, which compute then uses to start a session and build the
 * RegistrationResult. Any exception, including a refused registration, becomes an error result
 * carrying its toString text.
 */
package app.ui.account;

import app.attachment.AttachmentDataImpl;
import app.ui.RetainableTask;
import app.ui.TaskResult;
import app.helper.AppUtils;
import app.helper.ConnectionManager;
import app.crypto.protocol.CryptoRuntimeException;
import app.crypto.protocol.CryptoUtil;
import app.crypto.protocol.EmptyProtocolListener;
import app.crypto.protocol.Identity;
import app.crypto.protocol.ProtocolClient;
import app.crypto.protocol.ProtocolVersion;
import app.crypto.protocol.Request;
import app.protocol.ProtocolSettings;
import request.RegisterRequest;

import org.garlavio.messenger.Messenger;
import org.garlavio.messenger.R;
import org.garlavio.messenger.account.AccountRegisterActivity;

import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.atomic.AtomicBoolean;

public class RegisterTask extends RetainableTask<String> {
    /**
     * Returned as task data on success: the account id from the server's reply and the fingerprint
     * of the new public key.
     */
    public static class RegistrationResult {
        public String accountId, keyHash;
        public RegistrationResult(String accountId, String hash) {
            this.accountId = accountId;
            this.keyHash = hash;
        }
    }

    public RegisterTask(AccountRegisterActivity context, int taskId) {
        super(context, taskId);
    }
    /**
     * Filled by register in the order sessionKey, keyPair, accountId (inside the receive
     * listener), publicKeyHash; compute reads them only after register returns.
     */
    public KeyPair keyPair;
    public String accountId;
    public byte[] sessionKey;
    public String publicKeyHash;
    @Override
    public TaskResult compute(String[] data) {
        try {
            register(data[0]);
            // The session starts only after register returns normally, and that only happens once
            // onRegistered has set accountId.
            AppUtils.initSession(new Identity(accountId, sessionKey, keyPair));

            return TaskResult.ofData(new RegistrationResult(accountId, publicKeyHash));
        } catch(Exception e) {
            return TaskResult.ofError(e.toString());
        }
    }
    public final void register(String password) throws IOException {
        ProtocolClient proto = new ProtocolClient();
        // Set before connect so that this connection attempt uses the limit of 10000.
        proto.connection.connectTimeout = 10000;
        proto.connect(ProtocolSettings.host("server.example"), ProtocolSettings.port(1443), ConnectionManager.transportSecurity);
        // The session key is created after connecting; it goes into the AUTH field here and into
        // the Identity that compute builds.
        sessionKey = CryptoUtil.randomBytes(32);

        KeyPair generated = null;
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            generated = generator.generateKeyPair();
        } catch (NoSuchAlgorithmException e) {
            // the key pair stays null and is reported below
        }

        keyPair = generated;
        if(keyPair == null) {
            throw new CryptoRuntimeException("Could not generate KeyPair");
        }

        // AUTH, PASSWORD and PUBKEY are each validated before being written, and a null byte value
        // removes its key instead of storing null.
        Request request = new RegisterRequest(8);
        byte[] auth = sessionKey;
        AttachmentDataImpl data = (AttachmentDataImpl) request.fields;
        data.validateKey("AUTH");
        if (auth != null) {
            data.values.put("AUTH", auth);
        } else {
            data.values.remove("AUTH");
        }
        data.validateKey("PASSWORD");
        data.putString("PASSWORD", password);
        byte[] encoded = keyPair.getPublic().getEncoded();
        data.validateKey("PUBKEY");
        if (encoded != null) {
            data.values.put("PUBKEY", encoded);
        } else {
            data.values.remove("PUBKEY");
        }
        proto.send(request);

        // The listener runs during receive. Only a registration reply marks success, and a failed
        // request aborts with an exception.
        final AtomicBoolean flagCommandAccepted = new AtomicBoolean(false);
        proto.receive(new EmptyProtocolListener() {
            @Override
            public void onRegistered(String account) {
                flagCommandAccepted.set(true);
                accountId = account;
            }
            @Override
            public void onRequestFailed(ProtocolVersion version) {
                // Ordinal 1 gets the outdated-protocol message; every other error reports a
                // generic error.
                throw new CryptoRuntimeException(version.ordinal() != 1
                        ? "Unknown error" : AppUtils.getString(Messenger.getInstance(), R.string.err_old_protocol));
            }
        });
        // Closed once receive returns, before the flag is checked, so a reply without a
        // registration confirmation still closes the connection.
        proto.connection.close();
        if (!flagCommandAccepted.get()) {
            throw new CryptoRuntimeException("Registration failed");
        }

        // The fingerprint is computed only after the server has confirmed the registration.
        publicKeyHash = CryptoUtil.fingerprint(keyPair.getPublic());
    }
}
