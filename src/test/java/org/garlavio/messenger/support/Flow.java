package org.garlavio.messenger.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.function.BooleanSupplier;

import app.protocol.ProtocolSettings;

import org.garlavio.messenger.MainActivity;
import org.garlavio.messenger.R;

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

    public static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
