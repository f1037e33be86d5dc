package com.sytetra.android.BeMakeup;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.function.BooleanSupplier;

/** Shared by the tests: permissions, the face photo, and waiting for background work under the paused looper. */
final class TestUtil {

    /** A 512x600 portrait (grace_hopper.jpg from Debian's python-matplotlib-data). */
    static final File FACE = new File("src/test/data/face.jpg").getAbsoluteFile();

    private TestUtil() {
    }

    static Application grantAll() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
                Manifest.permission.POST_NOTIFICATIONS);
        return app;
    }

    /** Runs the main looper until the condition holds; fails after the deadline. */
    static void waitFor(BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(50);
        }
    }
}
