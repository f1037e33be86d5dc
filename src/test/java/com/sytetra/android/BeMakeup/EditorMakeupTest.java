package com.sytetra.android.BeMakeup;

import static com.sytetra.android.BeMakeup.TestUtil.diff;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.makeupeditor.makeup.R;
import com.sytetra.android.BeMakeup.libapi.AppShare;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/** The editor's makeup, looks, decor, save/share and lock jobs, driven through MakeupEditor's own buttons. */
@RunWith(RobolectricTestRunner.class)
public class EditorMakeupTest {
    private static boolean prepared = false;
    private Application app;
    private MakeupEditor editor;
    private float[] lm;

    @Before
    public void setUp() throws Exception {
        app = TestUtil.grantAll();
        if (!prepared) {
            // The app's own start copies the face model and sets the native cache folder (once per JVM).
            TestUtil.startApp();
            prepared = true;
        }
        // Each test gets fresh storage; AppMain's start made the folder in the first one.
        new File(AppMain.saveFolder).mkdirs();
        AppShare.resetShared();
        MakeupEditor.naturalDefault = false;
    }

    private void start() throws Exception {
        Intent intent = new Intent(app, MakeupEditor.class).putExtra("PhotoFile", TestUtil.FACE.getPath());
        editor = Robolectric.buildActivity(MakeupEditor.class, intent).setup().get();
        ViewGroup looks = editor.findViewById(R.id.vMkLooksBox);
        TestUtil.waitFor(() -> looks.getChildCount() > 0 && !loading(), 60000);
        lm = editor.landmarks;
    }

    /** AppUtil's loading dialog (a bare ProgressBar) is showing. */
    private static boolean loading() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() && hasProgress(d.getWindow().getDecorView());
    }

    private static boolean hasProgress(View v) {
        if (v instanceof ProgressBar)
            return true;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (hasProgress(((ViewGroup) v).getChildAt(i)))
                return true;
        }
        return false;
    }

    private void click(int id) throws Exception {
        editor.findViewById(id).performClick();
        TestUtil.waitFor(() -> !loading(), 20000);
    }

    /** Opens a mode with its main-bar button, then its sub-tab if it has one. */
    private void open(int[] m) throws Exception {
        click(m[0]);
        if (m[1] != 0)
            click(m[1]);
    }

    /** Taps item i of the editor's item strip. */
    private void item(int i) throws Exception {
        ViewGroup box = editor.findViewById(R.id.vEtItemsBox);
        box.getChildAt(i).performClick();
        TestUtil.waitFor(() -> !loading(), 20000);
    }

    /** Lets go of the vertical slider where it reads progress. */
    private void slide(int progress) throws Exception {
        View bar = editor.findViewById(R.id.sbMain);
        assertEquals(View.VISIBLE, bar.getVisibility());
        float y = bar.getHeight() * (100 - progress) / 100f;
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, y, 0));
        TestUtil.waitFor(() -> !loading(), 20000);
    }

    /** Save button: waits for the saved panel and reads the PNG back. */
    private Bitmap save() throws Exception {
        editor.findViewById(R.id.btSvBack).performClick();
        editor.findViewById(R.id.btSave).performClick();
        TestUtil.waitFor(() -> editor.saveLayout.getVisibility() == View.VISIBLE, 30000);
        assertTrue(editor.savedPath.startsWith(AppMain.saveFolder) && editor.savedPath.endsWith(".png"));
        // The saved dialog's Done
        ShadowDialog.getLatestDialog().findViewById(R.id.btAct1).performClick();
        return BitmapFactory.decodeFile(editor.savedPath);
    }

    /** Bounds of landmarks first..last. */
    private Rect box(int first, int last) {
        Rect r = new Rect((int) lm[first * 2], (int) lm[first * 2 + 1], (int) lm[first * 2], (int) lm[first * 2 + 1]);
        for (int i = first; i <= last; i++)
            r.union((int) lm[i * 2], (int) lm[i * 2 + 1]);
        return r;
    }

    private View viewWithText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()))
            return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = viewWithText(((ViewGroup) v).getChildAt(i), text);
                if (f != null)
                    return f;
            }
        }
        return null;
    }

    @Test
    public void naturalLookAndLooksBar() throws Exception {
        MakeupEditor.naturalDefault = true;
        start();
        assertEquals("Natural", ((TextView) editor.findViewById(R.id.tvShowMsg)).getText().toString());
        Bitmap natural = save();
        ViewGroup looks = editor.findViewById(R.id.vMkLooksBox);
        // Item 0 (the cropped face) clears the look
        ((View) viewWithText(looks, "Original").getParent()).performClick();
        Bitmap clear = save();
        Bitmap photo = BitmapFactory.decodeFile(TestUtil.FACE.getPath());
        assertTrue(diff(clear, photo, null) < 50);
        Rect lips = box(48, 59);
        Rect brows = box(17, 26);
        Rect cheeks = new Rect(box(1, 15).left, (int) lm[29 * 2 + 1], box(1, 15).right, (int) lm[33 * 2 + 1]);
        assertTrue(diff(natural, clear, lips) > 100);
        assertTrue(diff(natural, clear, brows) > 100);
        assertTrue(diff(natural, clear, cheeks) > 100);

        // Looks after the tenth are locked: the unlock dialog opens, the look is not applied
        ((View) viewWithText(looks, "Gothic").getParent()).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(dialog.findViewById(R.id.btRate));
        dialog.dismiss();
        assertTrue(diff(save(), clear, null) < 50);
        // A free look applies
        ((View) viewWithText(looks, "Party").getParent()).performClick();
        assertTrue(diff(save(), clear, lips) > 100);
    }

    /** Each makeup mode: an item (where it has items), then the slider, change the saved photo; Cancel restores it. */
    @Test
    public void makeupModesChangeSavedPhotoAndCancelRestores() throws Exception {
        start();
        Bitmap last = save();
        // Opening button and sub-tab (0: the one it opens on)
        int[][] modes = {{R.id.vMkLipstick, 0}, {R.id.vMkLipstick, R.id.vEtLipGloss}, {R.id.vMkTeeth, 0},
                {R.id.vMkEyebrow, R.id.vEtBrowClean}, {R.id.vMkEyelash, 0}, {R.id.vMkEyeline, 0},
                {R.id.vMkEyelid, 0}, {R.id.vMkEyeShad, 0}, {R.id.vMkGlitter, 0}, {R.id.vMkEyeball, 0}};
        for (int[] m : modes) {
            String name = editor.getResources().getResourceEntryName(m[m[1] == 0 ? 0 : 1]);
            open(m);
            boolean items = ((ViewGroup) editor.findViewById(R.id.vEtItemsBox)).getChildCount() > 0;
            if (items) {
                item(1);
                click(R.id.btEtDone);
                Bitmap b = save();
                assertTrue(name, diff(b, last, null) > 8);
                last = b;
                open(m);
            }
            slide(100);
            click(R.id.btEtDone);
            Bitmap b = save();
            assertTrue(name, diff(b, last, null) > 8);
            last = b;
            open(m);
            if (items)
                item(0);
            else
                slide(3);
            click(R.id.btEtCancel);
            assertTrue(name, diff(save(), last, null) < 5);
        }
    }

    /** MEyeslib fits the shadow pattern by its reference points: it covers each upper lid up to the brow. */
    @Test
    public void eyeShadowLiesOnBothUpperLids() throws Exception {
        start();
        Bitmap base = save();
        click(R.id.vMkEyeShad);
        item(2);
        slide(100);
        click(R.id.btEtDone);
        Bitmap shadow = save();
        // Between the eye corners, from the brow's lowest landmark down to the upper lid
        int[][] eyes = {{36, 39, 17, 21, 37, 38}, {42, 45, 22, 26, 43, 44}};
        for (int[] e : eyes) {
            Rect lid = new Rect((int) lm[e[0] * 2], box(e[2], e[3]).bottom, (int) lm[e[1] * 2],
                    (int) Math.min(lm[e[4] * 2 + 1], lm[e[5] * 2 + 1]));
            assertTrue(diff(shadow, base, lid) > lid.width() * lid.height() / 2);
        }
    }

    /** Dragging an eye guide point refits the eye patterns only: the eyeball (slot 0, fitted as a brow) stays. */
    @Test
    public void eyeGuideDragLeavesTheEyeballInPlace() throws Exception {
        start();
        click(R.id.vMkEyeball);
        item(1);
        click(R.id.btEtDone);
        Bitmap eyeball = save();
        click(R.id.btSvBack);   // the saved panel takes the touches until closed
        click(R.id.vMkEyelash);
        item(1);
        click(R.id.btKeyPoint);
        MEditorView view = (MEditorView) ((ViewGroup) editor.findViewById(R.id.photoLayout)).getChildAt(0);
        float[] guides = ReflectionHelpers.getField(ReflectionHelpers.getField(view, "eyeslib"), "points");
        int[] loc = new int[2];
        view.getLocationInWindow(loc);
        float x = guides[0] + loc[0], y = guides[1] + loc[1];
        editor.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        editor.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x - 20, y + 10, 0));
        editor.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x - 20, y + 10, 0));
        assertEquals(x - 20, guides[0] + loc[0], 1);     // the outer corner's guide moved
        click(R.id.btEtDone);
        // Without the lashes the photo is as the eyeball alone left it
        click(R.id.vMkEyelash);
        item(0);
        click(R.id.btEtDone);
        assertTrue(diff(save(), eyeball, null) < 5);
    }

    @Test
    public void jewelAndFrameShowInSavedFile() throws Exception {
        start();
        Bitmap base = save();
        click(R.id.vDcEarring);
        item(1);
        click(R.id.btEtDone);
        Bitmap jewel = save();
        assertTrue(diff(jewel, base, null) > 100);
        click(R.id.vDcBou);
        item(1);
        click(R.id.btEtDone);
        Bitmap bow = save();
        assertTrue(diff(bow, jewel, null) > 100);
        // DecoJewel puts the glasses' lens centres on the eye centres: the drawn box covers both
        click(R.id.vDcGlass);
        item(1);
        click(R.id.btEtDone);
        Bitmap glasses = save();
        Rect drawn = null;
        for (int y = 0; y < bow.getHeight(); y++) {
            for (int x = 0; x < bow.getWidth(); x++) {
                if (diff(glasses, bow, new Rect(x, y, x + 1, y + 1)) == 1) {
                    if (drawn == null)
                        drawn = new Rect(x, y, x + 1, y + 1);
                    drawn.union(x, y);
                }
            }
        }
        for (int[] e : new int[][] {{36, 39}, {42, 45}})
            assertTrue(drawn.contains((int) (lm[e[0] * 2] + lm[e[1] * 2]) / 2,
                    (int) (lm[e[0] * 2 + 1] + lm[e[1] * 2 + 1]) / 2));
        click(R.id.vDcFrame);
        item(1);
        click(R.id.btEtDone);
        Bitmap frame = save();
        // The frame covers the photo's edges
        Rect edge = new Rect(0, 0, frame.getWidth(), 4);
        assertTrue(diff(frame, glasses, edge) > frame.getWidth());
    }

    @Test
    public void shareOpensChooserAndBackWithChangesAsksToSave() throws Exception {
        start();
        click(R.id.btShare);
        TestUtil.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null, 30000);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(editor.savedPath, ((android.net.Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertTrue(new File(editor.savedPath).length() > 0);

        click(R.id.vMkLipstick);
        item(1);
        click(R.id.btEtDone);
        click(R.id.vBack);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Save change?", ((TextView) dialog.findViewById(R.id.tvTitle)).getText().toString());
        assertTrue(!editor.isFinishing());
        dialog.findViewById(R.id.btOK).performClick();
        TestUtil.waitFor(() -> editor.isFinishing(), 30000);
    }

    @Test
    public void tallerStaysLockedUntilUnlocked() throws Exception {
        start();
        click(R.id.vBbTaller);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(dialog.findViewById(R.id.btRate));
        assertEquals(-1, editor.editMode);
        // The Facebook stand-in refuses: the lock stays.
        dialog.findViewById(R.id.btFacebook).performClick();
        assertTrue(!dialog.isShowing());
        click(R.id.vBbTaller);
        assertEquals(-1, editor.editMode);
        ShadowDialog.getLatestDialog().findViewById(R.id.btClose).performClick();
        AppShare.setShared(AppShare.LOCK_FEATURE);
        click(R.id.vBbTaller);
        assertEquals(26, editor.editMode);
        assertEquals(View.VISIBLE, editor.editLayout.getVisibility());
    }

    /** The swatches shown are the palette applied (an eyeball swatch tints the texture solid). */
    @Test
    public void eyeballSwatchColourIsTheColourApplied() throws Exception {
        start();
        Bitmap base = save();
        click(R.id.vMkEyeball);
        item(1);
        slide(100);
        click(R.id.vEtEyeColor);
        ViewGroup box = editor.findViewById(R.id.vEtItemsBox);
        ImageView swatch = (ImageView) ((ViewGroup) box.getChildAt(3)).getChildAt(0);
        int c = ((LightingColorFilter) swatch.getColorFilter()).getColorMultiply();
        item(3);
        click(R.id.btEtDone);
        Bitmap b = save();
        // The texture's opaque part has alpha 200: there the photo shows the swatch colour at 200/255
        Rect eyes = box(36, 47);
        int n = 0;
        for (int y = eyes.top; y < eyes.bottom; y++) {
            for (int x = eyes.left; x < eyes.right; x++) {
                int p = b.getPixel(x, y), q = base.getPixel(x, y);
                if (Math.abs(Color.red(p) - (Color.red(c) * 200 + Color.red(q) * 55) / 255) < 5
                        && Math.abs(Color.green(p) - (Color.green(c) * 200 + Color.green(q) * 55) / 255) < 5
                        && Math.abs(Color.blue(p) - (Color.blue(c) * 200 + Color.blue(q) * 55) / 255) < 5)
                    n++;
            }
        }
        assertTrue(n > 20);
    }
}
