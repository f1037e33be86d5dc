/*
 * Robolectric tests of the camera screen and the editor's filters. Before each test, setUp
 * registers a back camera 0 and a front camera 1. startCamera starts AppMain at most once per JVM,
 * as tracked by the started flag, and builds a fresh CameraMain on every call. The tests check
 * lookup tables and the beauty curve pixel by pixel, camera opening and switching, how captured
 * JPEGs are turned and mirrored, the filter bar and back key, a gallery pick, and that auto
 * retouch and two filters change the edited photo.
 */
package com.sytetra.android.BeMakeup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.makeupeditor.makeup.R;
import com.texfilter.TexFilter;
import com.texfilter.TexImage;
import com.texfilter.TexLookupFilter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;

/** The camera screen, its filter bar, and the lookup filters of the editor's auto retouch (mode 20). */
@RunWith(RobolectricTestRunner.class)
public class CameraFiltersTest {

    /** AppMain's start ran in this JVM (face model, asset manager): the state it sets is static. */
    private static boolean started;
    private Application app;

    @Before
    public void setUp() {
        app = TestUtil.grantAll();
        // Camera 0 faces back with orientation 90 and camera 1 faces front with 270. The switching
        // test expects id 1 to open first and id 0 after a switch.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
    }

    /** AppMain from its launcher intent, waiting until the face model is prepared. */
    private AppMain startApp() throws InterruptedException {
        AppMain main = TestUtil.startApp();
        started = true;
        return main;
    }

    private CameraMain startCamera() throws InterruptedException {
        // Each call builds a new CameraMain, so a test can shoot again after an earlier instance
        // has finished.
        if (!started) {
            startApp();
        }
        return Robolectric.buildActivity(CameraMain.class, new Intent(app, CameraMain.class)).setup().get();
    }

    /** One opaque pixel per colour, mutable. */
    private static Bitmap pixels(int... colors) {
        // createBitmap from an array gives an immutable bitmap. The mutable copy lets
        // applyFilterOnImage write into the same bitmap that the test reads afterwards.
        return Bitmap.createBitmap(colors, colors.length, 1, Bitmap.Config.ARGB_8888).copy(Bitmap.Config.ARGB_8888, true);
    }

    private static int[] pixelsOf(Bitmap bmp) {
        int[] out = new int[bmp.getWidth() * bmp.getHeight()];
        bmp.getPixels(out, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
        return out;
    }

    @Test
    public void lookupTexturesMapColoursAsTheirTablesSay() throws Exception {
        TexHelper.init(app, "texfilter_insta");
        // A colour on the table's levels (r, g, b of 0..63) takes its cell's colour: blue picks the 64x64 cell,
        // red and green the pixel in it. One between two levels lies between their cells' colours.
        Bitmap table = BitmapFactory.decodeStream(app.getAssets().open("texfilter_beauty/Summery.png"));
        // Worked example for pixel 1: 0x55aaff has r 85, g 170, b 255, which map to levels 21, 42,
        // 63 (value * 63 / 255). Blue 63 is cell column 63 % 8 = 7 and row 63 / 8 = 7 of the
        // 512x512 table, so red and green pick (7 * 64 + 21, 7 * 64 + 42). White picks (511, 511)
        // and black picks (0, 0).
        Bitmap bmp = pixels(0xff000000, 0xff55aaff, 0xffffffff, 0xff060606);
        TexHelper.applyFilterOnImage(TexHelper.getLookupFilter("texfilter_beauty/Summery.png"), bmp);
        int[] mapped = pixelsOf(bmp);
        // Pixel 3 is 0x060606, about level 1.5 on each channel. Level 1 sits at (65, 1) in cell
        // column 1 and level 2 at (130, 2) in cell column 2, so its mapped colour must lie between
        // those two.
        int[] cells = {table.getPixel(0, 0), table.getPixel(7 * 64 + 21, 7 * 64 + 42), table.getPixel(511, 511),
                table.getPixel(65, 1), table.getPixel(130, 2)};
        for (int i = 0; i < 3; i++) {
            assertEquals(Color.red(cells[i]), Color.red(mapped[i]), 1);
            assertEquals(Color.green(cells[i]), Color.green(mapped[i]), 1);
            assertEquals(Color.blue(cells[i]), Color.blue(mapped[i]), 1);
        }
        // Shifts 0, 8 and 16 pick blue, green and red; alpha is not compared.
        for (int shift = 0; shift < 24; shift += 8) {
            int c = (mapped[3] >> shift) & 0xff;
            assertTrue(c >= Math.min((cells[3] >> shift) & 0xff, (cells[4] >> shift) & 0xff)
                    && c <= Math.max((cells[3] >> shift) & 0xff, (cells[4] >> shift) & 0xff));
        }

        assertNull(TexHelper.getLookupFilter("texfilter_beauty/None.png"));
        // The auto-retouch curve lifts the mid tones more at a higher level and keeps black and white.
        bmp = pixels(0xff000000, 0xff808080, 0xffffffff, 0xff808080);
        TexHelper.applyFilterOnImage(TexHelper.getBeautyFilter(1), bmp);
        // low is copied out before the second pass, and pixel 1 is reset to mid grey so that level
        // 4 starts from the same 0x80 that level 1 did.
        int[] low = pixelsOf(bmp);
        bmp.setPixel(1, 0, 0xff808080);
        TexHelper.applyFilterOnImage(TexHelper.getBeautyFilter(4), bmp);
        assertEquals(0xff000000, low[0]);
        assertEquals(0xffffffff, low[2]);
        // Mid grey 0x80 (128) must rise above 0x90 (144) at level 1, and higher still at level 4.
        assertTrue(Color.red(low[1]) > 0x90 && Color.red(bmp.getPixel(1, 0)) > Color.red(low[1]));
    }

    @Test
    public void cameraButtonOpensFrontCameraAndSwitchesToBack() throws Exception {
        startApp().findViewById(R.id.vCamera).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(CameraMain.class.getName(), next.getComponent().getClassName());
        CameraMain cam = Robolectric.buildActivity(CameraMain.class, next).setup().get();
        TexImage texImage = ReflectionHelpers.getField(cam, "texImage");
        Camera front = ReflectionHelpers.getField(texImage, "camera");
        // Id 1 is the front camera registered in setUp, so the screen opens on the front one.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(front).isPreviewing());

        cam.findViewById(R.id.btSwitch).performClick();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        // Switching releases the front device and opens id 0. texImage then holds a different
        // Camera object, which is previewing.
        assertTrue(shadowOf(front).isReleased());
        Camera back = ReflectionHelpers.getField(texImage, "camera");
        assertNotEquals(front, back);
        assertTrue(shadowOf(back).isPreviewing());
    }

    @Test
    public void capturedPictureIsSavedRotatedAndMirroredThenEdited() throws Exception {
        // A landscape sensor picture: red top-left quarter, the rest blue.
        Bitmap shot = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888);
        // Red covers x 0..31, y 0..15 of the 64x32 picture. JPEG at quality 95 shifts colours
        // slightly, which the wide thresholds of assertRed and assertBlue allow for.
        shot.eraseColor(Color.BLUE);
        Canvas c = new Canvas(shot);
        c.clipRect(0, 0, 32, 16);
        c.drawColor(Color.RED);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        shot.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);

        // The back camera: turned a quarter clockwise, the red corner goes top right.
        CameraMain cam = startCamera();
        File back = new File(app.getFilesDir(), "back.png");
        // Worked example: a clockwise quarter turn maps (x, y) to (31 - y, x). The red block moves
        // to x 16..31, y 0..31 of a 32x64 image, so (24, 16) lies inside it and (8, 16) does not.
        assertTrue(cam.saveCameraImage(back.getPath(), jpeg.toByteArray(), false));
        Bitmap saved = BitmapFactory.decodeFile(back.getPath());
        assertEquals(32, saved.getWidth());
        assertEquals(64, saved.getHeight());
        assertRed(saved, 24, 16);
        assertBlue(saved, 8, 16);

        // The front camera (the one the screen opens on): counter-clockwise and mirrored: red bottom right.
        String path = app.getFilesDir().getAbsolutePath() + "/SefieCam";
        // Worked example: a counter-clockwise turn maps (x, y) to (y, 63 - x), putting red at x
        // 0..15, y 32..63. Mirroring then maps x to 31 - x, giving x 16..31, so (24, 48) is red
        // while (8, 48) and (24, 16) are blue.
        cam.processCameraImage(path, jpeg.toByteArray(), true);
        // The file and the editor intent are read only after the screen has finished.
        TestUtil.waitFor(cam::isFinishing, 10000);
        saved = BitmapFactory.decodeFile(path);
        assertRed(saved, 24, 48);
        assertBlue(saved, 8, 48);
        assertBlue(saved, 24, 16);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MakeupEditor.class.getName(), next.getComponent().getClassName());
        assertEquals(path, next.getStringExtra("PhotoFile"));

        // The shutter through the camera device: its empty picture is an error, then the screen closes.
        cam = startCamera();
        cam.findViewById(R.id.btCapture).performClick();
        TestUtil.waitFor(cam::isFinishing, 10000);
        assertEquals("Error occurred!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
        // The volume keys shoot too.
        cam = startCamera();
        // Only the screen finishing is awaited here; neither a toast nor a started screen is
        // checked for the volume key.
        cam.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        TestUtil.waitFor(cam::isFinishing, 10000);
    }

    private static void assertRed(Bitmap bmp, int x, int y) {
        int p = bmp.getPixel(x, y);
        assertTrue(Integer.toHexString(p), Color.red(p) > 200 && Color.blue(p) < 60);
    }

    private static void assertBlue(Bitmap bmp, int x, int y) {
        int p = bmp.getPixel(x, y);
        assertTrue(Integer.toHexString(p), Color.blue(p) > 200 && Color.red(p) < 60);
    }

    @Test
    public void filterBarSetsFilterShowsNameBackHidesThenCloses() throws Exception {
        CameraMain cam = startCamera();
        ViewGroup bar = cam.findViewById(R.id.vFilterBar);
        cam.findViewById(R.id.btCamFilter).performClick();
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(6, bar.getChildCount());
        TexImage texImage = ReflectionHelpers.getField(cam, "texImage");

        bar.getChildAt(1).performClick();
        assertEquals("Summery", ((TextView) cam.findViewById(R.id.tvMessage)).getText().toString());
        // assertSame on the class means a subclass would not pass. Choosing Original must restore
        // exactly the plain TexFilter class.
        assertSame(TexLookupFilter.class, ReflectionHelpers.getField(texImage, "filter").getClass());
        bar.getChildAt(0).performClick();
        assertEquals("Original", ((TextView) cam.findViewById(R.id.tvMessage)).getText().toString());
        assertSame(TexFilter.class, ReflectionHelpers.getField(texImage, "filter").getClass());

        // The first back key is consumed (true) and only hides the bar. The second one, with the
        // bar gone, finishes the screen.
        assertTrue(cam.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(View.GONE, bar.getVisibility());
        assertFalse(cam.isFinishing());
        cam.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(cam.isFinishing());
    }

    @Test
    public void galleryPickOpensEditorWithUri() throws Exception {
        CameraMain cam = startCamera();
        cam.findViewById(R.id.btGallery).performClick();
        Intent pick = shadowOf(cam).getNextStartedActivityForResult().intent;
        // The gallery button asks for a document through ACTION_OPEN_DOCUMENT, and receiveResult
        // returns the test photo's Uri as if the user had picked it.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        Uri uri = Uri.fromFile(TestUtil.FACE);
        shadowOf(cam).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MakeupEditor.class.getName(), next.getComponent().getClassName());
        assertEquals(uri, next.getData());
        // The editor receives the same Uri as its data, and the camera screen closes.
        assertTrue(cam.isFinishing());
        // The editor loads the photo from the Uri: detection done, the looks bar shows.
        View looksBar = Robolectric.buildActivity(MakeupEditor.class, next).setup().get().findViewById(R.id.vMkLooksBar);
        TestUtil.waitFor(() -> looksBar.getVisibility() == View.VISIBLE, 30000);
    }

    @Test
    public void editorAutoRetouchChangesThePhoto() throws Exception {
        if (!started) {
            startApp();
        }
        // Mode INTERNAL with a PhotoFile path opens the editor on a file, instead of on intent
        // data as in the gallery test.
        Intent intent = new Intent(app, MakeupEditor.class).putExtra("Mode", "INTERNAL")
                .putExtra("PhotoFile", TestUtil.FACE.getPath());
        MakeupEditor editor = Robolectric.buildActivity(MakeupEditor.class, intent).setup().get();
        View looksBar = editor.findViewById(R.id.vMkLooksBar);
        TestUtil.waitFor(() -> looksBar.getVisibility() == View.VISIBLE, 30000);
        MEditorView view = ReflectionHelpers.getField(editor, "editorView");
        ViewGroup items = editor.findViewById(R.id.vEtItemsBox);

        int[] before = pixelsOf(view.getBitmap());
        // Mode 20, level "Medium": the skin is retouched, the photo changes.
        editor.findViewById(R.id.vBbAutoRet).performClick();
        TestUtil.waitFor(() -> items.getChildCount() == 5, 10000);
        items.getChildAt(2).performClick();
        // The latest dialog is taken right after the click, and the wait ends when that dialog
        // hides.
        Dialog loading = ShadowDialog.getLatestDialog();
        TestUtil.waitFor(() -> !loading.isShowing(), 20000);
        int[] after = pixelsOf(view.getBitmap());
        assertFalse(java.util.Arrays.equals(before, after));
        // Only the skin changes.
        for (int i = 0; i < before.length; i++) {
            // Skin is judged on the before pixels: every pixel that was not skin must stay exactly
            // the same.
            if (!Helpers.isSkinColor(before[i])) {
                assertEquals(before[i], after[i]);
            }
        }
        editor.findViewById(R.id.btEtDone).performClick();

        // Mode 27: a filter shows its name and changes most of the photo; another one changes it otherwise.
        Bitmap retouched = view.getBitmap().copy(Bitmap.Config.ARGB_8888, false);
        // Worked example: a 400x300 photo has 120000 pixels, so half is 60000, and each filter's
        // diff result must exceed that.
        int half = retouched.getWidth() * retouched.getHeight() / 2;
        editor.findViewById(R.id.vBbFilter).performClick();
        TestUtil.waitFor(() -> items.getChildCount() > 1, 10000);
        TextView msg = editor.findViewById(R.id.tvShowMsg);
        Bitmap[] filtered = new Bitmap[2];
        String[] names = {"Summery", "Furtive"};
        for (int f = 0; f < 2; f++) {
            items.getChildAt(f + 1).performClick();
            // name is copied into a local because the lambda below may only capture effectively
            // final variables, and f is not one.
            String name = names[f];
            // The wait ends only when the message shows this filter's name and the latest dialog
            // has closed; only then is the bitmap copied.
            TestUtil.waitFor(() -> msg.getText().toString().equals(name) && !ShadowDialog.getLatestDialog().isShowing(),
                    20000);
            filtered[f] = view.getBitmap().copy(Bitmap.Config.ARGB_8888, false);
            assertTrue(name, TestUtil.diff(retouched, filtered[f], null) > half);
        }
        // The two filters must also differ from each other by more than half, not just from the
        // retouched photo.
        assertTrue(TestUtil.diff(filtered[0], filtered[1], null) > half);
        editor.findViewById(R.id.btEtDone).performClick();
    }
}
