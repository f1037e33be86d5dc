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
 * with handles on its edges. Dragging a handle moves that edge; dragging inside moves the whole
 * band if it is movable. The band is kept inside the bounds.
 */
public class BeautyLayer {
    private static final int NONE = 0, TOP = 1, BOTTOM = 2, LEFT = 3, RIGHT = 4, BODY = 5;

    private RectF rect = new RectF();
    private RectF bounds = new RectF();
    private float minSize;
    private boolean movable, keepInside, shade, lines;
    private boolean vHandles = false, hHandles = false;
    private boolean active = false;
    private Bitmap handleBmp, pressedBmp;

    private int dragging = NONE;
    private float lastX, lastY;

    private Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint fillPaint = new Paint();

    /**
     * @param minDp      the band's smallest height and width, in dp
     * @param movable    a drag inside the band moves it (setMovable changes it later)
     * @param keepInside the band is kept inside the bounds
     */
    public void init(int minDp, boolean movable, boolean keepInside) {
        minSize = AppUtil.dp2Px(minDp);
        this.movable = movable;
        this.keepInside = keepInside;
        linePaint.setColor(Color.WHITE);
        linePaint.setStrokeWidth(2f);
        linePaint.setStyle(Paint.Style.STROKE);
        fillPaint.setColor(0x40FFFFFF);
    }

    /**
     * @param shade the band is filled with a light veil
     * @param lines the band's edges are drawn as lines
     */
    public void setFlags(boolean shade, boolean lines) {
        this.shade = shade;
        this.lines = lines;
    }

    /** handle is drawn on an idle handle, pressed on the handle being dragged. */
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
     * @param horizontal handles on the left and right edges
     */
    public void setHandles(boolean vertical, boolean horizontal) {
        vHandles = vertical;
        hHandles = horizontal;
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
        if (shade) canvas.drawRect(rect, fillPaint);
        if (lines) canvas.drawRect(rect, linePaint);
        if (!active) return;
        float cx = rect.centerX(), cy = rect.centerY();
        if (vHandles) {
            drawHandle(canvas, cx, rect.top, TOP);
            drawHandle(canvas, cx, rect.bottom, BOTTOM);
        }
        if (hHandles) {
            drawHandle(canvas, rect.left, cy, LEFT);
            drawHandle(canvas, rect.right, cy, RIGHT);
        }
    }

    private void drawHandle(Canvas canvas, float x, float y, int which) {
        Bitmap b = dragging == which && pressedBmp != null ? pressedBmp : handleBmp;
        if (b != null) canvas.drawBitmap(b, x - b.getWidth() / 2f, y - b.getHeight() / 2f, null);
        else canvas.drawCircle(x, y, hitRadius() / 2, linePaint);
    }

    private static float hitRadius() {
        return AppUtil.dp2Px(20);
    }

    public void touchDown(float x, float y) {
        dragging = NONE;
        if (!active) return;
        float r = hitRadius();
        boolean inX = x > rect.left - r && x < rect.right + r;
        boolean inY = y > rect.top - r && y < rect.bottom + r;
        // the nearer edge wins when the band is thinner than the hit area
        float dt = Math.abs(y - rect.top), db = Math.abs(y - rect.bottom);
        float dl = Math.abs(x - rect.left), dr = Math.abs(x - rect.right);
        if (vHandles && inX && Math.min(dt, db) < r) dragging = dt <= db ? TOP : BOTTOM;
        else if (hHandles && inY && Math.min(dl, dr) < r) dragging = dl <= dr ? LEFT : RIGHT;
        else if (movable && rect.contains(x, y)) dragging = BODY;
        lastX = x;
        lastY = y;
    }

    public void touchMove(float x, float y) {
        float dx = x - lastX, dy = y - lastY;
        lastX = x;
        lastY = y;
        float lo, hi;
        switch (dragging) {
            case TOP:
                lo = keepInside ? bounds.top : -Float.MAX_VALUE;
                rect.top = Math.max(lo, Math.min(rect.top + dy, rect.bottom - minSize));
                break;
            case BOTTOM:
                hi = keepInside ? bounds.bottom : Float.MAX_VALUE;
                rect.bottom = Math.min(hi, Math.max(rect.bottom + dy, rect.top + minSize));
                break;
            case LEFT:
                lo = keepInside ? bounds.left : -Float.MAX_VALUE;
                rect.left = Math.max(lo, Math.min(rect.left + dx, rect.right - minSize));
                break;
            case RIGHT:
                hi = keepInside ? bounds.right : Float.MAX_VALUE;
                rect.right = Math.min(hi, Math.max(rect.right + dx, rect.left + minSize));
                break;
            case BODY:
                if (keepInside) {
                    dx = Math.max(bounds.left - rect.left, Math.min(dx, bounds.right - rect.right));
                    dy = Math.max(bounds.top - rect.top, Math.min(dy, bounds.bottom - rect.bottom));
                }
                rect.offset(dx, dy);
                break;
        }
    }

    public void touchUp() {
        dragging = NONE;
    }
}
