package org.garlavio.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.garlavio.messenger.support.Flow.awaitNext;
import static org.garlavio.messenger.support.Flow.click;
import static org.garlavio.messenger.support.Flow.lastToast;
import static org.garlavio.messenger.support.Flow.next;
import static org.garlavio.messenger.support.Flow.type;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.crypto.protocol.Identity;

import org.garlavio.messenger.account.AccountCreatedActivity;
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
        AccountRegisterActivity register = openRegister();
        type(register, R.id.edit_register_password, "correct horse");
        type(register, R.id.edit_register_confirm, "correct horse");
        click(register, R.id.button_register);

        AccountCreatedActivity created = awaitNext(register, AccountCreatedActivity.class);
        String id = ((TextView) created.findViewById(R.id.text_account_id)).getText().toString();
        assertTrue(Identity.isValidAccountId(id));
        assertEquals(id, Messenger.getAccountName());
        assertEquals(app.crypto.protocol.CryptoUtil.fingerprint(Messenger.getAccount().getPublicKey()),
                ((TextView) created.findViewById(R.id.text_account_fingerprint)).getText().toString());

        click(created, R.id.button_ok);
        next(created, MainActivity.class);
    }

    @Test
    public void registerRejectsBadPasswordsWithoutSending() {
        AccountRegisterActivity register = openRegister();
        type(register, R.id.edit_register_password, "12345678");
        type(register, R.id.edit_register_confirm, "12345679");
        click(register, R.id.button_register);
        assertEquals(register.getString(R.string.password_no_match), lastToast());

        type(register, R.id.edit_register_confirm, "1234567");
        type(register, R.id.edit_register_password, "1234567");
        click(register, R.id.button_register);
        assertEquals(register.getString(R.string.password_too_short), lastToast());

        String tooLong = new String(new char[129]).replace('\0', 'x');
        type(register, R.id.edit_register_password, tooLong);
        type(register, R.id.edit_register_confirm, tooLong);
        click(register, R.id.button_register);
        assertEquals(register.getString(R.string.password_too_long), lastToast());
        assertNull(shadowOf(register).getNextStartedActivity());
        assertNull(Messenger.getAccountName());
    }

    public static AccountRegisterActivity openRegister() {
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        AccountIntroActivity intro = next(launch, AccountIntroActivity.class);
        click(intro, R.id.button_register);
        return next(intro, AccountRegisterActivity.class);
    }
}
