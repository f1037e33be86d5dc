/*
 * Builds MakeupEditor on the test face photo before each test. Tests act on the editor view, then
 * judge the result from renders of it with and without overlays. startEditor stores the view's
 * window position in loc, and touch and two add it so synthetic events land at view coordinates.
 * render, diff and changedCentre compare pixels. toPhoto maps view positions back to photo pixels
 * through the inverse of the view's photo matrix, so positions can be compared across zoom levels.
 */
package com.sytetra.android.BeMakeup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.makeupeditor.makeup.R;
import com.sytetra.android.BeMakeup.libapi.AppShare;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The overlays (ItemView, BeautyLayer) as the editor's controllers use them: the editor is started with the face
 * photo and driven through its buttons, item strips, slider and touches; results are read from what the view draws.
 */
@RunWith(RobolectricTestRunner.class)
public class OverlayItemsTest {
    /**
     * Static, so it outlives the per-test instances; only the first test to find it false starts
     * AppMain.
     */
    private static boolean modelReady = false;
    private MakeupEditor editor;
    private MEditorView view;
    /**
     * The view's position in the window, filled in startEditor and added by touch and two to view
     * coordinates.
     */
    private final int[] loc = new int[2];

    /** AppMain's start prepares the face model (once per JVM), then the editor loads the face photo. */
    @Before
    public void startEditor() throws Exception {
        // 411×731 dp at xhdpi, 2 px per dp, gives a fixed 822×1462 px screen, so pixel positions
        // and sizes stay the same between runs.
        RuntimeEnvironment.setQualifiers("w411dp-h731dp-xhdpi");
        Application app = TestUtil.grantAll();
        if (!modelReady) {
            TestUtil.startApp();
            modelReady = true;
        }
        MakeupEditor.naturalDefault = false;
        editor = Robolectric.buildActivity(MakeupEditor.class, new Intent(app, MakeupEditor.class)
                .putExtra("PhotoFile", TestUtil.FACE.getPath())).setup().get();
        ViewGroup looks = editor.findViewById(R.id.vMkLooksBox);
        // The looks strip filling is the sign that the photo and its landmarks have loaded; the
        // test allows up to 30 s.
        TestUtil.waitFor(() -> looks.getChildCount() > 0, 30000);
        view = (MEditorView) ((ViewGroup) editor.findViewById(R.id.photoLayout)).getChildAt(0);
        // Read after setup has laid the view out; every synthetic touch depends on it.
        view.getLocationInWindow(loc);
    }

    @Test
    public void blusherTintsBothCheeksAtItsOpacityAndCancelRestores() throws Exception {
        float[] cheeks = cheekCentres();
        // This render keeps whatever overlays the editor already draws, so after Cancel it must
        // match exactly.
        Bitmap before = render(false);

        click(R.id.vMkBlusher);
        pick(1, 4); // Round texture
        click(R.id.vEtBlushColor);
        // Waits for the whole palette, then takes the first colour, the tint used below.
        pick(0, Helpers.blushColors.length);
        VSeekBar seek = editor.findViewById(R.id.sbMain);
        // A single ACTION_UP at 20% of the slider's height sets it; the check below needs opacity
        // above 150 of 255, so progress above about 58.
        seek.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, seek.getHeight() * 0.2f, 0));
        // Progress is a percent scaled to 0 to 255; for example, 80 gives 204.
        int opacity = (int) (seek.getProgress() / 100.0 * 255);
        assertTrue(opacity > 150);

        Bitmap photo = render(true), edited = render(false);
        Bitmap tex = BitmapFactory.decodeStream(RuntimeEnvironment.getApplication().getAssets()
                .open("makeup_blusher/01-Round.png"));
        // The expected alpha combines opacity with the texture's centre alpha: opacity 204 and a
        // fully opaque centre give a = 0.8.
        float a = opacity / 255f * Color.alpha(tex.getPixel(tex.getWidth() / 2, tex.getHeight() / 2)) / 255f;
        int tint = Color.parseColor(Helpers.blushColors[0]);
        // i takes the values 0 and 2, the (x, y) pairs of the two cheeks.
        for (int i = 0; i < 4; i += 2) {
            int x = (int) cheeks[i], y = (int) cheeks[i + 1];
            int p = photo.getPixel(x, y), e = edited.getPixel(x, y);
            // Each channel must equal the photo blended toward the tint by a, within 6; red 200
            // with tint red 250 at a = 0.8 gives 240.
            assertNear(Color.red(p) * (1 - a) + Color.red(tint) * a, Color.red(e), 6);
            assertNear(Color.green(p) * (1 - a) + Color.green(tint) * a, Color.green(e), 6);
            assertNear(Color.blue(p) * (1 - a) + Color.blue(tint) * a, Color.blue(e), 6);
            // The red plus green change against the render before the blush must exceed 20, so an
            // unchanged pixel cannot pass.
            assertTrue(Math.abs(Color.red(before.getPixel(x, y)) - Color.red(e))
                    + Math.abs(Color.green(before.getPixel(x, y)) - Color.green(e)) > 20);
        }

        click(R.id.btEtCancel);
        assertTrue(before.sameAs(render(false)));
    }

    @Test
    public void jewelDroppedByTouchStaysThereAfterZoom() throws Exception {
        click(R.id.vDcHat);
        pick(1, 4);
        // The drop point is 80 px left of and 150 px above the view's centre, reached in two
        // moves.
        float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f, dx = -80, dy = -150;
        touch(MotionEvent.ACTION_DOWN, cx, cy);
        touch(MotionEvent.ACTION_MOVE, cx + dx / 2, cy + dy / 2);
        touch(MotionEvent.ACTION_MOVE, cx + dx, cy + dy);
        touch(MotionEvent.ACTION_UP, cx + dx, cy + dy);
        click(R.id.btEtDone);

        // the hat's opaque part is off its texture's centre by off
        Bitmap hat = BitmapFactory.decodeStream(RuntimeEnvironment.getApplication().getAssets()
                .open("jewel_hat/01-Gold.png"));
        // Comparing the texture with a transparent bitmap of the same size gives the centre of its
        // visible pixels measured from the texture's corner; subtracting half the texture size
        // turns that into an offset from the texture centre.
        float[] off = changedCentre(Bitmap.createBitmap(hat.getWidth(), hat.getHeight(), Bitmap.Config.ARGB_8888), hat);
        // The expected centre is the drop point plus that offset in view pixels, converted to
        // photo pixels.
        float[] target = toPhoto(cx + dx + off[0] - hat.getWidth() / 2f, cy + dy + off[1] - hat.getHeight() / 2f);
        float[] dropped = jewelCentreInPhoto();
        assertNear(target[0], dropped[0], 2);
        assertNear(target[1], dropped[1], 2);

        // mapRadius(1) gives the current zoom as view pixels per photo pixel.
        float scale = view.getPhotoMatrix().mapRadius(1f);
        // Spreading two fingers about the hat from 60 to 160 px must zoom in by more than 1.5
        // times.
        pinch(cx + dx, cy + dy, 60, 160);
        assertTrue(view.getPhotoMatrix().mapRadius(1f) > scale * 1.5f);
        // In photo pixels, the hat must not move by more than 2 px.
        float[] zoomed = jewelCentreInPhoto();
        assertNear(dropped[0], zoomed[0], 2);
        assertNear(dropped[1], zoomed[1], 2);
    }

    @Test
    public void browTextureFitsItsLandmarks() throws Exception {
        click(R.id.vMkEyebrow);
        pick(0, 4); // none, so the next texture is fitted anew
        pick(2, 4);
        Bitmap photo = render(true), edited = render(false);
        // Landmarks are a flat array: landmark k sits at p[2k] (x) and p[2k+1] (y).
        float[] p = editor.landmarks.clone();
        // the fit's anchors: landmarks 18 and 21 (left brow), 22 and 25 (right brow), and their midpoints
        int[][] ends = {{18, 21}, {22, 25}};
        for (int[] e : ends) {
            // pts holds the brow's two ends, their midpoint, and a slot for a point above the
            // midpoint.
            float[] pts = {p[e[0] * 2], p[e[0] * 2 + 1], p[e[1] * 2], p[e[1] * 2 + 1],
                    (p[e[0] * 2] + p[e[1] * 2]) / 2, (p[e[0] * 2 + 1] + p[e[1] * 2 + 1]) / 2, 0, 0};
            // y grows downward, so ends (100, 200) and (160, 200) give len 60 and a check point at
            // (130, 164).
            float len = (float) Math.hypot(pts[2] - pts[0], pts[3] - pts[1]);
            pts[6] = pts[4];
            pts[7] = pts[5] - len * 0.6f; // well above the brow
            // Mapped into view coordinates, where the renders are sampled.
            view.getPhotoMatrix().mapPoints(pts);
            for (int i = 0; i < 6; i += 2) {
                // A change above 12 in summed RGB shows the brow was drawn there.
                assertTrue("brow drawn on landmark", diff(photo, edited, pts[i], pts[i + 1]) > 12);
            }
            assertTrue("nothing far above the brow", diff(photo, edited, pts[6], pts[7]) < 4);
        }
    }

    @Test
    public void tallerBandDraggedAndAppliedStretchesThePhoto() throws Exception {
        AppShare.setShared(AppShare.LOCK_FEATURE);
        // A 60 px drag lengthens the band while staying within the cap in the formula below.
        stretch(60);
        // a band dragged past the photo stays inside it
        stretch(5000);
    }

    /**
     * Opens the taller tool, drags the band's bottom handle down by drag view pixels, sets the slider and applies:
     * the band (from the photo's middle down, kept inside the photo) grows by the slider's percent.
     */
    private void stretch(float drag) throws Exception {
        click(R.id.vBbTaller);
        VSeekBar seek = editor.findViewById(R.id.sbMain);
        // The slider becoming visible marks the tool as ready.
        TestUtil.waitFor(() -> seek.getVisibility() == View.VISIBLE, 20000);
        // A copy of the photo from before the stretch, compared with the result.
        Bitmap old = view.photoBitmap.copy(Bitmap.Config.ARGB_8888, false);
        RectF r = view.getPhotoRect();
        // The handle starts a quarter of the shown height above the photo's bottom; that is the
        // lower edge of a band running from the middle down a quarter of the height.
        float x = r.centerX(), bottom = r.bottom - r.height() / 4;
        touch(MotionEvent.ACTION_DOWN, x, bottom);
        touch(MotionEvent.ACTION_MOVE, x, bottom + drag);
        touch(MotionEvent.ACTION_UP, x, bottom + drag);
        // An ACTION_UP at 60% of the slider's height sets the percent read below.
        seek.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, seek.getHeight() * 0.6f, 0));
        int percent = seek.getProgress();
        click(R.id.btEtDone);

        // The expected band in photo pixels is a quarter of the height plus the drag scaled by
        // photo width over shown width, capped at half the height. For a 600×800 photo shown 300
        // wide, a drag of 60 gives 200 + 120 = 320, and a drag of 5000 is capped at 400.
        float band = Math.min(old.getHeight() * 0.25f + drag * old.getWidth() / r.width(), old.getHeight() * 0.5f);
        Bitmap now = view.photoBitmap;
        assertEquals(old.getWidth(), now.getWidth());
        // The height grows by band × percent / 100 after truncation; a band of 320 at 40% adds
        // 128, with 1 px allowed.
        assertNear(old.getHeight() + (int) (band * percent) / 100, now.getHeight(), 1);
        int extra = now.getHeight() - old.getHeight();
        for (int i = 0; i < old.getWidth(); i += 16) {
            // Row 100 must be unchanged, and the old last row must become the new last row: the
            // content below the band moves down whole.
            assertEquals(old.getPixel(i, 100), now.getPixel(i, 100));
            assertEquals(old.getPixel(i, old.getHeight() - 1), now.getPixel(i, now.getHeight() - 1));
        }
    }

    // --- driving the editor as a user does ---

    private void click(int id) throws InterruptedException {
        editor.findViewById(id).performClick();
        TestUtil.waitFor(() -> true, 0);
    }

    /** Waits for the item strip to hold count items, then taps item i. */
    private void pick(int i, int count) throws InterruptedException {
        ViewGroup box = editor.findViewById(R.id.vEtItemsBox);
        // Waiting for at least count items keeps index i in range after the strip refills.
        TestUtil.waitFor(() -> box.getChildCount() >= count, 20000);
        box.getChildAt(i).performClick();
        TestUtil.waitFor(() -> true, 0);
    }

    /** A one-finger touch at view coordinates, delivered to the activity in window coordinates. */
    private void touch(int action, float x, float y) throws InterruptedException {
        long t = SystemClock.uptimeMillis();
        // Down time and event time are equal, and the view coordinates are shifted into the window
        // by loc.
        MotionEvent ev = MotionEvent.obtain(t, t, action, x + loc[0], y + loc[1], 0);
        editor.onTouchEvent(ev);
        // The event goes back to MotionEvent's pool; it is not used after delivery.
        ev.recycle();
        TestUtil.waitFor(() -> true, 0);
    }

    /** Two fingers about (cx, cy) spread from distance d0 to d1, then lifted. */
    private void pinch(float cx, float cy, float d0, float d1) throws InterruptedException {
        touch(MotionEvent.ACTION_DOWN, cx - d0 / 2, cy);
        // The second pointer, index 1, joins: its index is shifted into the action's pointer-index
        // bits.
        two(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx, cy, d0);
        // Four moves spread the fingers linearly; from 60 to 160 that gives 85, 110, 135 and 160.
        for (int s = 1; s <= 4; s++) {
            two(MotionEvent.ACTION_MOVE, cx, cy, d0 + (d1 - d0) * s / 4);
        }
        // Pointer 1 lifts first, then the first finger ends at its final spread position.
        two(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx, cy, d1);
        touch(MotionEvent.ACTION_UP, cx - d1 / 2, cy);
    }

    private void two(int action, float cx, float cy, float d) throws InterruptedException {
        // Pointer ids 0 and 1 sit d/2 to the left and right of (cx, cy), shifted into window
        // coordinates.
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        for (int i = 0; i < 2; i++) {
            props[i].id = i;
            coords[i].x = cx + (i == 0 ? -d / 2 : d / 2) + loc[0];
            coords[i].y = cy + loc[1];
        }
        long t = SystemClock.uptimeMillis();
        // Two pointers, no meta or button state, precision 1 on both axes, device 0, no edge
        // flags, source 0 and flags 0.
        MotionEvent ev = MotionEvent.obtain(t, t, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        editor.onTouchEvent(ev);
        ev.recycle();
        TestUtil.waitFor(() -> true, 0);
    }

    // --- reading what the view shows ---

    /** The view as drawn; photoOnly draws the photo without the overlays (as compare does). */
    private Bitmap render(boolean photoOnly) {
        view.setSkipDraw(photoOnly);
        Bitmap b = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(b));
        // The flag is reset after drawing, so later draws show the overlays again.
        view.setSkipDraw(false);
        return b;
    }

    /**
     * Sum of the absolute RGB differences, from 0 to 765; alpha is ignored, so a transparent pixel
     * counts as black.
     */
    private static int diff(Bitmap a, Bitmap b, float x, float y) {
        int p = a.getPixel((int) x, (int) y), q = b.getPixel((int) x, (int) y);
        return Math.abs(Color.red(p) - Color.red(q)) + Math.abs(Color.green(p) - Color.green(q))
                + Math.abs(Color.blue(p) - Color.blue(q));
    }

    private float[] toPhoto(float x, float y) {
        Matrix inv = new Matrix();
        // Inverting the photo matrix maps view pixels back to photo pixels.
        view.getPhotoMatrix().invert(inv);
        float[] p = {x, y};
        inv.mapPoints(p);
        return p;
    }

    /** Centre of the pixels the overlays change, in photo pixels. */
    private float[] jewelCentreInPhoto() {
        // Only the overlays differ between the two renders, so the changed box is the overlay's.
        float[] c = changedCentre(render(true), render(false));
        return toPhoto(c[0], c[1]);
    }

    /** Centre of the box around the pixels that differ. */
    private static float[] changedCentre(Bitmap base, Bitmap shown) {
        // l and t start at the maximum and r and b at -1, so the first differing pixel sets all
        // four; r stays -1 if nothing differs.
        int l = Integer.MAX_VALUE, t = Integer.MAX_VALUE, r = -1, b = -1;
        for (int y = 0; y < shown.getHeight(); y++) {
            for (int x = 0; x < shown.getWidth(); x++) {
                // Only pixels whose summed RGB change is above 30 count toward the box.
                if (diff(base, shown, x, y) > 30) {
                    l = Math.min(l, x);
                    r = Math.max(r, x);
                    t = Math.min(t, y);
                    b = Math.max(b, y);
                }
            }
        }
        assertTrue("overlay shown", r >= 0);
        // The box is inclusive, so columns 10 to 19 give (10 + 19 + 1) / 2 = 15, the middle of the
        // 10-pixel span.
        return new float[] {(l + r + 1) / 2f, (t + b + 1) / 2f};
    }

    /** Centres of the cheek rects BlusherController lays on the landmarks, in view coordinates. */
    private float[] cheekCentres() {
        float[] p = editor.landmarks.clone();
        // Even indices are x and odd ones y. The first cheek's x averages landmarks 2 and 32 and
        // its y landmarks 40 and 4. The second's x averages landmarks 34 and 14 and its y
        // landmarks 47 and 12.
        float[] c = {(p[4] + p[64]) / 2, (p[81] + p[9]) / 2, (p[68] + p[28]) / 2, (p[95] + p[25]) / 2};
        // Mapped from photo pixels to view coordinates to match the renders.
        view.getPhotoMatrix().mapPoints(c);
        return c;
    }

    private static void assertNear(float expected, float actual, float tolerance) {
        // The tolerance is inclusive: a difference equal to it passes.
        assertTrue("expected " + expected + " got " + actual, Math.abs(expected - actual) <= tolerance);
    }
}
