/*
 * Robolectric tests of how AppMain starts. A launcher start leaves a non-empty face model file and
 * working native detection, and each menu button starts its own screen. A refused storage
 * permission finishes the activity. A view intent opens the editor for an image type but is
 * refused with a toast for another type.
 */
package com.sytetra.android.BeMakeup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.TextView;

import com.makeupeditor.makeup.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AppMainTest {

    private static Intent launcher(Application app) {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, AppMain.class);
    }

    @Test
    public void startPreparesFaceModelAndShowsMenu() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppMain main = TestUtil.startApp(launcher(app));
        assertTrue(new File(main.getFilesDir(), "frontalface.xml").length() > 0);
        assertFalse(new File(main.getFilesDir(), "Venus").exists());

        // The native side got its cache folder: detection runs (no face on a blank photo) instead of refusing.
        NativeFunc.init(64, 64);
        NativeFunc.setRowPixels(0, 0, new int[64]);
        // Only the returned count of 0 is checked; the contents of the float buffer are not.
        assertEquals(0, NativeFunc.facialDetect(new float[140], 140));

        Class<?>[] opened = {MakeupEditor.class, CameraMain.class, GalleryPhotos.class, AppOptions.class};
        int[] buttons = {R.id.vMakeup, R.id.vCamera, R.id.vMyPhotos, R.id.btOptions};
        // buttons and opened pair up by index. getNextStartedActivity removes the intent it
        // returns, so each iteration checks only the screen its own click started.
        for (int i = 0; i < buttons.length; i++) {
            assertTrue(main.findViewById(buttons[i]).isShown());
            main.findViewById(buttons[i]).performClick();
            Intent next = shadowOf(app).getNextStartedActivity();
            assertEquals(opened[i].getName(), next.getComponent().getClassName());
        }
        String suggested = ((TextView) main.findViewById(R.id.tvNewFeed)).getText().toString();
        // The suggestion is accepted as either of two names rather than one fixed text.
        assertTrue(suggested.equals("BestieCam") || suggested.equals("Candy Camera"));
    }

    @Test
    public void refusedStoragePermissionCloses() {
        Application app = RuntimeEnvironment.getApplication();
        // Built directly rather than through TestUtil.startApp; the first permission it asked for
        // must be WRITE_EXTERNAL_STORAGE.
        AppMain main = Robolectric.buildActivity(AppMain.class, launcher(app)).setup().get();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        // The denial is handed back with request code 2001 and a single denied result, after which
        // the activity must be finishing.
        main.onRequestPermissionsResult(2001, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(main.isFinishing());
    }

    @Test
    public void imageFromAnotherAppOpensEditorOtherTypeIsRefused() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Uri photo = Uri.fromFile(TestUtil.FACE);
        TestUtil.startApp(new Intent(Intent.ACTION_VIEW).setClass(app, AppMain.class).setDataAndType(photo, "image/jpeg"));
        Intent editor = shadowOf(app).getNextStartedActivity();
        assertEquals(MakeupEditor.class.getName(), editor.getComponent().getClassName());
        // An image sent from another app reaches the editor with Mode EXTERNAL and the same Uri it
        // arrived with as the intent data.
        assertEquals("EXTERNAL", editor.getStringExtra("Mode"));
        assertEquals(photo, editor.getData());

        AppMain main = TestUtil.startApp(new Intent(Intent.ACTION_VIEW).setClass(app, AppMain.class)
                .setDataAndType(photo, "text/plain"));
        assertEquals("Action is not supported!", ShadowToast.getTextOfLatestToast());
        assertTrue(main.isFinishing());
        // A refused type starts no screen, so the queue of started activities is empty and null
        // comes back.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
