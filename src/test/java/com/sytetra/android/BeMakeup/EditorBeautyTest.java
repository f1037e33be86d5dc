package com.sytetra.android.BeMakeup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.makeupeditor.makeup.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/** The editor's face detection and beauty tools (modes 21..25), driven as the UI drives MakeupEditor. */
@RunWith(RobolectricTestRunner.class)
public class EditorBeautyTest {

    private static boolean engineReady = false;
    private Application app;
    private MakeupEditor editor;
    private MEditorView view;

    @Before
    public void setUp() throws Exception {
        // The app's tasks run their background step at once, so each action is done after idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = TestUtil.grantAll();
        if (!engineReady) {
            // AppMain's start copies the face model and sets the native cache folder (once per JVM)
            TestUtil.startApp();
            engineReady = true;
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Starts the editor on a photo file as CameraMain and GalleryPhotos do. */
    private void open(File photo) {
        Intent intent = new Intent(app, MakeupEditor.class).putExtra("PhotoFile", photo.getPath());
        editor = Robolectric.buildActivity(MakeupEditor.class, intent).setup().get();
        view = (MEditorView) ((ViewGroup) editor.findViewById(R.id.photoLayout)).getChildAt(0);
    }

    private void openFace() throws Exception {
        open(TestUtil.FACE);
        // detection done: the looks bar shows
        TestUtil.waitFor(() -> editor.findViewById(R.id.vMkLooksBar).getVisibility() == View.VISIBLE, 20000);
        idle();
    }

    private void click(int id) {
        editor.findViewById(id).performClick();
        idle();
    }

    /** The vertical slider let go at progress. */
    private void slide(int progress) {
        View bar = editor.findViewById(R.id.sbMain);
        assertTrue(bar.isShown() && bar.getHeight() > 0);
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5,
                bar.getHeight() * (100 - progress) / 100f, 0));
        idle();
    }

    /** A one-finger touch event at photo pixel x, y, in the activity's window coordinates. */
    private void touch(int action, float x, float y) {
        float[] p = {x, y};
        view.getPhotoMatrix().mapPoints(p);
        int[] loc = new int[2];
        view.getLocationInWindow(loc);
        editor.onTouchEvent(MotionEvent.obtain(0, 0, action, p[0] + loc[0], p[1] + loc[1], 0));
        idle();
    }

    private int[] pixels() {
        Bitmap b = view.photoBitmap;
        int[] p = new int[b.getWidth() * b.getHeight()];
        b.getPixels(p, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return p;
    }

    /** Pixels that differ inside r. */
    private int changed(int[] a, int[] b, Rect r) {
        int w = view.photoBitmap.getWidth(), n = 0;
        for (int y = r.top; y < r.bottom; y++)
            for (int x = r.left; x < r.right; x++)
                if (a[y * w + x] != b[y * w + x])
                    n++;
        return n;
    }

    private Rect all() {
        return new Rect(0, 0, view.photoBitmap.getWidth(), view.photoBitmap.getHeight());
    }

    private float[] point(int i) {
        return new float[] {editor.landmarks[i * 2], editor.landmarks[i * 2 + 1]};
    }

    private Rect faceBox() {
        float[] l = editor.landmarks;
        return new Rect((int) l[136], (int) l[137], (int) l[138], (int) l[139]);
    }

    /** Sum of the green steps between neighbours in r: lower when smoother. */
    private long roughness(int[] p, Rect r) {
        int w = view.photoBitmap.getWidth();
        long s = 0;
        for (int y = r.top; y < r.bottom; y++)
            for (int x = r.left; x < r.right - 1; x++)
                s += Math.abs(Color.green(p[y * w + x]) - Color.green(p[y * w + x + 1]));
        return s;
    }

    private long brightness(int[] p) {
        long s = 0;
        for (int c : p)
            s += Color.red(c) + Color.green(c) + Color.blue(c);
        return s;
    }

    @Test
    public void detectionPlacesTheLandmarksOnTheFace() throws Exception {
        openFace();
        float[] l = editor.landmarks;
        assertTrue(l[138] - l[136] > 100 && l[139] - l[137] > 100);
        for (int i = 0; i < 68; i++) {
            float[] p = point(i);
            assertTrue("point " + i, p[0] >= l[136] && p[0] <= l[138] && p[1] >= l[137] && p[1] <= l[139]);
        }
        float noseTip = point(30)[1];
        for (int i = 36; i < 48; i++)
            assertTrue("eye point " + i, point(i)[1] < noseTip);
        for (int i = 48; i < 68; i++)
            assertTrue("mouth point " + i, point(i)[1] > noseTip);
        // left eye (36..41) on the photo's left of the right eye (42..47)
        assertTrue(point(39)[0] < point(42)[0]);
    }

    @Test
    public void photoWithoutFaceShowsTheErrorDialog() throws Exception {
        Bitmap plain = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        plain.eraseColor(Color.rgb(120, 140, 160));
        File file = new File(app.getCacheDir(), "plain.jpg");
        try (FileOutputStream os = new FileOutputStream(file)) {
            plain.compress(Bitmap.CompressFormat.JPEG, 90, os);
        }
        open(file);
        TestUtil.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.btOK) != null, 20000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        Button reselect = dialog.findViewById(R.id.btOK);
        Button home = dialog.findViewById(R.id.btNo);
        assertEquals("Re-Select", reselect.getText().toString());
        assertEquals("Home", home.getText().toString());

        reselect.performClick();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(editor).getNextStartedActivity().getAction());
        assertFalse(dialog.isShowing());
        // The laid-out view can be cleared of its photo
        view.setPhoto(null);
        assertNull(view.photoBitmap);
        home.performClick();
        assertTrue(editor.isFinishing());
    }

    @Test
    public void smoothDoneKeepsAndWhitenCancelDrops() throws Exception {
        openFace();
        int[] original = pixels();
        click(R.id.vBbSmooth);
        slide(90);
        int[] smooth = pixels();
        assertTrue(roughness(smooth, faceBox()) < roughness(original, faceBox()) * 0.9);
        click(R.id.btEtDone);
        assertArrayEquals(smooth, pixels());
        // Compare shows the original while pressed, then the current photo that Done made
        View compare = editor.findViewById(R.id.btCompare);
        compare.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        idle();
        assertArrayEquals(original, pixels());
        compare.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        idle();
        assertArrayEquals(smooth, pixels());

        click(R.id.vBbWhiten);
        slide(90);
        int[] white = pixels();
        assertTrue(brightness(white) > brightness(smooth) * 1.05);
        click(R.id.btEtCancel);
        // Cancel goes back to the current photo, which Done made the smoothed one
        assertArrayEquals(smooth, pixels());
    }

    @Test
    public void slimStrokeWarpsNearItAndUndoRestores() throws Exception {
        openFace();
        int[] before = pixels();
        click(R.id.vBbSlim);
        // From the jaw (point 4) a short way toward the nose tip
        float[] a = point(4), n = point(30);
        float bx = a[0] + (n[0] - a[0]) / 6, by = a[1] + (n[1] - a[1]) / 6;
        stroke(a[0], a[1], bx, by);
        int[] slim = pixels();
        Rect near = new Rect((int) a[0] - 15, (int) a[1] - 15, (int) a[0] + 15, (int) a[1] + 15);
        assertTrue(changed(before, slim, near) > 200);
        // Nothing moves far from the stroke: the top third of the photo stays
        Rect top = new Rect(0, 0, all().width(), all().height() / 3);
        assertEquals(0, changed(before, slim, top));

        // A second stroke on the other side; undo takes back that one only
        float[] c = point(12);
        stroke(c[0], c[1], c[0] + (n[0] - c[0]) / 6, c[1] + (n[1] - c[1]) / 6);
        assertNotEquals(0, changed(slim, pixels(), all()));
        click(R.id.btEtExtra);
        assertArrayEquals(slim, pixels());
    }

    private void stroke(float x1, float y1, float x2, float y2) {
        touch(MotionEvent.ACTION_DOWN, x1, y1);
        touch(MotionEvent.ACTION_MOVE, x2, y2);
        touch(MotionEvent.ACTION_UP, x2, y2);
    }

    @Test
    public void blemishHealCoversASpotAndUndoRestores() throws Exception {
        openFace();
        // A dark spot on the cheek, between the jaw (point 3) and the nose (point 31)
        float[] j = point(3), n = point(31);
        int cx = (int) (j[0] + n[0]) / 2, cy = (int) (j[1] + n[1]) / 2;
        Paint paint = new Paint();
        paint.setColor(Color.rgb(40, 20, 20));
        new Canvas(view.photoBitmap).drawCircle(cx - 3, cy - 3, 3, paint);
        // openEditor hands the photo as shown to the native side
        click(R.id.vBbBlemish);
        int[] spotted = pixels();
        Rect spot = new Rect(cx - 5, cy - 5, cx - 1, cy - 1);

        touch(MotionEvent.ACTION_DOWN, cx, cy);
        touch(MotionEvent.ACTION_UP, cx, cy);
        int[] healed = pixels();
        int w = view.photoBitmap.getWidth();
        int dark = spotted[(cy - 3) * w + cx - 3], fixed = healed[(cy - 3) * w + cx - 3];
        assertTrue(Color.red(fixed) > Color.red(dark) + 60);
        assertEquals(spot.width() * spot.height(), changed(spotted, healed, spot));
        // Only the brush's patch and its margin change
        Rect patch = new Rect(cx - 40, cy - 40, cx + 40, cy + 40);
        assertEquals(changed(spotted, healed, all()), changed(spotted, healed, patch));

        // A second tap elsewhere; undo takes back that one only
        touch(MotionEvent.ACTION_DOWN, cx, cy - 60);
        touch(MotionEvent.ACTION_UP, cx, cy - 60);
        assertNotEquals(0, changed(healed, pixels(), all()));
        click(R.id.btEtExtra);
        assertArrayEquals(healed, pixels());
    }

    @Test
    public void reshapeWarpsTheJawFromTheCurrentPhotoEachTime() throws Exception {
        openFace();
        int[] before = pixels();
        click(R.id.vBbReshape);
        slide(80);
        int[] shaped = pixels();
        Rect box = faceBox();
        Rect lower = new Rect(box.left, box.centerY(), box.right, box.bottom);
        assertTrue(changed(before, shaped, lower) > 1000);
        Rect above = new Rect(0, 0, all().width(), box.top);
        assertEquals(0, changed(before, shaped, above));

        // A new value starts again from the current photo: the same value gives the same result
        slide(20);
        assertNotEquals(0, changed(shaped, pixels(), all()));
        slide(80);
        assertArrayEquals(shaped, pixels());
    }

    @Test
    public void badNativeInputThrowsJavaExceptions() {
        NativeFunc.init(8, 8);
        assertThrows(IllegalArgumentException.class, () -> NativeFunc.init(0, 8));
        assertThrows(IllegalArgumentException.class, () -> NativeFunc.getRowPixels(4, 0, new int[8]));
        assertThrows(IllegalArgumentException.class, () -> NativeFunc.setRowPixels(1, 8, new int[8]));
        assertThrows(IllegalArgumentException.class, () -> NativeFunc.getRowPixels(1, 0, new int[7]));
        assertThrows(IllegalArgumentException.class, () -> NativeFunc.procImageHeal(0, 0, 2, 2, 5, 0, new byte[24]));
        assertThrows(IllegalArgumentException.class, () -> NativeFunc.procBeautySkin(1, 0, 101));
        assertThrows(IllegalArgumentException.class, () -> NativeFunc.procImageSlim(0, 0, 4, 4, 3));
        assertThrows(IllegalArgumentException.class, () -> NativeFunc.facialDetect(new float[10], 10));
    }
}
