/*
 * Places six pairs of pattern bitmaps over a photo and fits them to eight guide points taken from
 * a landmark array. Each pair is a left item and a right item that holds a flipped copy. Users can
 * drag the guide points to re-fit the patterns. setFacePoints builds the points, and
 * saveBaseMatrix moves them into view coordinates. startEditing then selects the slot for an id
 * through getElibId and snapshots it, the pattern, color and alpha calls change that active pair,
 * and finishEditing keeps or rolls back the changes. The points, their backup and baseMatrix are
 * shared state that onMatrixChanged keeps in step with the editor's photo matrix, and handleTouch
 * feeds the onTouch methods, which move a guide point or forward touches to the active items.
 */
package com.sytetra.android.BeMakeup;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.widget.Toast;

import com.sytetra.android.BeMakeup.libapi.AppUtil;
import com.sytetra.android.BeMakeup.libapi.BitmapHelper;
import com.sytetra.android.BeMakeup.libapi.Log;
import com.sytetra.android.BeMakeup.libapi.ResMgr;

public class MEyeslib
{
    private Paint paint;
    /**
     * Copy of points taken by setFacePoints and startEditing and restored into points when editing
     * is cancelled; saveBaseMatrix and onMatrixChanged keep it in the same coordinates as points.
     */
    public float[] backupPoints = null;
    private float minRadius, maxRadius;
    private ItemView[] leftItems;
    private ItemView[] rightItems;
    private ItemView activeItem;
    private ItemView activeFlipItem;
    /**
     * Per-slot state indexed by getElibId: the chosen pattern index and color index (-1 when
     * none), and the alpha in 0..255 (125 after reset).
     */
    private int[] patternIndexes;
    private int[] colorIndexes;
    private int[] alphas;
    /**
     * Eight guide points stored as x,y pairs. After saveBaseMatrix they are in view coordinates,
     * not photo coordinates.
     */
    public float[] points = null;

    /**
     * The photo matrix that points, backupPoints and the items are currently expressed in;
     * onMatrixChanged inverts it to undo the old mapping before applying the new one.
     */
    private Matrix baseMatrix = null;
    private MEditorView editorView;
    /**
     * -1 when not editing; id 9 switches drawing and touch handling from guide points to the
     * active items themselves.
     */
    private int currentId = -1;
    /**
     * 1 while picking patterns, 2 while picking colors, -1 when idle; getPatternPoint sets it and
     * onSelection branches on it.
     */
    private int mode = -1;

    /**
     * The active slot's pattern index, color index and alpha, in that order, saved by startEditing
     * so finishEditing can restore them on cancel.
     */
    private int[] savedState;
    private ItemView backupLeft;
    private ItemView backupRight;

    private boolean guidesVisible = false;
    // false while an item is being edited
    private boolean idle = true;
    /**
     * Hit and drawing radius of the guide points, derived from brushRadius through the current
     * matrix and clamped between minRadius and maxRadius.
     */
    private float touchRadius = 5.0F;
    /**
     * Index of the guide point being dragged, or -1 for none; dragOffsetX and dragOffsetY hold its
     * pending move, which is only added to points on touch up.
     */
    private int selectedPoint = -1;
    private float dragOffsetX, dragOffsetY;
    /**
     * Static, so all instances share it; each reset overwrites it with AppUtil.dp2Px(5f).
     */
    public static float brushRadius = 10.0F;

    // Touch Info
    private PointF touchDown;
    /**
     * TOUCH_SINGLE after the first finger goes down; a second finger switches to TOUCH_MULTIPLE,
     * which stops move handling until the gesture ends.
     */
    private int touchState;
    private static final int TOUCH_NONE = 0;
    private static final int TOUCH_SINGLE = 1;
    private static final int TOUCH_MULTIPLE = 2;

    /**
     * Maps an editor id to its slot index in the per-slot arrays: 9→0, 7→1, 8→2, 5→3, 6→4, 4→5;
     * any other id yields -1.
     */
    public static int getElibId(int id)
    {
        int elibId = -1;
        if (id == 9)
            elibId = 0;
        else if (id == 7)
            elibId = 1;
        else if (id == 8)
            elibId = 2;
        else if (id == 5)
            elibId = 3;
        else if (id == 6)
            elibId = 4;
        else if (id == 4)
            elibId = 5;

        return elibId;
    }

    /**
     * The per-slot arrays are sized here and filled by reset; points stays null until
     * setFacePoints is called.
     */
    public MEyeslib(MEditorView view)
    {
        backupLeft = new ItemView();
        backupRight = new ItemView();
        savedState = new int[3];
        touchDown = new PointF();

        editorView = view;
        currentId = -1;
        mode = -1;

        patternIndexes = new int[6];
        colorIndexes = new int[6];
        alphas = new int[6];
        leftItems = new ItemView[6];
        rightItems = new ItemView[6];
        points = null;

        reset();
    }

    public void reset()
    {
        touchState = TOUCH_NONE;

        // These bounds clamp touchRadius in startEditing and onMatrixChanged.
        minRadius = AppUtil.dp2Px(3f);
        maxRadius = AppUtil.dp2Px(9f);
        brushRadius = AppUtil.dp2Px(5f);

        for (int i = 0; i < 6; i++)
        {
            // -1 marks that no pattern or color is chosen for the slot.
            colorIndexes[i] = patternIndexes[i] = -1;
            alphas[i] = 125;

            // Both items of a slot start with the slot's alpha from alphas.
            leftItems[i] = new ItemView();
            leftItems[i].setControlFlags(false, true, false);
            leftItems[i].setTransformFlags(true, true, true);
            leftItems[i].setAlpha(alphas[i]);

            rightItems[i] = new ItemView();
            rightItems[i].setControlFlags(false, true, false);
            rightItems[i].setTransformFlags(true, true, true);
            rightItems[i].setAlpha(alphas[i]);
        }

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(2f);
        paint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Unlike reset, this keeps the existing ItemView objects and only clears them, so activeItem
     * and activeFlipItem still point at live slots.
     */
    public void resetItems()
    {
        for (int i = 0; i < 6; i++)
        {
            colorIndexes[i] = patternIndexes[i] = -1;
            alphas[i] = 125;
            leftItems[i].clear();
            rightItems[i].clear();
        }
    }

    /**
     * Draws each slot through the inverse of the photo matrix, so items laid out in view
     * coordinates are drawn in photo coordinates. A slot whose left item is empty is skipped
     * entirely, right item included. Any exception is printed and ends the drawing.
     */
    public void drawItemsInverse(Canvas canvas)
    {
        try
        {
            // map back to photo coordinates
            Matrix mat = new Matrix();
            editorView.getPhotoMatrix().invert(mat);
            for (int i = 0; i < 6; i++)
            {
                if (leftItems[i].isEmpty())
                    continue;

                leftItems[i].draw(canvas, mat);
                rightItems[i].draw(canvas, mat);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public void drawItems(Canvas canvas)
    {
        try
        {
            for (int i = 0; i < 6; i++)
            {
                if (leftItems[i].isEmpty())
                    continue;
                leftItems[i].draw(canvas);
                rightItems[i].draw(canvas);
            }

            // Guide points are not drawn for id 9, whose items are dragged directly through
            // onTouchDown and onTouchMove instead.
            if ((guidesVisible) && (currentId != 9))
            {
                drawGuides(canvas);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Builds the eight guide points from a flat x,y array that must hold at least 96 floats. Marks
     * 72..83 (six points) become points 0..3, and marks 84..95 become points 4..7. In each group,
     * the first and fourth marks are copied, and the second/third and fifth/sixth marks are
     * averaged. Example: marks 74..77 = 10,20,30,40 gives point 1 = (20,30).
     */
    public void setFacePoints(float[] marks)
    {
        try
        {
            points = new float[16];

            // make sure the order of points
            points[0] = marks[72];
            points[1] = marks[73];
            points[2] = (marks[74] + marks[76]) / 2;
            points[3] = (marks[75] + marks[77]) / 2;
            points[4] = marks[78];
            points[5] = marks[79];
            points[6] = (marks[80] + marks[82]) / 2;
            points[7] = (marks[81] + marks[83]) / 2;
            points[8] = marks[84];
            points[9] = marks[85];
            points[10] = (marks[86] + marks[88]) / 2;
            points[11] = (marks[87] + marks[89]) / 2;
            points[12] = marks[90];
            points[13] = marks[91];
            points[14] = (marks[92] + marks[94]) / 2;
            points[15] = (marks[93] + marks[95]) / 2;

            // backup
            backupPoints = new float[points.length];
            for (int i = 0; i < points.length; i++)
            {
                backupPoints[i] = points[i];
            }

            // Runs after both arrays are filled because saveBaseMatrix maps points and
            // backupPoints alike; it also clears every slot, so placed patterns are dropped.
            saveBaseMatrix();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Loads the pattern bitmap into the active pair, with a flipped copy on the right item. Only
     * an empty pair is aligned to the guide points, so swapping patterns later keeps the current
     * position, size and rotation. An alpha below 0 keeps the slot's stored alpha; onSelection
     * passes -1 for that.
     */
    public void setPatternImage(String path, int alpha)
    {
        try
        {
            Bitmap bmp = ResMgr.getBitmapPath(path, 1);
            if (activeItem.isEmpty())
            {
                if (currentId == 9)
                    alignBrowShape(bmp, points, activeItem, activeFlipItem);
                else
                    alignEyeShape(bmp, points, activeItem, activeFlipItem);
            }
            activeItem.setBitmap(bmp, false);

            bmp = BitmapHelper.getFlipBitmap(bmp, 1);
            activeFlipItem.setBitmap(bmp, false);

            if (alpha >= 0)
            {
                // Alpha is stored per slot so getPatternPoint and the startEditing snapshot see
                // it.
                int elibId = getElibId(currentId);
                alphas[elibId] = alpha;
                activeItem.setAlpha(alpha);
                activeFlipItem.setAlpha(alpha);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Fits the bitmap by matching two corner reference points and a third reference point, given
     * in bitmap pixels, to points 0, 2 and 1 for the left item or 4, 6 and 5 for the right item.
     * points arrive in view coordinates and are mapped in place to photo coordinates for the math,
     * then mapped back at the end, so the caller's array is modified and restored. A null item or
     * flipItem skips that side, which onTouchUp uses to realign one side only.
     */
    private void alignEyeShape(Bitmap bmp, float[] points, ItemView item, ItemView flipItem)
    {
        try
        {
            int wx = bmp.getWidth();
            int wy = bmp.getHeight();

            // convert to photo coordinates
            Matrix mat = new Matrix();
            editorView.getPhotoMatrix().invert(mat);
            mat.mapPoints(points);

            if (item != null)
            {
                // standard points
                float[] std = {
                        81, 112, // left eye point
                        178, 80, // top eye point
                        275, 125, // right eye point
                        172, 141
                // bottom eye point
                };
                // Reference points in bitmap pixels for bitmaps at least 400 wide; narrower
                // bitmaps use std instead.
                float[] set = {
                        111, 132, // left eye point
                        207, 100, // top eye point
                        305, 146, // right eye point
                        203, 161 // bottom eye point
                };

                // smaller patterns use their own reference points
                if (bmp.getWidth() < 400)
                    set = std;

                // The anchor is the midpoint of the two corner reference points; the bitmap is
                // positioned so this anchor lands on the midpoint of the matching guide points.
                float studx = (set[0] + set[4]) / 2;
                float study = (set[1] + set[5]) / 2;
                float pointx = (points[0] + points[4]) / 2;
                float pointy = (points[1] + points[5]) / 2;

                // scale
                float sw = AppUtil.spacing(set[0], set[1], set[4], set[5]);
                float sm = AppUtil.spacing(points[0], points[1], points[4], points[5]);
                // The horizontal scale is the ratio of the guide corner spacing to the reference
                // corner spacing; if the guide spacing is half the reference spacing, scalex is
                // 0.5.
                float scalex = sm / sw;

                sw = AppUtil.spacing(set[2], set[3], studx, study);
                sm = AppUtil.spacing(points[2], points[3], pointx, pointy);
                // scaley compares the third point's spacing from the anchor in both sets and is
                // divided by scalex, so the vertical scale applied below is scalex * scaley.
                // Example: if that ratio is also 0.5 and scalex is 0.5, scaley is 1 and both axes
                // shrink by half.
                float scaley = sm / sw / scalex;

                // rotate
                float deg = AppUtil.rotation(set[0], set[1], set[4], set[5]);
                // The item is rotated by the guide corners' rotation minus the reference corners'
                // rotation.
                float angle = AppUtil.rotation(points[0], points[1], points[4], points[5]) - deg;

                // Example with set: anchor (208,139), guide midpoint (500,300), scalex 0.5 and
                // scaley 1 give left = 500 - 208*0.5 = 396 and top = 300 - 139*0.5 = 230.5. Right
                // and bottom add the rest of the bitmap's width and height, scaled the same way.
                float left = pointx - studx * scalex;
                float top = pointy - study * scalex * scaley;
                float right = (wx - studx) * scalex + pointx;
                float bottom = scaley * ((wy - study) * scalex) + pointy;

                float[] values = { left, top, right, bottom };
                // The rect is computed in photo coordinates and mapped to view coordinates before
                // it is handed to the item.
                editorView.getPhotoMatrix().mapPoints(values);

                item.setRect(values[0], values[1], values[2], values[3]);
                item.setRotation(angle);
            }

            if (flipItem != null)
            {
                // standard points
                float[] std = {
                        86, 128, // left eye point
                        191, 83, // top eye point
                        283, 114, // right eye point
                        194, 144
                // bottom eye point
                };
                // The right-side reference points differ from the left ones; the same 400-pixel
                // width rule chooses between them and std.
                float[] set = {
                        117, 148, // left eye point
                        220, 103, // top eye point
                        313, 135, // right eye point
                        224, 164 // bottom eye point
                };

                // smaller patterns use their own reference points
                if (bmp.getWidth() < 400)
                    set = std;

                float studx = (set[0] + set[4]) / 2;
                float study = (set[1] + set[5]) / 2;
                // The right item anchors on points 4 and 6 and uses point 5 for the vertical
                // scale.
                float pointx = (points[8] + points[12]) / 2;
                float pointy = (points[9] + points[13]) / 2;

                // scale
                float sw = AppUtil.spacing(set[0], set[1], set[4], set[5]);
                float sm = AppUtil.spacing(points[8], points[9], points[12], points[13]);
                float scalex = sm / sw;

                sw = AppUtil.spacing(set[2], set[3], studx, study);
                sm = AppUtil.spacing(points[10], points[11], pointx, pointy);
                float scaley = sm / sw / scalex;

                // rotate
                float deg = AppUtil.rotation(set[0], set[1], set[4], set[5]);
                float angle = AppUtil.rotation(points[8], points[9], points[12], points[13]) - deg;

                float left = pointx - studx * scalex;
                float top = pointy - study * scalex * scaley;
                float right = (wx - studx) * scalex + pointx;
                float bottom = scaley * ((wy - study) * scalex) + pointy;

                float[] values = { left, top, right, bottom };
                editorView.getPhotoMatrix().mapPoints(values);

                flipItem.setRect(values[0], values[1], values[2], values[3]);
                flipItem.setRotation(angle);
            }

            // convert back
            editorView.getPhotoMatrix().mapPoints(points);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Centers the bitmap on the midpoint of points 1 and 3 for the left item, or points 5 and 7
     * for the right item, with one uniform scale. Rotation is taken from points 0 and 2, or 4 and
     * 6, as-is, with no reference angle subtracted. Like alignEyeShape, it maps points in place to
     * photo coordinates and back.
     */
    private void alignBrowShape(Bitmap bmp, float[] points, ItemView item, ItemView flipItem)
    {
        try
        {
            int wx = bmp.getWidth();
            int wy = bmp.getHeight();

            // convert to photo coordinates
            Matrix mat = new Matrix();
            editorView.getPhotoMatrix().invert(mat);
            mat.mapPoints(points);

            if (item != null)
            {
                // standard points
                float[] std = {
                        162, 49,
                        149, 161
                };

                float pointx = (points[2] + points[6]) / 2;
                float pointy = (points[3] + points[7]) / 2;

                // scale
                float sw = AppUtil.spacing(std[0], std[1], std[2], std[3]);
                float sm = AppUtil.spacing(points[2], points[3], points[6], points[7]);
                // The scale is the ratio of the guide spacing to the spacing of the two std
                // points. Example: a scale of 0.5 on a 200x100 bitmap gives a rect 100 wide and 50
                // tall.
                float scale = sm / sw;

                // rotate
                float angle = AppUtil.rotation(points[0], points[1], points[4], points[5]);

                // The rect extends half the scaled bitmap size to each side of the midpoint, in
                // photo coordinates.
                float left = pointx - wx * scale / 2;
                float top = pointy - wy * scale / 2;
                float right = pointx + wx * scale / 2;
                float bottom = scale * wy / 2 + pointy;

                float[] values = { left, top, right, bottom };
                editorView.getPhotoMatrix().mapPoints(values);

                item.setRect(values[0], values[1], values[2], values[3]);
                item.setRotation(angle);
            }

            if (flipItem != null)
            {
                // standard points
                float[] std = {
                        162, 49,
                        149, 161
                };

                float pointx = (points[10] + points[14]) / 2;
                float pointy = (points[11] + points[15]) / 2;

                // scale
                float sw = AppUtil.spacing(std[0], std[1], std[2], std[3]);
                float sm = AppUtil.spacing(points[10], points[11], points[14], points[15]);
                float scale = sm / sw;

                // rotate
                float angle = AppUtil.rotation(points[8], points[9], points[12], points[13]);

                float left = pointx - wx * scale / 2;
                float top = pointy - wy * scale / 2;
                float right = wx * scale / 2 + pointx;
                float bottom = wy * scale / 2 + pointy;

                float[] values = { left, top, right, bottom };
                editorView.getPhotoMatrix().mapPoints(values);

                flipItem.setRect(values[0], values[1], values[2], values[3]);
                flipItem.setRotation(angle);
            }

            // convert back
            editorView.getPhotoMatrix().mapPoints(points);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the active slot's state for the UI. x is the alpha as a truncated percent (alpha 125
     * gives 49), or -1 when the slot has no pattern. y is the pattern index when mode is 1, and
     * the color index otherwise. The call also records mode for onSelection and deactivates both
     * active items.
     */
    public Point getPatternPoint(int mode)
    {
        Point pt = new Point();
        activeItem.setActive(false);
        activeFlipItem.setActive(false);
        this.mode = mode;

        int elibId = getElibId(currentId);

        if (!activeItem.isEmpty())
            pt.x = (int) (alphas[elibId] / 255. * 100);
        else
            pt.x = -1;

        if (this.mode == 1)
            pt.y = patternIndexes[elibId];
        else
            pt.y = colorIndexes[elibId];

        return pt;
    }

    /**
     * Takes the current photo matrix as the base, clears all slots, and maps points and
     * backupPoints with it; both arrays are expected in photo coordinates on entry.
     */
    public void saveBaseMatrix()
    {
        try
        {
            baseMatrix = new Matrix(editorView.getPhotoMatrix());

            for (int i = 0; i < 6; i++)
            {
                leftItems[i].clear();
                rightItems[i].clear();
            }

            baseMatrix.mapPoints(points);
            baseMatrix.mapPoints(backupPoints);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Makes the slot for id the active pair and snapshots what finishEditing(false) needs: the
     * guide points, copies of both items, and the slot's pattern, color and alpha. mode starts at
     * 1, the pattern picker. setFacePoints must have run first, since this reads baseMatrix,
     * points and backupPoints.
     */
    public void startEditing(int id)
    {
        try
        {
            idle = false;
            guidesVisible = false;
            // Example: if the matrix maps brushRadius beyond maxRadius, touchRadius becomes
            // maxRadius, the value of AppUtil.dp2Px(9f).
            touchRadius = AppUtil.clamp(baseMatrix.mapRadius(brushRadius), minRadius, maxRadius);

            currentId = id;
            mode = 1;
            touchState = TOUCH_NONE;
            int elibId = getElibId(currentId);
            activeItem = leftItems[elibId];
            activeFlipItem = rightItems[elibId];

            // backup
            for (int i = 0; i < points.length; i++)
            {
                backupPoints[i] = points[i];
            }

            backupLeft.copyFrom(activeItem);
            backupRight.copyFrom(activeFlipItem);
            savedState[0] = patternIndexes[elibId];
            savedState[1] = colorIndexes[elibId];
            savedState[2] = alphas[elibId];
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * With confirmed, the current state is kept and the item backups are cleared. Otherwise, the
     * active pair, the slot state and the guide points are restored, and every occupied slot
     * except slot 0 is realigned with alignEyeShape to the restored points, since point drags may
     * have moved other slots too. Both paths end with no current id and no mode.
     */
    public void finishEditing(boolean confirmed)
    {
        try
        {
            if (confirmed)
            {
                backupLeft.clear();
                backupRight.clear();
            }
            else
            {
                int elibId = getElibId(currentId);
                activeItem.copyFrom(backupLeft);
                activeFlipItem.copyFrom(backupRight);

                patternIndexes[elibId] = savedState[0];
                colorIndexes[elibId] = savedState[1];
                alphas[elibId] = savedState[2];

                // restore
                for (int i = 0; i < points.length; i++)
                {
                    points[i] = backupPoints[i];
                }

                // Slot 0 belongs to id 9, whose pair is placed by alignBrowShape, so it keeps its
                // restored geometry.
                for (int i = 0; i < 6; i++)
                {
                    if (leftItems[i].isEmpty() || (i == 0))
                        continue;

                    alignEyeShape(leftItems[i].getBitmap(), points, leftItems[i], rightItems[i]);
                }
            }

            idle = true;
            guidesVisible = false;
            currentId = -1;
            mode = -1;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Does nothing, so level changes have no effect here.
     */
    public void onLevelChanged(int level)
    {
    }

    /**
     * Records the color index and tints both active items, but only when the slot has a pattern;
     * otherwise it shows a toast and changes nothing. Ids 4, 5, 7 and 9 read their color from a
     * Helpers palette, while ids 6 and 8 get black. Id 9 passes true as the second setColor
     * argument, and the others pass false.
     */
    public void applyColor(int index)
    {
        try
        {
            int elibId = getElibId(currentId);

            if (!activeItem.isEmpty())
            {
                colorIndexes[elibId] = index;
                int color = Color.BLACK;
                if (currentId == 4)
                    color = Color.parseColor(Helpers.eyeshadowColors[index]);

                else if (currentId == 5)
                    color = Color.parseColor(Helpers.eyelinerColors[index]);

                else if (currentId == 7)
                    color = Color.parseColor(Helpers.contourColors[index]);

                else if (currentId == 9)
                    color = Color.parseColor(Helpers.nailColors[index]);

                if (currentId == 9)
                {
                    activeItem.setColor(color, true);
                    activeFlipItem.setColor(color, true);
                }
                else
                {
                    activeItem.setColor(color, false);
                    activeFlipItem.setColor(color, false);
                }
            }
            else
            {
                Toast.makeText(editorView.getEditor(), "Please choose a pattern!",
                        Toast.LENGTH_LONG).show();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Applies a preset to a slot without startEditing, so no backup is taken and finishEditing
     * cannot roll it back. The pattern index is stored before the image loads, and alphaPercent is
     * converted to 0..255: 50 gives (int) 127.5 = 127. A negative colorIndex leaves the color
     * unchanged.
     */
    public void applyAutoLook(int id, String path, int patternIndex, int colorIndex, int alphaPercent)
    {
        Log.d("MEyeslib", "# setAutoLookElib... " + path);
        try
        {
            currentId = id;
            int elibId = getElibId(currentId);
            activeItem = leftItems[elibId];
            activeFlipItem = rightItems[elibId];

            // set pattern
            patternIndexes[elibId] = patternIndex;
            int alpha = (int) (alphaPercent / 100. * 255);
            setPatternImage(path, alpha);

            // set color
            if (colorIndex >= 0)
                applyColor(colorIndex);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * In pattern mode, the index is stored even when it is 0. Index 0 clears the pair and hides
     * the seek bar. Any other index loads the pattern, keeps the slot alpha and syncs the seek bar
     * to that alpha as a percent. In color mode, the index is passed on as a color index.
     */
    public void onSelection(MakeupEditor.MakeupItem item)
    {
        if (mode == 1)
        {
            int elibId = getElibId(currentId);
            patternIndexes[elibId] = item.index;
            if (item.index == 0)
            {
                activeItem.clear();
                activeFlipItem.clear();
                editorView.getEditor().setSeekVisible(false);
            }
            else
            {
                setPatternImage(item.path, -1);
                int value = (int) (alphas[elibId] / 255. * 100);
                editorView.getEditor().setSeekProgress(value);
            }
        }
        else if (mode == 2)
        {
            applyColor(item.index);
        }

        editorView.invalidate();
    }

    /**
     * For id 9, or when MakeupEditor.landmarkMode is set, the active items are switched on or off
     * together with the guides, so an active pair must exist.
     */
    public void setGuidesVisible(boolean visible)
    {
        guidesVisible = visible;
        if (currentId == 9)
        {
            activeItem.setActive(visible);
            activeFlipItem.setActive(visible);
        }

        if (MakeupEditor.landmarkMode)
        {
            activeItem.setActive(visible);
            activeFlipItem.setActive(visible);
        }

        editorView.invalidate();
    }

    /**
     * Converts a 0..100 percent to 0..255 (80 gives 204) and applies it to both items. The slot
     * comes from currentId. Without a pattern, only a toast is shown.
     */
    public void setAlphaPercent(int id, int value)
    {
        if (!activeItem.isEmpty())
        {
            int elibId = getElibId(currentId);
            alphas[elibId] = (int) (value / 100. * 255);
            activeItem.setAlpha(alphas[elibId]);
            activeFlipItem.setAlpha(alphas[elibId]);
        }
        else
        {
            Toast.makeText(editorView.getEditor(), "Please choose a pattern!",
                    Toast.LENGTH_LONG).show();
        }

        editorView.invalidate();
    }

    /**
     * Receives the new photo matrix. Items and their backups adjust from baseMatrix to changes.
     * Guide points are mapped back through the inverse of baseMatrix and then forward through
     * changes. baseMatrix must still hold the old matrix during that inversion, so it is replaced
     * only at the end, with a copy.
     */
    public void onMatrixChanged(Matrix changes)
    {
        try
        {
            touchRadius = AppUtil.clamp(changes.mapRadius(brushRadius), minRadius, maxRadius);

            for (int i = 0; i < 6; i++)
            {
                leftItems[i].applyMatrixChange(baseMatrix, changes);
                rightItems[i].applyMatrixChange(baseMatrix, changes);
            }

            backupLeft.applyMatrixChange(baseMatrix, changes);
            backupRight.applyMatrixChange(baseMatrix, changes);

            // convert to original photo coordinate first
            Matrix mat = new Matrix();
            baseMatrix.invert(mat);
            mat.mapPoints(points);
            mat.mapPoints(backupPoints);

            // convert to current touch points
            changes.mapPoints(points);
            changes.mapPoints(backupPoints);
            baseMatrix = new Matrix(changes);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Draws each visible guide point as a 2-pixel dot inside a ring of touchRadius. A point being
     * dragged is drawn at its pending position, the stored point plus the drag offset, with
     * Helpers.drawViewer called at that position.
     */
    public void drawGuides(Canvas c)
    {
        try
        {
            int count = points.length / 2;
            for (int i = 0; i < count; i++)
            {
                if (!isVisiblePoint(i))
                    continue;

                float x, y;
                if (selectedPoint == i)
                {
                    x = points[i * 2] + dragOffsetX;
                    y = points[i * 2 + 1] + dragOffsetY;

                    Helpers.drawViewer(editorView, c, x, y);
                }
                else
                {
                    x = points[i * 2];
                    y = points[i * 2 + 1];
                }

                c.drawCircle(x, y, 2, paint);
                c.drawCircle(x, y, touchRadius, paint);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public boolean isVisiblePoint(int id)
    {
        // Points 3 and 7 are never drawn or hit-tested, so they cannot be dragged; only
        // alignBrowShape reads them.
        return (id != 3) && (id != 7);
    }

    /**
     * Ignored unless guides are visible. For id 9, the touch goes to the left item first, and the
     * right item only receives it when the left item and its handle were not hit. Otherwise, the
     * first visible guide point whose spacing from the touch is below touchRadius + 10 becomes
     * selectedPoint, after the drag offset is reset.
     */
    public void onTouchDown(float x, float y)
    {
        try
        {
            if (!guidesVisible)
                return;

            if (currentId == 9)
            {
                activeItem.touchDown(x, y);
                if (activeItem.isTouched() || activeItem.isHandleTouched())
                    return;

                activeFlipItem.touchDown(x, y);
            }
            else
            {
                selectedPoint = -1;
                dragOffsetX = dragOffsetY = 0;

                int count = points.length / 2;
                for (int i = 0; i < count; i++)
                {
                    if (!isVisiblePoint(i))
                        continue;

                    if (AppUtil.spacing(x, y, points[i * 2], points[i * 2 + 1]) < touchRadius + 10)
                    {
                        selectedPoint = i;
                        break;
                    }
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public void onTouchMove(float x, float y)
    {
        try
        {
            if (currentId == 9)
            {
                activeItem.touchMove(x, y);
                activeFlipItem.touchMove(x, y);
            }
            else
            {
                // Offsets are measured from the ACTION_DOWN position stored in touchDown, not from
                // the previous move, and are only held until onTouchUp commits them.
                float offx = x - touchDown.x;
                float offy = y - touchDown.y;

                if (selectedPoint >= 0)
                {
                    dragOffsetX = offx;
                    dragOffsetY = offy;
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Commits the pending drag into points, then realigns only the side that owns the moved point:
     * points 0..3 drive the left items and 4..7 drive the right items. Example: dragging point 5
     * calls alignEyeShape with a null left item for each occupied slot. The selection and offsets
     * are reset afterwards, even when nothing was selected.
     */
    public void onTouchUp()
    {
        try
        {
            if (currentId == 9)
            {
                activeItem.touchUp();
                activeFlipItem.touchUp();
            }
            else
            {
                // move selected point to new position
                int count = points.length / 2;
                for (int i = 0; i < count; i++)
                {
                    if (selectedPoint != i)
                        continue;

                    points[i * 2] += dragOffsetX;
                    points[i * 2 + 1] += dragOffsetY;
                    break;
                }

                // realign eyes shape
                if (selectedPoint >= 0)
                {
                    // Slot 0 (id 9) is placed with alignBrowShape, so it is not realigned as an eye.
                    for (int i = 0; i < 6; i++)
                    {
                        if (leftItems[i].isEmpty() || (i == 0))
                            continue;

                        Bitmap bmp = leftItems[i].getBitmap();
                        if (selectedPoint < 4)
                            alignEyeShape(bmp, points, leftItems[i], null);
                        else
                            alignEyeShape(bmp, points, null, rightItems[i]);
                    }
                }

                selectedPoint = -1;
                dragOffsetX = dragOffsetY = 0;
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * For id 9, reports whether either active item is touched; otherwise, whether a guide point is
     * selected.
     */
    public boolean isPointSelected()
    {
        boolean r = false;
        if (currentId == 9)
            r = activeItem.isTouched() || activeFlipItem.isTouched();
        else
            r = selectedPoint >= 0;

        return r;
    }

    /**
     * Only single-finger moves are forwarded. Once a second finger goes down, touchState stays
     * TOUCH_MULTIPLE until ACTION_UP, which still commits any pending drag. The view is redrawn
     * after every event, handled or not.
     */
    public void handleTouch(MotionEvent event)
    {
        try
        {
            switch (event.getAction() & MotionEvent.ACTION_MASK)
            {
            case MotionEvent.ACTION_DOWN:
                // touchDown is set before onTouchDown so that later moves measure their offsets
                // from this position.
                touchDown.set(event.getX(), event.getY());
                onTouchDown(event.getX(), event.getY());
                touchState = TOUCH_SINGLE;
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                touchState = TOUCH_MULTIPLE;
                break;

            case MotionEvent.ACTION_UP:
                onTouchUp();
                touchState = TOUCH_NONE;
                break;

            case MotionEvent.ACTION_MOVE:
                if (touchState == TOUCH_SINGLE)
                {
                    onTouchMove(event.getX(), event.getY());
                }
                break;

            default:
                break;
            }

            editorView.invalidate();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
