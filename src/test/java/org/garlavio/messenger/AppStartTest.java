/*
 * Two Robolectric starts of the app through LaunchActivity. One runs with no account. The other
 * first sets up a session, then checks that the main screen is reached. start builds the activity
 * named in the intent the launcher started, and saveScreenshot draws its decor view into a bitmap.
 * The Config qualifiers fix a 360 by 640 dp xhdpi screen, and native graphics mode makes the
 * drawing produce real pixels.
 */
package org.garlavio.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyPairGenerator;

import app.crypto.protocol.Identity;
import app.crypto.protocol.CryptoUtil;
import app.helper.AppUtils;

import org.garlavio.messenger.account.AccountIntroActivity;

/**
 * Starts the app as Android does: the Application, then the manifest's launcher activity, which
 * hands on to the first screen. Prints the screen it reached and saves a picture of it under
 * target/screens. This is also the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStartTest {

    @Test
    public void startWithoutAccountShowsIntro() throws Exception {
        Activity screen = start("start-new-user");
        assertEquals(AccountIntroActivity.class, screen.getClass());
        // The intro screen must offer both the register and the restore buttons.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.button_register).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.button_restore).getVisibility());
    }

    @Test
    public void startWithAccountShowsMain() throws Exception {
        // The identity uses a fresh 2048-bit RSA pair and 32 random bytes. initSession stores it,
        // and PlatformMessenger.restart runs before the launcher so the start sees the account.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        AppUtils.initSession(new Identity("A23456789B", CryptoUtil.randomBytes(32), generator.generateKeyPair()));
        PlatformMessenger.restart();
        Activity screen = start("start-with-account");
        assertEquals(MainActivity.class, screen.getClass());
    }

    /** Launches the launcher activity and follows it to the screen it opens. */
    public static Activity start(String picture) throws Exception {
        Activity launcher = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // The intent the launcher started names the next screen. That class is built with the same
        // intent, so any extras reach it.
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertNotNull(next);
        Activity screen = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        // Idling the main looper lets posted work run before the screen is printed and drawn.
        ShadowLooper.idleMainLooper();
        System.out.println("Screen reached: " + screen.getClass().getName());
        saveScreenshot(screen, picture);
        return screen;
    }

    public static void saveScreenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, which comes from the Config qualifiers.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        // mkdirs creates target/screens when it is missing. A picture with the same name is
        // overwritten.
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getPath());
    }
}
