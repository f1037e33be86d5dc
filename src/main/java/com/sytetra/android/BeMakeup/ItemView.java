package com.sytetra.android.BeMakeup;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;

import com.sytetra.android.BeMakeup.libapi.AppUtil;

/**
 * An overlay the controllers place on the face: a texture drawn in a rect in view coordinates,
 * turned by a rotation (degrees, about the rect's centre), with an alpha and an optional tint.
 * While active it shows a frame and a corner handle (at the rect's bottom-right corner) and takes
 * touches: a drag on the body moves it, a drag on the handle scales and/or rotates it.
 */
public class ItemView {
    /** Size of the editor view, used to centre an item that gets a bitmap before a rect. */
    private static int viewWidth = 0, viewHeight = 0;

    private Bitmap bitmap = null;
    private RectF rect = new RectF();
    private boolean placed = false;
    private float rotation = 0f;
    private int alpha = 255;
    private int color = 0;
    private boolean tinted = false, solidTint = false;

    // control flags
    private boolean alwaysFramed = false, controls = false, keepAspect = false;
    // transform flags
    private boolean movable = false, rotatable = false, scalable = false;

    private boolean active = false;
    private boolean touched = false, handleTouched = false;
    private float lastX, lastY;

    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    private Paint framePaint;

    public ItemView() {
        framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        framePaint.setColor(Color.WHITE);
        framePaint.setStrokeWidth(2f);
        framePaint.setStyle(Paint.Style.STROKE);
    }

    /** MEditorView passes its size here when laid out. */
    public static void setViewSize(int w, int h) {
        viewWidth = w;
        viewHeight = h;
    }

    /**
     * @param replace true places the item anew at the bitmap's own size, centred in the view;
     *                false keeps the current rect (an item without a rect is placed that way too).
     */
    public void setBitmap(Bitmap bmp, boolean replace) {
        bitmap = bmp;
        if (replace || !placed) {
            float l = (viewWidth - bmp.getWidth()) / 2f, t = (viewHeight - bmp.getHeight()) / 2f;
            setRect(l, t, l + bmp.getWidth(), t + bmp.getHeight());
        }
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public boolean isEmpty() {
        return bitmap == null;
    }

    /**
     * Drops the bitmap and tint. The rect, rotation, alpha and flags stay, so a rect set before
     * (BlusherController places its views, then clears them) is used by the next bitmap.
     */
    public void clear() {
        bitmap = null;
        tinted = false;
        touched = handleTouched = false;
    }

    public void setRect(float l, float t, float r, float b) {
        rect.set(l, t, r, b);
        placed = true;
    }

    public float getLeft() { return rect.left; }
    public float getTop() { return rect.top; }
    public float getRight() { return rect.right; }
    public float getBottom() { return rect.bottom; }
    public float getWidth() { return rect.width(); }
    public float getHeight() { return rect.height(); }

    /** Keeps the top edge. */
    public void setHeight(float h) {
        rect.bottom = rect.top + h;
    }

    /** Degrees, clockwise, about the rect's centre. */
    public void setRotation(float degrees) {
        rotation = degrees;
    }

    /** 0..255 */
    public void setAlpha(int a) {
        alpha = a;
    }

    /**
     * Tints the texture with the colour, keeping the texture's alpha.
     *
     * @param solid true: the colour replaces the texture's colours (SRC_IN), as the blusher and
     *              the eye lens (MEyeslib mode 9) use it; false: the colour is laid over the
     *              texture at half strength (SRC_ATOP), so its own shading shows through (brows
     *              and the other eye modes).
     */
    public void setColor(int c, boolean solid) {
        color = c;
        solidTint = solid;
        tinted = true;
    }

    /**
     * @param framed   the frame is drawn even while the item is not active
     * @param controls while active, the frame and corner handle show and the item takes touches
     *                 (false: never touched, e.g. the brow masks)
     * @param aspect   scaling from the corner handle keeps the width/height ratio (a handle
     *                 that also rotates always keeps it); otherwise the corner follows the finger
     */
    public void setControlFlags(boolean framed, boolean controls, boolean aspect) {
        alwaysFramed = framed;
        this.controls = controls;
        keepAspect = aspect;
    }

    /**
     * @param move   a drag on the body moves the item
     * @param rotate a drag on the corner handle rotates it about its centre
     * @param scale  a drag on the corner handle scales it about its centre
     */
    public void setTransformFlags(boolean move, boolean rotate, boolean scale) {
        movable = move;
        rotatable = rotate;
        scalable = scale;
    }

    /** Shows the frame and handle and lets touches change the item, as its flags allow. */
    public void setActive(boolean a) {
        active = a;
        if (!a) touched = handleTouched = false;
    }

    /** Copies everything but the touch state; the bitmap is shared. */
    public void copyFrom(ItemView o) {
        bitmap = o.bitmap;
        rect.set(o.rect);
        placed = o.placed;
        rotation = o.rotation;
        alpha = o.alpha;
        color = o.color;
        tinted = o.tinted;
        solidTint = o.solidTint;
        alwaysFramed = o.alwaysFramed;
        controls = o.controls;
        keepAspect = o.keepAspect;
        movable = o.movable;
        rotatable = o.rotatable;
        scalable = o.scalable;
        active = o.active;
        touched = handleTouched = false;
    }

    /** Moves the item (view coordinates) with the photo from matrix oldM to newM. */
    public void applyMatrixChange(Matrix oldM, Matrix newM) {
        Matrix m = new Matrix();
        oldM.invert(m);
        m.postConcat(newM);
        float[] c = { rect.centerX(), rect.centerY() };
        m.mapPoints(c);
        float s = m.mapRadius(1f);
        float hw = rect.width() / 2 * s, hh = rect.height() / 2 * s;
        rect.set(c[0] - hw, c[1] - hh, c[0] + hw, c[1] + hh);
    }

    /** Draws in view space, with the frame and handle when shown. */
    public void draw(Canvas canvas) {
        if (bitmap == null) return;
        canvas.save();
        canvas.rotate(rotation, rect.centerX(), rect.centerY());
        drawTexture(canvas);
        boolean showControls = active && controls;
        if (showControls || alwaysFramed) canvas.drawRect(rect, framePaint);
        if (showControls && (rotatable || scalable))
            canvas.drawCircle(rect.right, rect.bottom, handleRadius() / 2, framePaint);
        canvas.restore();
    }

    /** Draws the texture only, through matrix (the inverse photo matrix gives photo pixels). */
    public void draw(Canvas canvas, Matrix matrix) {
        if (bitmap == null) return;
        canvas.save();
        canvas.concat(matrix);
        canvas.rotate(rotation, rect.centerX(), rect.centerY());
        drawTexture(canvas);
        canvas.restore();
    }

    private void drawTexture(Canvas canvas) {
        paint.setAlpha(alpha);
        if (!tinted) paint.setColorFilter(null);
        else if (solidTint) paint.setColorFilter(new PorterDuffColorFilter(color | 0xFF000000, PorterDuff.Mode.SRC_IN));
        else paint.setColorFilter(new PorterDuffColorFilter((color & 0xFFFFFF) | 0x80000000, PorterDuff.Mode.SRC_ATOP));
        canvas.drawBitmap(bitmap, null, rect, paint);
    }

    private static float handleRadius() {
        return AppUtil.dp2Px(20);
    }

    /** (x, y) in the item's own unrotated frame. */
    private float[] toLocal(float x, float y) {
        float[] p = { x, y };
        Matrix m = new Matrix();
        m.setRotate(-rotation, rect.centerX(), rect.centerY());
        m.mapPoints(p);
        return p;
    }

    public void touchDown(float x, float y) {
        touched = handleTouched = false;
        if (!active || !controls || bitmap == null) return;
        lastX = x;
        lastY = y;
        float[] p = toLocal(x, y);
        if ((rotatable || scalable) && AppUtil.spacing(p[0], p[1], rect.right, rect.bottom) < handleRadius()) {
            handleTouched = touched = true;
        } else if (movable && rect.contains(p[0], p[1])) {
            touched = true;
        }
    }

    public void touchMove(float x, float y) {
        if (!touched) return;
        float cx = rect.centerX(), cy = rect.centerY();
        if (!handleTouched) {
            rect.offset(x - lastX, y - lastY);
        } else {
            if (rotatable)
                rotation += AppUtil.rotation(cx, cy, x, y) - AppUtil.rotation(cx, cy, lastX, lastY);
            if (scalable) {
                float min = handleRadius() / 2;
                float hw, hh;
                if (keepAspect || rotatable) {
                    float lastDistance = AppUtil.spacing(cx, cy, lastX, lastY);
                    float f = lastDistance > 0 ? AppUtil.spacing(cx, cy, x, y) / lastDistance : 1f;
                    hw = rect.width() / 2 * f;
                    hh = rect.height() / 2 * f;
                } else {
                    float[] p = toLocal(x, y);
                    hw = Math.abs(p[0] - cx);
                    hh = Math.abs(p[1] - cy);
                }
                if (hw >= min && hh >= min) rect.set(cx - hw, cy - hh, cx + hw, cy + hh);
            }
        }
        lastX = x;
        lastY = y;
    }

    public void touchUp() {
        touched = handleTouched = false;
    }

    /** True while a touch holds the item (its body or its handle). */
    public boolean isTouched() {
        return touched;
    }

    public boolean isHandleTouched() {
        return handleTouched;
    }
}
