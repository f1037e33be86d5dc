package com.sytetra.android.BeMakeup;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import com.sytetra.android.BeMakeup.libapi.AppUtil;

/**
 * The band of the "taller" tool (BeautyProc mode 26), in view coordinates: a rect across the photo
 * with handles on its top and bottom edges. Dragging a handle moves that edge; dragging inside
 * moves the whole band if it is movable. The band is always kept inside the bounds.
 */
public class BeautyLayer {
    private static final int NONE = 0, TOP = 1, BOTTOM = 2, BODY = 3;

    private RectF rect = new RectF();
    private RectF bounds = new RectF();
    private float minSize;
    private boolean movable, lines;
    private boolean vHandles = false;
    private boolean active = false;
    private Bitmap handleBmp, pressedBmp;

    private int dragging = NONE;
    private float lastX, lastY;

    private Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * @param minDp      the band's smallest height, in dp
     * @param movable    a drag inside the band moves it (setMovable changes it later)
     * @param keepInside unused: the band is always kept inside the bounds
     */
    public void init(int minDp, boolean movable, boolean keepInside) {
        minSize = AppUtil.dp2Px(minDp);
        this.movable = movable;
        linePaint.setColor(Color.WHITE);
        linePaint.setStrokeWidth(2f);
        linePaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * @param shade unused (no veil is drawn)
     * @param lines the band's edges are drawn as lines
     */
    public void setFlags(boolean shade, boolean lines) {
        this.lines = lines;
    }

    /** handle is drawn on an idle handle, pressed on the handle being dragged; both must be set. */
    public void setBitmaps(Bitmap handle, Bitmap pressed) {
        handleBmp = handle;
        pressedBmp = pressed;
    }

    /** Empties the band and bounds and ends any drag. */
    public void reset() {
        rect.setEmpty();
        bounds.setEmpty();
        dragging = NONE;
    }

    public void setBounds(float l, float t, float r, float b) {
        bounds.set(l, t, r, b);
    }

    public void setRect(float l, float t, float r, float b) {
        rect.set(l, t, r, b);
    }

    /** A copy of the band. */
    public RectF getRect() {
        return new RectF(rect);
    }

    /** While active the handles show and touches are taken. */
    public void setActive(boolean a) {
        active = a;
    }

    public void setMovable(boolean m) {
        movable = m;
    }

    /**
     * @param vertical   handles on the top and bottom edges (they move the edge up and down)
     * @param horizontal unused: the left and right edges have no handles
     */
    public void setHandles(boolean vertical, boolean horizontal) {
        vHandles = vertical;
    }

    /** Moves the band and bounds with the photo from matrix oldM to newM. */
    public void applyMatrixChange(Matrix oldM, Matrix newM) {
        Matrix m = new Matrix();
        oldM.invert(m);
        m.postConcat(newM);
        m.mapRect(rect);
        m.mapRect(bounds);
    }

    public boolean isTouching() {
        return dragging != NONE;
    }

    public void draw(Canvas canvas) {
        if (lines) canvas.drawRect(rect, linePaint);
        if (!active || !vHandles) return;
        float cx = rect.centerX();
        drawHandle(canvas, cx, rect.top, TOP);
        drawHandle(canvas, cx, rect.bottom, BOTTOM);
    }

    private void drawHandle(Canvas canvas, float x, float y, int which) {
        Bitmap b = dragging == which ? pressedBmp : handleBmp;
        canvas.drawBitmap(b, x - b.getWidth() / 2f, y - b.getHeight() / 2f, null);
    }

    private static float hitRadius() {
        return AppUtil.dp2Px(20);
    }

    public void touchDown(float x, float y) {
        dragging = NONE;
        if (!active) return;
        float r = hitRadius();
        boolean inX = x > rect.left - r && x < rect.right + r;
        // the nearer edge wins when the band is thinner than the hit area
        float dt = Math.abs(y - rect.top), db = Math.abs(y - rect.bottom);
        if (vHandles && inX && Math.min(dt, db) < r) dragging = dt <= db ? TOP : BOTTOM;
        else if (movable && rect.contains(x, y)) dragging = BODY;
        lastX = x;
        lastY = y;
    }

    public void touchMove(float x, float y) {
        float dx = x - lastX, dy = y - lastY;
        lastX = x;
        lastY = y;
        switch (dragging) {
            case TOP:
                rect.top = Math.max(bounds.top, Math.min(rect.top + dy, rect.bottom - minSize));
                break;
            case BOTTOM:
                rect.bottom = Math.min(bounds.bottom, Math.max(rect.bottom + dy, rect.top + minSize));
                break;
            case BODY:
                dx = Math.max(bounds.left - rect.left, Math.min(dx, bounds.right - rect.right));
                dy = Math.max(bounds.top - rect.top, Math.min(dy, bounds.bottom - rect.bottom));
                rect.offset(dx, dy);
                break;
        }
    }

    public void touchUp() {
        dragging = NONE;
    }
}
