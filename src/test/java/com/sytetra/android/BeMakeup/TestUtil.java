package com.sytetra.android.BeMakeup;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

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

    /** AppMain from its launcher intent, once its start has prepared the face model (the loading dialog closed). */
    static AppMain startApp() throws InterruptedException {
        return startApp(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), AppMain.class));
    }

    /** AppMain from the intent with all permissions, once its face-model task is done (no task outlives the test). */
    static AppMain startApp(Intent intent) throws InterruptedException {
        grantAll();
        int shown = ShadowDialog.getShownDialogs().size();
        AppMain main = Robolectric.buildActivity(AppMain.class, intent).setup().get();
        Dialog loading = ShadowDialog.getShownDialogs().get(shown);
        waitFor(() -> !loading.isShowing(), 120000);
        return main;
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

    /** Pixels of r (whole photo if null) that differ by more than 6 in a channel. */
    static int diff(Bitmap a, Bitmap b, Rect r) {
        if (r == null)
            r = new Rect(0, 0, a.getWidth(), a.getHeight());
        int n = 0;
        for (int y = r.top; y < r.bottom; y++) {
            for (int x = r.left; x < r.right; x++) {
                int p = a.getPixel(x, y), q = b.getPixel(x, y);
                if (Math.abs(Color.red(p) - Color.red(q)) > 6 || Math.abs(Color.green(p) - Color.green(q)) > 6
                        || Math.abs(Color.blue(p) - Color.blue(q)) > 6)
                    n++;
            }
        }
        return n;
    }
}
