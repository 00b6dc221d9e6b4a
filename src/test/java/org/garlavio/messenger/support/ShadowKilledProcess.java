package org.garlavio.messenger.support;

import android.os.Process;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowProcess;

/**
 * android.os.Process on the Robolectric host: when the app kills its own process, the thread that
 * asked stops there, as it would with the process, instead of going on to the app's System.exit,
 * which would end the JVM that runs the tests.
 */
@Implements(Process.class)
public class ShadowKilledProcess extends ShadowProcess {
    /** Thrown where the process ends. */
    public static class ProcessEnded extends Error {
    }

    @Implementation
    protected static void killProcess(int pid) {
        ShadowProcess.killProcess(pid);
        if (pid == Process.myPid()) {
            throw new ProcessEnded();
        }
    }
}
