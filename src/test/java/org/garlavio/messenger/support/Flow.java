package org.garlavio.messenger.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.TwoStatePreference;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.security.KeyPairGenerator;
import java.io.InputStreamReader;
import java.util.function.BooleanSupplier;

import app.crypto.protocol.CryptoUtil;
import app.crypto.protocol.Identity;
import app.helper.AppUtils;
import app.protocol.ProtocolSettings;

import org.garlavio.messenger.LaunchActivity;
import org.garlavio.messenger.MainActivity;
import org.garlavio.messenger.PlatformMessenger;
import org.garlavio.messenger.R;
import org.garlavio.messenger.security.DispatchActivity;
import org.garlavio.messenger.settings.SettingsActivity;

/** Steps a user takes through the app, and the stub server the app talks to. */
public final class Flow {
    private static String serverAddress;

    /**
     * The stub server, started as a process of its own once for the whole run; the app's server
     * setting points at it.
     */
    public static synchronized void server() throws Exception {
        if (serverAddress == null) {
            Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                    "-cp", "target/classes", "server.MessagingServer", "0").redirectErrorStream(true).start();
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
            serverAddress = "localhost:" + line.substring(line.lastIndexOf(':') + 1);
        }
        ProtocolSettings.server = serverAddress;
    }

    /** Runs the main looper until the condition holds, while background work goes on. */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out; last toast: " + lastToast());
            }
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** The activity that activity started, created and shown. */
    public static <T extends Activity> T next(Activity activity, Class<T> expected) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        if (!expected.getName().equals(intent.getComponent().getClassName())) {
            fail("started " + intent.getComponent().getClassName());
        }
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** Waits for activity to start another one, then shows it. */
    public static <T extends Activity> T awaitNext(Activity activity, Class<T> expected) {
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return next(activity, expected);
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    public static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The text that the last share the activity started hands on. */
    public static String sharedText(Activity activity) {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Opens the main screen's drawer, taps the item and shows the screen it starts. */
    public static <T extends Activity> T openDrawerItem(MainActivity main, int itemId, Class<T> expected) {
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        ShadowLooper.idleMainLooper();
        NavigationView nav = main.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(itemId, 0);
        ShadowLooper.idleMainLooper();
        return next(main, expected);
    }

    /** A stored account, as after registering, and the app started anew with it. */
    public static Identity account(String id) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        Identity identity = new Identity(id, CryptoUtil.randomBytes(32), generator.generateKeyPair());
        AppUtils.initSession(identity);
        PlatformMessenger.restart();
        return identity;
    }

    /** Starts the launcher and follows the dispatch to the screen it opens. */
    public static Activity launch() throws Exception {
        LaunchActivity launcher = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        while (next.getComponent().getClassName().equals(DispatchActivity.class.getName())) {
            DispatchActivity dispatch = Robolectric.buildActivity(DispatchActivity.class, next).setup().get();
            next = shadowOf(dispatch).getNextStartedActivity();
        }
        return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                .asSubclass(Activity.class), next).setup().get();
    }

    /** A settings page, as its header opens it. */
    public static PreferenceFragment settings(Class<? extends PreferenceFragment> page) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, page.getName());
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        return (PreferenceFragment) activity.getFragmentManager().getFragments().get(0);
    }

    /** What a tap on a switch does: asks its listener, then switches if it agrees. */
    public static void toggle(PreferenceFragment fragment, int keyRes) {
        TwoStatePreference preference = (TwoStatePreference) fragment.findPreference(fragment.getString(keyRes));
        boolean value = !preference.isChecked();
        if (change(preference, value)) {
            preference.setChecked(value);
        }
        ShadowLooper.idleMainLooper();
    }

    /** What a preference asks its listener before it takes a new value. */
    public static boolean change(Preference preference, Object value) {
        Preference.OnPreferenceChangeListener listener = preference.getOnPreferenceChangeListener();
        boolean accepted = listener == null || listener.onPreferenceChange(preference, value);
        ShadowLooper.idleMainLooper();
        return accepted;
    }

    /** Fills the shown password dialog's fields and presses OK. */
    public static AlertDialog enterPassword(String... fields) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        int[] ids = {R.id.edit_password, R.id.edit_password_confirm};
        for (int i = 0; i < fields.length; i++) {
            ((EditText) dialog.findViewById(ids[i])).setText(fields[i]);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        return dialog;
    }

    public static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
