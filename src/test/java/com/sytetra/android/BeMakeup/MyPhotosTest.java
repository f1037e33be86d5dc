/*
 * Fills AppMain.saveFolder with two images and a text file, then opens the gallery from the main
 * screen. It checks that only the images are listed, that a tap and the long-press menu start the
 * expected intents, and that deleting removes the file, reports it to the media scanner and
 * shrinks the grid. save writes a blank bitmap of a given width. menuItem opens the long-press
 * dialog for a grid position, taps one of its views and returns the activity that tap started.
 */
package com.sytetra.android.BeMakeup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;

import com.makeupeditor.makeup.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.io.FileOutputStream;

/** My photos: the grid of saved photos, the viewer, and the long-press menu. */
@RunWith(RobolectricTestRunner.class)
public class MyPhotosTest {

    /**
     * Writes a blank bitmap width wide and width*4/3 tall, so a.png is 60×80 and b.jpg is 90×120;
     * later the width tells which file the viewer shows.
     */
    private static void save(String name, int width, Bitmap.CompressFormat format) throws Exception {
        try (FileOutputStream out = new FileOutputStream(AppMain.saveFolder + name)) {
            Bitmap.createBitmap(width, width * 4 / 3, Bitmap.Config.ARGB_8888).compress(format, 90, out);
        }
    }

    private static Intent menuItem(GridView grid, int position, int id) {
        // The listener is called directly, with the position passed both as position and as id.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(position), position, position);
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        // Returns the activity the tap started, or null when it started none.
        return shadowOf((android.app.Activity) grid.getContext()).getNextStartedActivity();
    }

    @Test
    public void myPhotosListsOpensSharesAndDeletes() throws Exception {
        Application app = TestUtil.grantAll();
        AppMain main = TestUtil.startApp();
        // Clears files left by earlier runs, so the grid holds exactly what this test saves.
        for (File old : new File(AppMain.saveFolder).listFiles()) {
            old.delete();
        }
        save("a.png", 60, Bitmap.CompressFormat.PNG);
        save("b.jpg", 90, Bitmap.CompressFormat.JPEG);
        // The grid must leave out this non-image file, which is why two children are expected.
        new File(AppMain.saveFolder + "notes.txt").createNewFile();
        main.findViewById(R.id.vMyPhotos).performClick();
        GalleryPhotos gallery = Robolectric.buildActivity(GalleryPhotos.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        GridView grid = gallery.gridView;
        // Both the grid and its thumbnails fill asynchronously, so each is polled for up to 10 s.
        TestUtil.waitFor(() -> grid.getChildCount() == 2, 10000);
        for (int i = 0; i < 2; i++) {       // thumbnails through Universal Image Loader
            ImageView thumb = grid.getChildAt(i).findViewById(R.id.ivPhoto);
            TestUtil.waitFor(() -> thumb.getDrawable() != null, 10000);
        }

        // Grid order is not fixed here, so the path at position 0 comes from the adapter, and the
        // width check below accepts either file.
        String path = gallery.adapter.getPhotoPath(0);
        grid.performItemClick(grid.getChildAt(0), 0, 0);      // tap: the viewer shows that photo
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(path, view.getStringExtra("PhotoFile"));
        // The viewer is built from the started intent to check that it decodes the file at full
        // width.
        ImageViewer viewer = Robolectric.buildActivity(ImageViewer.class, view).setup().get();
        ImageView shown = (ImageView) ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(path.endsWith("a.png") ? 60 : 90, ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());

        // Each menuItem call reopens the long-press dialog on position 0.
        assertEquals(path, menuItem(grid, 0, R.id.vView).getStringExtra("PhotoFile"));
        Intent insta = menuItem(grid, 0, R.id.vInsta);
        // The Instagram share targets that package directly and passes the photo as a file Uri
        // stream.
        assertEquals("com.instagram.android", insta.getPackage());
        assertEquals(Uri.fromFile(new File(path)), insta.getParcelableExtra(Intent.EXTRA_STREAM));
        Intent chooser = menuItem(grid, 0, R.id.vMore);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        // Delete starts no activity; it opens a confirmation dialog instead.
        menuItem(grid, 0, R.id.vDelete);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(" Delete photo?", MainScreenTest.title(confirm));
        confirm.findViewById(R.id.btOK).performClick();
        assertFalse(new File(path).exists());
        // The deleted path must also be passed to the media scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(path));
        // The grid refreshes asynchronously to a single child, and the remaining entry's file must
        // still exist.
        TestUtil.waitFor(() -> grid.getChildCount() == 1, 10000);
        assertEquals(1, gallery.adapter.getCount());
        assertTrue(new File(gallery.adapter.getPhotoPath(0)).exists());
    }
}
