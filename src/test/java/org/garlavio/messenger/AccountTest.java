/*
 * Robolectric tests that drive the account screens through the Flow helpers, with Flow.server run
 * before each test. They cover five things: registration from the launcher through the
 * created-account screen to the main screen, the password checks on the register screen, the error
 * when the server cannot be reached, the account info screen's share buttons, and a backup
 * followed by a restore. The static helpers at the end build a fresh LaunchActivity and follow the
 * intro screen's register or restore button.
 */
package org.garlavio.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.garlavio.messenger.support.Flow.awaitNext;
import static org.garlavio.messenger.support.Flow.click;
import static org.garlavio.messenger.support.Flow.lastToast;
import static org.garlavio.messenger.support.Flow.next;
import static org.garlavio.messenger.support.Flow.openDrawerItem;
import static org.garlavio.messenger.support.Flow.sharedText;
import static org.garlavio.messenger.support.Flow.text;
import static org.garlavio.messenger.support.Flow.waitUntil;
import static org.garlavio.messenger.support.Flow.type;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import app.crypto.protocol.CryptoUtil;
import app.crypto.protocol.Identity;
import app.protocol.ProtocolSettings;

import org.garlavio.messenger.account.AccountBackupActivity;
import org.garlavio.messenger.account.AccountCreatedActivity;
import org.garlavio.messenger.account.AccountInfoActivity;
import org.garlavio.messenger.account.AccountRestoreActivity;
import org.garlavio.messenger.account.AccountIntroActivity;
import org.garlavio.messenger.account.AccountRegisterActivity;
import org.garlavio.messenger.support.Flow;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    @Before
    public void server() throws Exception {
        Flow.server();
    }

    /** Intro, register with a good password, the account screen, then the main screen. */
    @Test
    public void registerCreatesAccount() {
        // The created-account screen must show an id that passes Identity.isValidAccountId and
        // equals the stored account name. Its fingerprint must match the fingerprint of the stored
        // public key.
        AccountCreatedActivity created = awaitNext(submitRegistration(), AccountCreatedActivity.class);
        String id = ((TextView) created.findViewById(R.id.text_account_id)).getText().toString();
        assertTrue(Identity.isValidAccountId(id));
        assertEquals(id, Messenger.getAccountName());
        assertEquals(CryptoUtil.fingerprint(Messenger.getAccount().getPublicKey()),
                ((TextView) created.findViewById(R.id.text_account_fingerprint)).getText().toString());

        click(created, R.id.button_ok);
        next(created, MainActivity.class);
    }

    @Test
    public void registerRejectsBadPasswordsWithoutSending() {
        AccountRegisterActivity register = openRegister();
        // Two eight-character passwords that differ only in the last character must fail the match
        // check.
        type(register, R.id.edit_register_password, "12345678");
        type(register, R.id.edit_register_confirm, "12345679");
        click(register, R.id.button_register);
        assertEquals(register.getString(R.string.password_no_match), lastToast());

        // Seven matching characters pass the match check but must fail the minimum-length check.
        type(register, R.id.edit_register_confirm, "1234567");
        type(register, R.id.edit_register_password, "1234567");
        click(register, R.id.button_register);
        assertEquals(register.getString(R.string.password_too_short), lastToast());

        // A new char array holds only '\0', so the replace gives 129 'x' characters, which the
        // screen must reject as too long.
        String tooLong = new String(new char[129]).replace('\0', 'x');
        type(register, R.id.edit_register_password, tooLong);
        type(register, R.id.edit_register_confirm, tooLong);
        click(register, R.id.button_register);
        assertEquals(register.getString(R.string.password_too_long), lastToast());
        // These checks come after all three rejections, so they show that none of the attempts
        // started a screen or stored an account.
        assertNull(shadowOf(register).getNextStartedActivity());
        assertNull(Messenger.getAccountName());
    }

    @Test
    public void registerWithoutServerShowsError() {
        // ProtocolSettings.server overrides the host and port of every connection, so registration
        // goes to localhost:1, where nothing is expected to listen. The register button becoming
        // visible again marks the end of the attempt, and the toast must name ConnectException.
        ProtocolSettings.server = "localhost:1";
        AccountRegisterActivity register = submitRegistration();
        waitUntil(() -> register.findViewById(R.id.button_register).getVisibility() == View.VISIBLE);
        assertTrue(lastToast().contains("ConnectException"));
        assertNull(Messenger.getAccountName());
    }

    /** Account info from the drawer, its two share buttons, then a backup and a restore of it. */
    @Test
    public void infoBackupAndRestore() {
        MainActivity main = register();
        String id = Messenger.getAccountName();
        String fingerprint = CryptoUtil.fingerprint(Messenger.getAccount().getPublicKey());
        // The drawer's profile item opens the info screen. Both share buttons must send exactly
        // the id and the fingerprint it displays.
        AccountInfoActivity info = openDrawerItem(main, R.id.nav_profile, AccountInfoActivity.class);
        assertEquals(id, text(info, R.id.text_account_id));
        assertEquals(fingerprint, text(info, R.id.text_account_fingerprint));
        click(info, R.id.button_share_account_id);
        assertEquals(id, sharedText(info));
        click(info, R.id.button_share_account_fingerprint);
        assertEquals(fingerprint, sharedText(info));

        // The backup menu item opens a dialog. Both password fields get the same text before the
        // positive button confirms.
        shadowOf(info).clickMenuItem(R.id.menu_create_backup);
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_password)).setText("backup secret");
        ((EditText) dialog.findViewById(R.id.edit_password_confirm)).setText("backup secret");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // held until the screen is checked: only the progress bar shows before the backup is made
        List<Runnable> backgroundWork = new ArrayList<>();
        // The background work of the backup screen is collected instead of run, which lets the
        // test see the screen in its waiting state. The executor is reset right after the screen
        // starts, so later tasks run normally.
        ShadowPausedAsyncTask.overrideExecutor(backgroundWork::add);
        AccountBackupActivity backup = next(info, AccountBackupActivity.class);
        ShadowPausedAsyncTask.overrideExecutor(null);
        assertEquals(View.VISIBLE, backup.progressBar.getVisibility());
        assertEquals(View.GONE, backup.backupView.getVisibility());
        assertEquals(View.GONE, backup.shareButton.getVisibility());
        // Running the held work now must produce the backup text and hide the progress bar.
        backgroundWork.forEach(Runnable::run);
        waitUntil(() -> backup.backupText != null);
        assertEquals(View.GONE, backup.progressBar.getVisibility());
        click(backup, R.id.button_share_account_backup);
        assertEquals(backup.backupText, sharedText(backup));

        PlatformMessenger.freshInstall();
        // The restore tries a wrong backup password, then a wrong account password, then both
        // correct. Only the last attempt may store an account, and it must bring back the same id
        // and fingerprint.
        AccountRestoreActivity restore = openRestore();
        type(restore, R.id.edit_backup_content, backup.backupText);
        type(restore, R.id.edit_backup_password, "wrong secret");
        type(restore, R.id.edit_account_password, "correct horse");
        click(restore, R.id.button_restore);
        // No toast is checked for the wrong backup password. The restore button reappearing marks
        // the end of the attempt.
        waitUntil(() -> restore.findViewById(R.id.button_restore).getVisibility() == View.VISIBLE);
        assertNull(Messenger.getAccountName());

        type(restore, R.id.edit_backup_password, "backup secret");
        type(restore, R.id.edit_account_password, "wrong horse");
        click(restore, R.id.button_restore);
        // With the correct backup password, a wrong account password must show its own error
        // message and still store no account.
        waitUntil(() -> restore.getString(R.string.account_restore_err_wrong_account_password).equals(lastToast()));
        assertNull(Messenger.getAccountName());

        type(restore, R.id.edit_account_password, "correct horse");
        click(restore, R.id.button_restore);
        awaitNext(restore, MainActivity.class);
        assertEquals(restore.getString(R.string.account_restore_success), lastToast());
        assertEquals(id, Messenger.getAccountName());
        assertEquals(fingerprint, CryptoUtil.fingerprint(Messenger.getAccount().getPublicKey()));
    }

    /** Registers a new account from the launcher and returns the main screen it leads to. */
    public static MainActivity register() {
        AccountCreatedActivity created = awaitNext(submitRegistration(), AccountCreatedActivity.class);
        click(created, R.id.button_ok);
        return next(created, MainActivity.class);
    }

    /** Opens the register screen from the launcher and submits a good password on it. */
    static AccountRegisterActivity submitRegistration() {
        AccountRegisterActivity register = openRegister();
        type(register, R.id.edit_register_password, "correct horse");
        type(register, R.id.edit_register_confirm, "correct horse");
        click(register, R.id.button_register);
        return register;
    }

    public static AccountRestoreActivity openRestore() {
        // No account is stored at this point, so the launcher must start the intro screen, and the
        // restore button leads to the restore screen.
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        AccountIntroActivity intro = next(launch, AccountIntroActivity.class);
        click(intro, R.id.button_restore);
        return next(intro, AccountRestoreActivity.class);
    }

    public static AccountRegisterActivity openRegister() {
        // As with openRestore, a new LaunchActivity leads to the intro screen, whose register
        // button opens the register screen.
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        AccountIntroActivity intro = next(launch, AccountIntroActivity.class);
        click(intro, R.id.button_register);
        return next(intro, AccountRegisterActivity.class);
    }
}
