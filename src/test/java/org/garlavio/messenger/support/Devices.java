package org.garlavio.messenger.support;

import android.content.Context;

import org.garlavio.messenger.PlatformMessenger;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.security.KeyPair;
import java.util.HashMap;
import java.util.Map;

import app.data.MessengerDbHelper;
import platform.keystore.AndroidKeyStoreProvider;

/**
 * Several phones in one test: switching moves the app's data and device keys of the current one
 * aside and puts those of the other in place, then starts the app's process anew.
 */
public final class Devices {
    private static String current;
    private static File currentData;
    private static final Map<String, Map<String, KeyPair>> keys = new HashMap<>();

    public static void use(String device) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        if (!app.getDataDir().equals(currentData)) {
            // a new test: the phone in use is the app's own, unnamed one
            current = "first";
            currentData = app.getDataDir();
            keys.clear();
        }
        if (device.equals(current)) {
            return;
        }
        PlatformMessenger.endProcess();
        MessengerDbHelper.getInstance().close();
        File data = app.getDataDir();
        File shelf = new File(data.getParentFile(), data.getName() + "-devices");
        move(data, new File(shelf, current));
        move(new File(shelf, device), data);
        keys.put(current, new HashMap<>(AndroidKeyStoreProvider.entries));
        AndroidKeyStoreProvider.entries.clear();
        AndroidKeyStoreProvider.entries.putAll(keys.getOrDefault(device, new HashMap<>()));
        // Preferences are read from the files again
        java.lang.reflect.Field cache = Class.forName("android.app.ContextImpl").getDeclaredField("sSharedPrefsCache");
        cache.setAccessible(true);
        cache.set(null, null);
        current = device;
        PlatformMessenger.restart();
    }

    private static void move(File from, File to) {
        to.mkdirs();
        File[] children = from.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            File target = new File(to, child.getName());
            deleteAll(target);
            if (!child.renameTo(target)) {
                throw new IllegalStateException("Cannot move " + child);
            }
        }
    }

    private static void deleteAll(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteAll(child);
            }
        }
        file.delete();
    }
}
