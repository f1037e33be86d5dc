/*
 * Places eyebrow textures and soft skin masks on a face photo from ten eyebrow landmarks, and lets
 * the user restyle, recolor, fade or drag them. setPoints takes the landmarks and calls beginEdit,
 * which maps them into view coordinates under the photo matrix. fitBrows scales and rotates each
 * texture between two landmarks per brow, and the left texture is flipped for the right brow. An
 * edit session runs backup, then changes made through onSelect, adjustValue, applySettings or
 * touch drags, then finish, which keeps the changes or restores the saved copies. Each transform
 * call re-expresses points and items against a new view matrix.
 */
package com.sytetra.android.BeMakeup;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.view.MotionEvent;
import android.widget.Toast;

import com.sytetra.android.BeMakeup.libapi.AppUtil;
import com.sytetra.android.BeMakeup.libapi.BitmapHelper;
import com.sytetra.android.BeMakeup.libapi.ResMgr;

public class MEyebrow {
    /**
     * Static, so every instance shares it; init overwrites it with 7 dp in pixels, and it is the
     * unscaled control-ring radius before the view matrix and clamp apply.
     */
    public static float baseRadius = 10.0f;

    // Member variables
    private MEditorView parent;
    /**
     * Built in setPoints around landmarks 0–4 and 5–9 in the input coordinates, before beginEdit
     * maps the points; buildMasks passes them to healColor as the region to process.
     */
    public Rect brow1Rect;
    public Rect brow2Rect;

    /**
     * -1 outside an edit session; 1 picks a style, 2 picks a color and 3 adjusts the masks, as
     * getProgress, onSelect and adjustValue branch on it.
     */
    private int mode = -1;

    /**
     * Ten landmarks as x,y pairs (20 floats), indices 0–4 for one brow and 5–9 for the other; kept
     * in view coordinates after beginEdit.
     */
    public float[] points = null;

    private ItemView leftBrow = new ItemView();
    private ItemView rightBrow = new ItemView();
    private ItemView leftMask = new ItemView();
    private ItemView rightMask = new ItemView();
    /**
     * Brow alpha on the 0–255 scale, while maskStrength uses 0–200.
     */
    private int opacity = 125;
    private int maskStrength = 0;
    private int styleIndex = -1;
    private int colorIndex = -1;

    private ItemView leftBackup = new ItemView();
    private ItemView rightBackup = new ItemView();
    /**
     * Snapshot taken by backup in the order style, color, opacity, mask strength; finish reads it
     * back in the same order.
     */
    private int[] backup = new int[4];
    private boolean showControls = false;

    private boolean isReady = true;

    /**
     * Copy of points saved at backup and restored on cancel; buildMasks fits the masks to these
     * rather than to the dragged points.
     */
    public float[] backupPoints = null;
    private float radius = 5f;
    private int selectedIndex = -1;

    private Paint paint;

    private Matrix renderingTransform = null;

    private float minRadius;
    private float maxRadius;

    private PointF touchStart = new PointF();

    /**
     * 0 with no finger down, 1 while one finger can drag, 2 once a second finger lands, which
     * stops drag updates.
     */
    private int touchState = 0;
    /**
     * Offset of the pending drag; applied to the selected point only on release.
     */
    private float dX, dY;

    public MEyebrow(MEditorView parent)
    {
        this.parent = parent;
        init();
    }

    /**
     * Ranges are in pixels from dp, so the control ring stays between 3 and 9 dp at any zoom.
     */
    public void init() {
        touchState = 0;
        minRadius = AppUtil.dp2Px(3);
        maxRadius = AppUtil.dp2Px(9);
        baseRadius = AppUtil.dp2Px(7);
        // Masks get no controls and start at alpha 0, so they stay invisible until a mask strength
        // is set.
        leftBrow.setControlFlags(false, true,false);
        leftBrow.setTransformFlags(true, false,true);
        leftBrow.setAlpha(opacity);
        rightBrow.setControlFlags(false,true,false);
        rightBrow.setTransformFlags(true, false, true);
        rightBrow.setAlpha(opacity);

        leftMask.setControlFlags(false,false,false);
        leftMask.setAlpha(maskStrength);
        rightMask.setControlFlags(false,false,false);
        rightMask.setAlpha(maskStrength);

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(2f);
        paint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Bitmaps of the masks are kept; only their alpha drops to 0, which hides them without
     * rebuilding.
     */
    public void reset() {
        opacity = 125;
        styleIndex = -1;
        colorIndex = -1;
        leftBrow.clear();
        leftBrow.setAlpha(opacity);
        rightBrow.clear();
        rightBrow.setAlpha(opacity);
        maskStrength = 0;
        leftMask.setAlpha(maskStrength);
        rightMask.setAlpha(maskStrength);
    }

    /**
     * Masks are drawn before the brows so the brows sit on top; the empty check on the left item
     * alone decides for both sides, since both are always set together.
     */
    public void draw(Canvas canvas) {
        try {

            if (!leftMask.isEmpty()) {
                leftMask.draw(canvas);
                rightMask.draw(canvas);
            }

            if (!leftBrow.isEmpty()) {
                leftBrow.draw(canvas);
                rightBrow.draw(canvas);
            }


            if (showControls) {
                drawPoints(canvas);
            }
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    // Fits the texture onto the eyebrow landmarks using fixed anchor points of the texture.
    private void fitBrows(Bitmap srcBmp, float[] markPoints, ItemView lBrow, ItemView rBrow) {
        try
        {
            float[] pts = new float[4];
            float[] anchor;
            int w = srcBmp.getWidth();
            int h = srcBmp.getHeight();
            float x1, x2, y1, y2;
            float dis, distance, angle, angle2;
            Matrix invMatrix = new Matrix();
            parent.getPhotoMatrix().invert(invMatrix);
            invMatrix.mapPoints(markPoints);
            if (lBrow!=null) {
                    // Pixel anchors in the texture that should land on landmark 1 (floats 2,3) and
                    // landmark 4 (floats 8,9). If the landmark span is twice the anchor span,
                    // scale is 2 and the rect's left edge sits 132 px left of landmark 1 (2 × 66).
                    anchor = new float[]{66f, 43f, 222f, 75f};
                    dis = AppUtil.spacing(anchor[0], anchor[1], anchor[2], anchor[3]);
                    distance = AppUtil.spacing(markPoints[2], markPoints[3], markPoints[8], markPoints[9]);
                    angle = AppUtil.rotation(anchor[0], anchor[1], anchor[2], anchor[3]);
                    angle2 = AppUtil.rotation(markPoints[2], markPoints[3], markPoints[8], markPoints[9]);
                    float scale = distance / dis;
                    float offX = scale * anchor[0];
                    float offY = scale * anchor[1];
                    x1 = markPoints[2] - offX;
                    y1 = markPoints[3] - offY;
                    // The far corner extends past landmark 4 by the scaled rest of the texture, so
                    // the whole bitmap fits the rect at the same scale.
                    offX = scale * (w - anchor[2]);
                    offY = scale * (h - anchor[3]);
                    x2 = markPoints[8] + offX;
                    y2 = markPoints[9] + offY;
                    pts[0] = x1;
                    pts[1] = y1;
                    pts[2] = x2;
                    pts[3] = y2;

                    parent.getPhotoMatrix().mapPoints(pts);
                    lBrow.setRect(pts[0], pts[1], pts[2], pts[3]);

                    // Rotation is the landmark angle minus the angle the anchors already have in
                    // the texture.
                    lBrow.setRotation(angle2 - angle);

            }
            if (rBrow!=null) {

                // The right brow uses its own anchors between landmarks 5 (floats 10,11) and 8
                // (floats 16,17).
                anchor = new float[]{33f, 67f, 186f, 44f};
                dis = AppUtil.spacing(anchor[0], anchor[1], anchor[2], anchor[3]);
                distance = AppUtil.spacing(markPoints[10], markPoints[11], markPoints[16], markPoints[17]);
                angle = AppUtil.rotation(anchor[0], anchor[1], anchor[2], anchor[3]);
                angle2 = AppUtil.rotation(markPoints[10], markPoints[11], markPoints[16], markPoints[17]);
                float scale = distance / dis;
                float offX = scale * anchor[0];
                float offY = scale * anchor[1];
                x1 = markPoints[10] - offX;
                y1 = markPoints[11] - offY;
                offX = scale * (w - anchor[2]);
                offY = scale * (h - anchor[3]);
                x2 = markPoints[16] + offX;
                y2 = markPoints[17] + offY;
                pts[0] = x1; pts[1] = y1;
                pts[2] = x2; pts[3] = y2;
                // fit translation and rotation
                parent.getPhotoMatrix().mapPoints(pts);
                rBrow.setRect(pts[0], pts[1], pts[2], pts[3]);
                rBrow.setRotation(angle2 - angle);

            }

            // Both heights become the mean of the average and the smaller height: heights 40 and
            // 30 give b1 35, minV 30, and 32.5 for both.
            if (lBrow!=null && rBrow != null) {
                float b1 = ( lBrow.getHeight()+ rBrow.getHeight())/2;
                float b_base;
                float minV = Math.min(lBrow.getHeight(), rBrow.getHeight());
                b_base = (b1 + minV)/2;
                lBrow.setHeight(b_base);
                rBrow.setHeight(b_base);
            } else if (lBrow != null){
                lBrow.setHeight(rightBrow.getHeight());
            } else if (rBrow != null) {
                rBrow.setHeight(leftBrow.getHeight());
            }

            parent.getPhotoMatrix().mapPoints(markPoints);
        } catch (Exception err)
        {
            err.printStackTrace();
        }
    }


    /**
     * Placement is fitted only when the brow is empty, so a brow already fitted or dragged keeps
     * its rect when its style changes; a negative alpha keeps the current opacity.
     */
    public void loadTexture(String imgPath, int alpha) {
        try {
            Bitmap leftBmp = ResMgr.getBitmapPath(imgPath, 1);
            if (leftBrow.isEmpty()) {
                this.fitBrows(leftBmp, points, leftBrow, rightBrow);
            }
            leftBrow.setBitmap(leftBmp, false);
            // The right brow shows a mirrored copy of the same texture.
            Bitmap rightBmp = BitmapHelper.getFlipBitmap(leftBmp,1);
            rightBrow.setBitmap(rightBmp,false);
            if (alpha >= 0) {
                opacity = alpha;
                leftBrow.setAlpha(opacity);
                rightBrow.setAlpha(opacity);
            }

        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    /**
     * Converts the stored value back to a slider percent: opacity 125 gives 49, and mask strength
     * 100 gives 50. In mode 3, y stays 0; otherwise y is the style index in mode 1 and the color
     * index in other modes.
     */
    public Point getProgress(int mode) {
        Point p = new Point();
        this.leftBrow.setActive(false);
        this.rightBrow.setActive(false);

        this.mode = mode;
        if (this.mode == 3) {
            float q = maskStrength / 200.0f;
            p.x = (int) (q * 100.0);
        } else {
            double q = opacity / 255.0;
            p.x = (int) (q * 100.0);
            if (this.mode == 1) {
                p.y = styleIndex;
            } else {
                p.y = colorIndex;
            }
        }
        return p;
    }

    /**
     * Needs points and backupPoints in image coordinates; afterwards both are in view coordinates
     * and renderingTransform records the matrix that transform later undoes.
     */
    public void beginEdit() {
        try {
            renderingTransform = new Matrix(parent.getPhotoMatrix());
            leftBrow.clear();
            rightBrow.clear();
            renderingTransform.mapPoints(points);
            renderingTransform.mapPoints(backupPoints);
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    /**
     * Relies on renderingTransform from beginEdit; if it is null the exception stops the method
     * before points or settings are saved.
     */
    public void backup() {
        try {
            isReady = false;
            showControls = false;
            // The ring radius follows the zoom but is clamped, so a zoom that maps 7 dp to 20 dp
            // still gives a 9 dp ring.
            radius = AppUtil.clamp(renderingTransform.mapRadius(baseRadius), minRadius, maxRadius);

            mode = 1;
            touchState = 0;

            for (int i = 0; i < points.length; i++) {
                backupPoints[i] = points[i];
            }
            leftBackup.copyFrom(leftBrow);
            rightBackup.copyFrom(rightBrow);
            backup[0] = styleIndex;
            backup[1] = colorIndex;
            backup[2] = opacity;
            backup[3] = maskStrength;


        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    /**
     * On cancel, points, brows and all four settings come back from the snapshot, and the mask
     * alpha is reapplied because the mask items were not copied.
     */
    public void finish(boolean confirmed) {
        try {
            if (confirmed) {
                leftBackup.clear();
                rightBackup.clear();
            } else {
                for (int i = 0; i < points.length; i++) {
                    points[i] = backupPoints[i];
                }

                leftBrow.copyFrom(leftBackup);
                rightBrow.copyFrom(rightBackup);
                styleIndex = backup[0];
                colorIndex = backup[1];
                opacity = backup[2];
                maskStrength = backup[3];

                leftMask.setAlpha(maskStrength);
                rightMask.setAlpha(maskStrength);
            }
            isReady = true;
            showControls = false;
            mode = -1;
        } catch (Exception err){
            err.printStackTrace();
        }
    }
    public void applySettings(String imgPath, int style, int color, int opacityPercent, int maskDegree ) {
        try {
            // A 50 percent slider gives 127, since 127.5 is truncated.
            opacity = (int) (opacityPercent / 100.0 * 255.0);
            styleIndex = style;
            this.loadTexture(imgPath, opacity);
            if (color >= 0) {
                colorIndex = color;
                // colorIndex must be a valid index into Helpers.hairColors; an out-of-range value
                // throws and is caught, leaving the later mask steps undone.
                int clrColor = Color.parseColor(Helpers.hairColors[colorIndex]);
                leftBrow.setColor(clrColor, false);
                rightBrow.setColor(clrColor, false);
            }
            if (maskDegree >= 0) {
                // The mask alpha tops out at 200, so 50 percent gives 100.
                maskStrength = (int)(((float)maskDegree / 100.0) * 200);
                leftMask.setAlpha(maskStrength);
                rightMask.setAlpha(maskStrength);
                if (leftMask.isEmpty()) {
                    this.buildMasks();
                }
            }
        } catch (Exception err) {
            err.printStackTrace();
        }
    }
    public void onSelect(MakeupEditor.MakeupItem item)
    {
        // Style 0 means no eyebrow: both brows are cleared and the slider is hidden.
        if (mode==1){
            styleIndex = item.index;
            if (styleIndex==0) {
                colorIndex = -1;
                leftBrow.clear();
                rightBrow.clear();

                parent.getEditor().setSeekVisible(false);
            } else {
                this.loadTexture(item.path, -1);
                // The slider is reset from the kept opacity, 125 becoming 49.
                int a = (int) (opacity / 255.0 * 100.0);
                parent.getEditor().setSeekProgress(a);
            }
        }
        else if (mode==2)
        {
            // A color needs a loaded brow to tint, otherwise the user is asked to pick a pattern
            // first.
            if (!leftBrow.isEmpty()) {
                colorIndex = item.index;
                int clrColor = Color.parseColor(Helpers.hairColors[colorIndex]);

                leftBrow.setColor(clrColor, false);

                rightBrow.setColor(clrColor, false);
            } else {
                Toast.makeText(parent.getEditor(), "Please choose a pattern!", Toast.LENGTH_LONG).show();
            }
        }
        this.parent.invalidate();
    }

    /**
     * Items are only activated in landmark mode; mode 3 activates the masks and other modes the
     * brows.
     */
    public void setShowControls(boolean value) {
        showControls = value;
        if (MakeupEditor.landmarkMode) {
            if (this.mode == 3) {
                leftMask.setActive(value);
                rightMask.setActive(value);
            } else {
                leftBrow.setActive(value);
                rightBrow.setActive(value);
            }
        }
        this.parent.invalidate();
    }

    /**
     * value is a percent: 40 gives mask strength 80 out of 200, or opacity 102 out of 255.
     */
    public void adjustValue(int index, int value) {
        if (this.mode == 3) {
            maskStrength = (int)(((float) value / 100.0) * 200);
            leftMask.setAlpha(maskStrength);
            rightMask.setAlpha(maskStrength);
            // Built on the UI thread: the build maps backupPoints in place and sets the mask
            // items, which draw and transform use.
            if (leftMask.isEmpty()) {
                this.buildMasks();
            }
        } else {
            if (!leftBrow.isEmpty()) {
                opacity = (int) (value / 100.0 * 255.0);
                leftBrow.setAlpha(opacity);
                rightBrow.setAlpha(opacity);
            } else {
                Toast.makeText(parent.getEditor(), "Please choose a Eyebrow!", Toast.LENGTH_LONG).show();
            }
        }
        parent.invalidate();
    }

    /**
     * Points go back to image space through the inverse of the old matrix before the new one
     * applies; reversing those steps or skipping the renderingTransform update would shift them on
     * every call.
     */
    public void transform(Matrix m) {
        try {
            radius = AppUtil.clamp(m.mapRadius(baseRadius), minRadius, maxRadius);
            leftBrow.applyMatrixChange(renderingTransform, m);
            rightBrow.applyMatrixChange(renderingTransform, m);

            leftBackup.applyMatrixChange(renderingTransform, m);
            rightBackup.applyMatrixChange(renderingTransform, m);

            leftMask.applyMatrixChange(renderingTransform, m);
            rightMask.applyMatrixChange(renderingTransform, m);

            Matrix invMatrix = new Matrix();
            renderingTransform.invert(invMatrix);
            invMatrix.mapPoints(points);
            invMatrix.mapPoints(backupPoints);

            m.mapPoints(points);
            m.mapPoints(backupPoints);

            renderingTransform = new Matrix(m);
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    /**
     * Each item draws with the inverse of the photo matrix instead of the view matrix the plain
     * draw uses.
     */
    public void drawItems(Canvas canvas) {
        try {
            Matrix cvTransform = new Matrix();
            parent.getPhotoMatrix().invert(cvTransform);
            // The clean masks go under the brows, as draw shows them
            if (!leftMask.isEmpty()) {
                leftMask.draw(canvas, cvTransform);
                rightMask.draw(canvas, cvTransform);
            }
            if (!leftBrow.isEmpty()) {

                leftBrow.draw(canvas, cvTransform);

                rightBrow.draw(canvas, cvTransform);


            }

        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    public void setPoints(float[] pts) {
        try {
            // Eyebrow landmarks are points 17 to 26 of the face landmarks
            points = new float[20];
            int j = 0;
            for (int i = 17; i <= 26; i++)
            {
                points[2*j] = pts[2*i];
                points[2*j+1] = pts[2*i+1];
                j++;
            }
            backupPoints = new float[points.length];
            for (int i = 0; i < points.length; i++) {
                backupPoints[i] = points[i];
            }

            // Bounding box of landmarks 0–4. With y from 100 to 120, d is 10, so the rect spans y
            // 80 to 130 and extends d to the right.
            float x1 = points[0];
            float y1 = points[1];
            float x2 = x1;
            float y2 = y1;
            for (int i = 1; i < 5; i++) {
                x1 = Math.min(x1, points[2*i]);
                x2 = Math.max(x2, points[2*i]);
                y1 = Math.min(y1, points[2*i+1]);
                y2 = Math.max(y2, points[2*i+1]);
            }

            int d = (int)((y2-y1)/2);


            brow1Rect = new Rect((int) x1, (int) y1 - d*2,(int) x2 +d, (int) y2 + d);

            x1 = points[10];
            y1 = points[11];
            x2 = x1;
            y2 = y1;
            for (int i = 6; i < 10; i++) {
                x1 = Math.min(x1, points[2*i]);
                x2 = Math.max(x2, points[2*i]);
                y1 = Math.min(y1, points[2*i+1]);
                y2 = Math.max(y2, points[2*i+1]);
            }
            // The right box mirrors the left one, extending d to the left instead of the right.
            d = (int)((y2-y1)/2);
            brow2Rect = new Rect((int)x1-d, (int)y1 - d*2, (int)x2, (int)y2 + d);


            this.beginEdit();
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    /**
     * Only draggable landmarks get a 2 px dot and a ring of the current radius; the selected one
     * is drawn at its pending offset with a magnifier from Helpers.drawViewer.
     */
    public void drawPoints(Canvas canvas) {
        try {
            int count = points.length / 2;
            for (int index = 0; index < count; index++) {

                if (this.isControlPoint(index)) {
                    float x;
                    float y;
                    if (selectedIndex == index) {
                        x = points[2 * index] + (dX);
                        y = points[2 * index + 1] + (dY);
                        Helpers.drawViewer(parent, canvas, x, y);
                    } else {
                        x = points[2 * index];
                        y = points[2 * index + 1];
                    }
                    canvas.drawCircle(x, y, 2f, paint);
                    canvas.drawCircle(x, y, radius, paint);
                }
            }
        } catch (Exception err) {
            err.printStackTrace();
        }
    }


    /**
     * Fits to backupPoints, so the masks follow the landmarks as saved at backup. Each side scales
     * the texture to the item size in image pixels, blurs its alpha with a radius of h/8 in
     * integer division (h 50 gives 6), redraws that blurred alpha in white, then runs healColor
     * over the brow rect.
     */
    public void buildMasks() {
        try {
            Bitmap resBmp = ResMgr.getBitmapPath("textures/eyebrow_mask.png",1);
            this.fitBrows(resBmp, backupPoints, leftMask, rightMask);
            int[] offset = new int[2];
            Matrix invMatrix = new Matrix();
            parent.getPhotoMatrix().invert(invMatrix);
            // Item sizes are in view pixels; mapping through the inverse matrix gives the bitmap
            // size in image pixels.
            int w = (int) invMatrix.mapRadius(leftMask.getWidth());
            int h = (int) invMatrix.mapRadius(leftMask.getHeight());
            Bitmap blurBmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas cv = new Canvas(blurBmp);
            cv.drawColor(0, PorterDuff.Mode.CLEAR);
            Paint p = new Paint();
            p.setFilterBitmap(true);
            cv.drawBitmap(resBmp, new Rect(0, 0, resBmp.getWidth(), resBmp.getHeight()), new Rect(0, 0, blurBmp.getWidth(), blurBmp.getHeight()), p);
            float radius = h / 8;
            Paint paint = new Paint();
            paint.setMaskFilter(new BlurMaskFilter(radius, BlurMaskFilter.Blur.NORMAL));
            Bitmap alphaBitmap = blurBmp.extractAlpha(paint, offset);
            p.setColor(Color.WHITE);
            cv.drawColor(0, PorterDuff.Mode.CLEAR);

            cv.drawBitmap(alphaBitmap, offset[0], offset[1], p);
            alphaBitmap.recycle();
            this.healColor(blurBmp, brow1Rect.left, brow1Rect.top, brow1Rect.width(), brow1Rect.height());

            leftMask.setBitmap(blurBmp, false);
            // The texture is flipped in place so the second pass builds the mirrored mask; it is
            // recycled only after both passes.
            BitmapHelper.flipH(resBmp);

            w = (int) invMatrix.mapRadius(rightMask.getWidth());
            h = (int) invMatrix.mapRadius(rightMask.getHeight());
            blurBmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            cv = new Canvas(blurBmp);
            cv.drawColor(0, PorterDuff.Mode.CLEAR);
            p = new Paint();
            p.setFilterBitmap(true);
            cv.drawBitmap(resBmp, new Rect(0, 0, resBmp.getWidth(), resBmp.getHeight()), new Rect(0, 0, blurBmp.getWidth(), blurBmp.getHeight()), p);
            radius = h / 8;
            paint = new Paint();
            paint.setMaskFilter(new BlurMaskFilter(radius, BlurMaskFilter.Blur.NORMAL));
            alphaBitmap = blurBmp.extractAlpha(paint, offset);
            p.setColor(Color.WHITE);
            cv.drawColor(0, PorterDuff.Mode.CLEAR);

            cv.drawBitmap(alphaBitmap, offset[0], offset[1], p);
            alphaBitmap.recycle();
            this.healColor(blurBmp, brow2Rect.left, brow2Rect.top, brow2Rect.width(), brow2Rect.height());

            rightMask.setBitmap(blurBmp, false);
            resBmp.recycle();
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    /**
     * Shows the loading indicator, runs buildMasks off the UI thread, then hides the indicator and
     * redraws in onPostExecute.
     */
    public void buildMasksAsync() {
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                return buildInBackground((Void[]) params);
            }

            @Override
            protected void onPostExecute(Object result) {
                finishBuild((Boolean) result);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                AppUtil.showLoading(parent.activity);
            }

            protected Boolean buildInBackground(Void... params) {
                buildMasks();
                return true;
            }

            protected void finishBuild(Boolean result) {
                super.onPostExecute(result);
                AppUtil.hideLoading();

                parent.invalidate();
            }

        }.execute(new Void[0]);
    }

    /**
     * The whole bitmap is copied into an int array, processed by the native routine within the
     * given region, then written back.
     */
    public void healColor(Bitmap dstBmp, int x, int y, int w, int h) {
        try {
            int bWidth = dstBmp.getWidth();
            int bHeight = dstBmp.getHeight();
            int[] pArray = new int[bWidth * bHeight];
            dstBmp.getPixels(pArray, 0, bWidth, 0, 0, bWidth, bHeight);
            NativeFunc.procHealColor(pArray, bWidth, bHeight, x, y, w, h);
            dstBmp.setPixels(pArray, 0, bWidth, 0, 0, bWidth, bHeight);
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    // Only the outer and inner end points of each eyebrow can be dragged
    public boolean isControlPoint(int index) {

        return index == 1 || index == 4 || index == 5 || index == 8;
    }

    /**
     * The first draggable point whose ring, padded by 10 px, contains the touch wins; a miss
     * leaves selectedIndex at -1 so the drag does nothing.
     */
    public void selectPoint(float x, float y) {
        try {
            if (!showControls) {
                return;
            }
            selectedIndex = -1;
            dX = dY = 0f;
            int count = points.length / 2;
            for (int index = 0; index < count; index++) {

                if (this.isControlPoint(index)) {
                    float dis = AppUtil.spacing(x, y, points[2 * index], points[2 * index + 1]);
                    if (dis < radius + 10f) {
                        selectedIndex = index;
                        break;
                    }
                }
            }
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    /**
     * Only the offset from the touch start is stored; points stay untouched until release.
     */
    public void dragPoint(float x, float y) {
        try {
            float ex = x - touchStart.x;
            float ey = y - touchStart.y;


            if (selectedIndex >= 0) {
                dX = (ex);
                dY = (ey);
            }
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    /**
     * Commits the offset, then refits only the side whose point moved, indices below 5 being the
     * left brow; passing null for the other side makes fitBrows match heights to it.
     */
    public void releasePoint() {
        try {
            int count = points.length / 2;
            for (int index = 0; index < count; index++) {
                if (selectedIndex == index) {
                    points[2 * index] += (dX);
                    points[2 * index + 1] += (dY);

                    break;
                }
            }

            if (selectedIndex >= 0) {
                Bitmap bmp = leftBrow.getBitmap();
                if (selectedIndex < 5) {
                    this.fitBrows(bmp, points, leftBrow, null);
                } else {
                    this.fitBrows(bmp, points, null, rightBrow);
                }
            }

            selectedIndex = -1;
            dX = dY = 0f;
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    public boolean hasSelection() {
        return selectedIndex >= 0;
    }

    public void onTouchEvent(MotionEvent event) {
        try {
            // A second finger sets state 2 so moves stop dragging, but lifting the last finger
            // still commits the offset reached so far.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN: {
                    touchStart.set(event.getX(), event.getY());
                    touchState = 1;
                    selectPoint(event.getX(), event.getY());
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    releasePoint();
                    touchState = 0;
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    if (touchState == 1) {
                        dragPoint(event.getX(), event.getY());
                    }
                    break;
                }
                case MotionEvent.ACTION_POINTER_DOWN: {
                    touchState = 2;
                    break;
                }
            }
            parent.invalidate();
        } catch (Exception err) {
            err.printStackTrace();
        }
    }
}
