/*
 * Runs the beauty tools of the photo editor view, with an integer mode set by setMode choosing
 * which tool is live: retouch, skin smoothing or whitening, reshape, slim, blemish heal, leg
 * extension or lookup filter. Touch, seek-bar, item and button events from the view and editor
 * come in through onTouchEvent, onSeekProgress, applyItem and onButtonClicked. These either change
 * local state or start AsyncTask jobs that call NativeFunc and Helpers and copy the result into
 * editorView.photoBitmap. Before any native call, screen points are mapped to bitmap pixels
 * through the inverse of the view's photo matrix. The extension mode keeps a BeautyLayer band
 * whose screen rect follows pan and zoom through onMatrixChanged, and finishEdit commits that band
 * by building a taller bitmap.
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
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.view.MotionEvent;
import android.widget.Toast;

import com.makeupeditor.makeup.R;
import com.sytetra.android.BeMakeup.libapi.AppUtil;
import com.sytetra.android.BeMakeup.libapi.Log;

import java.nio.ByteBuffer;

public class BeautyProc {

    /**
     * Label of the lookup filter that was last applied, or null. setMode and applyItem clear it,
     * and onSeekProgress re-merges in modes 20 and 27 only while it is set. Being static, it is
     * shared by every instance.
     */
    private static String currentFilter = null;
    /**
     * Indexed by the item index in startAutoBeauty, and each name forms the asset path
     * texfilter_beauty/<name>.png. An index outside 0..4 throws inside that task's try block,
     * which leads to the error toast.
     */
    private static final String[] filterNames = {"Summery", "Furtive", "Elegant", "Leisure", "Dean"};

    /**
     * Supplies the photo bitmap, photo matrix, photo rect, context and editor controls that every
     * method here reads or drives.
     */
    private MEditorView editorView;
    // Modes: 20 retouch, 21 smooth, 22 whiten, 23 reshape, 24 slim,
    // 25 blemish heal, 26 extend (taller), 27 filter
    private int mode = 0;
    /**
     * Set by setMode and applyItem. applyItem passes it to startAutoBeauty as the filter index.
     */
    private int itemIndex = -1;

    // Paint & Draw
    private Paint bitmapPaint;
    /**
     * Draws the brush ring in drawOverlay while a heal stroke is in progress.
     */
    private Paint outlinePaint;
    private Paint textPaint;
    private BeautyLayer layer = new BeautyLayer();
    /**
     * Stretch of the band as a percent of its height, where 0 means no stretch. It is set from the
     * seek bar through setExtendPercent and reset to 0 by setMode(26) and by every touch-down in
     * mode 26.
     */
    private int extendPercent = 0;

    /**
     * ALPHA_8 brush mask built by buildSpotMask. It is recycled before a rebuild and in
     * finishEdit.
     */
    private Bitmap spotBitmap = null;
    private RectF tempRect = new RectF();
    /**
     * Brush diameter in bitmap pixels. In mode 25 the seek bar sets it to progress/3+15, so
     * progress 60 gives 20+15 = 35, the same as the default.
     */
    private int brushSize = 35;
    /**
     * Byte copy of spotBitmap that is handed to procImageHeal. It is set to null whenever the
     * brush size may change, in setMode(25) and on seek in mode 25, so the next heal stroke
     * rebuilds the mask at the new size.
     */
    public byte[] pixelData = null;

    // Temp rects & matrix
    private Rect srcRect = new Rect();
    /**
     * Scratch integer rects holding bitmap-pixel source and destination areas; extendPhoto and
     * drawExtend both reuse them.
     */
    private Rect dstRect = new Rect();
    private Rect bounds = new Rect();
    /**
     * In drawExtend, srcRectF is the on-screen destination of the stretched band and dstRectF is
     * that of the shifted part below it.
     */
    private RectF srcRectF = new RectF();
    private RectF dstRectF = new RectF();
    /**
     * Copy of the photo matrix taken at the last setMode or onMatrixChanged. It is the old matrix
     * the layer needs to move its rect.
     */
    private Matrix savedMatrix = null;

    // Touch state: 0 none, 1 single touch, 2 multi touch
    private int touchState = 0;
    /**
     * Screen point of ACTION_DOWN, used as the stroke start. touchCurrent tracks the last
     * ACTION_MOVE and centres the brush ring.
     */
    private PointF touchDown = new PointF();
    private PointF touchCurrent = new PointF();

    public BeautyProc(MEditorView editor) {
        editorView = editor;
        initPaints();
    }

    /**
     * Puts touch handling back to idle before it configures the band layer and builds the paints.
     */
    public void initPaints() {
        touchState = 0;

        layer.init(5, false, true);
        layer.setFlags(false, true);

        bitmapPaint = new Paint();
        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setDither(true);
        bitmapPaint.setFilterBitmap(true);

        outlinePaint = new Paint();
        outlinePaint.setStrokeWidth(2);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setAntiAlias(true);
        outlinePaint.setColor(Color.WHITE);

        textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(26);
    }

    /**
     * Paints over the already-drawn photo. The heal brush ring appears only during a single-finger
     * touch in mode 25, and the band preview appears in mode 26. Any exception is printed and
     * drawing stops for that frame.
     */
    public void drawOverlay(Canvas canvas) {
        try {
            if (!AppMain.isGold())
                if (spotBitmap != null) canvas.drawBitmap(spotBitmap, 100, 100, null);

            if (touchState == 1 && mode == 25) {
                Matrix m = editorView.getPhotoMatrix();
                // mapRadius scales the bitmap-pixel brush size by the view scale, so the ring
                // follows zoom. brushSize is a diameter, so halving it gives the radius: 35 at 2x
                // zoom maps to 70, and the ring radius is 35 screen pixels.
                int radius = (int) m.mapRadius(brushSize);

                canvas.drawCircle(touchCurrent.x, touchCurrent.y, radius / 2, outlinePaint);
            }

            if (mode == 26)
                drawExtend(canvas);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Point getSliderPoint(int idx) {
        return new Point(0, 0);
    }

    /**
     * Copies the current photo matrix so the first onMatrixChanged has a baseline. For mode 26,
     * initLayer runs after resetView, so the band is laid out against the photo rect of the reset
     * view.
     */
    public void setMode(int newMode, int idx) {
        mode = newMode;
        itemIndex = idx;
        currentFilter = null;

        savedMatrix = new Matrix(editorView.getPhotoMatrix());
        touchState = 0;

        if (mode == 24) {
            showSlimHint(false);
        } else if (mode == 25) {
            pixelData = null;
        } else if (mode == 26) {
            editorView.resetView();
            editorView.getEditor().setSeekProgress(0);
            extendPercent = 0;
            initLayer();
        }
    }

    /**
     * mode becomes -1 on both accept and cancel, so no mode-specific branch in this class runs
     * until setMode is called again. Only an accepted edit in mode 26 changes the photo here,
     * through extendPhoto.
     */
    public void finishEdit(boolean accepted) {
        if (spotBitmap != null)
            spotBitmap.recycle();
        spotBitmap = null;

        if (!accepted) {
            mode = -1;
        } else {
            if (mode == 26)
                extendPhoto();

            mode = -1;
            editorView.invalidate();
        }
    }

    /**
     * Passed straight through to the band layer.
     */
    public void setBitmaps(Bitmap bmp0, Bitmap bmp1) {
        layer.setBitmaps(bmp0, bmp1);
    }

    /**
     * Stretches the selected band of the photo vertically by extendPercent.
     */
    public void extendPhoto() {
        try {
            if (extendPercent == 0)
                return;

            // The layer rect is in screen coordinates. The inverted photo matrix maps it into
            // bitmap pixels so rows can be copied from photoBitmap.
            RectF rect = layer.getRect();
            Matrix matrix = new Matrix();
            editorView.getPhotoMatrix().invert(matrix);
            matrix.mapRect(rect);

            // The cast comes before the integer division. A 400-pixel band at 25% gives 10000/100
            // = 100 extra rows, and a 333.7-pixel band at 25% gives 8342/100 = 83.
            int offset = (int) (rect.height() * extendPercent) / 100;
            int w = editorView.photoBitmap.getWidth();
            int h = editorView.photoBitmap.getHeight();

            // Same width and config as the photo, plus offset rows at the bottom.
            Bitmap temp = Bitmap.createBitmap(w, h + offset, editorView.photoBitmap.getConfig());
            Canvas canvas = new Canvas(temp);
            // A full copy first keeps everything above the band, and the areas beside it,
            // unchanged. The two scaled draws that follow then overwrite the band and the rows
            // below it.
            canvas.drawBitmap(editorView.photoBitmap, 0, 0, null);

            srcRect.set((int) rect.left, (int) rect.top, (int) rect.right, (int) rect.bottom);
            // The band rows are stretched vertically by offset rows.
            dstRect.set((int) rect.left, (int) rect.top, (int) rect.right, (int) rect.bottom + offset);
            canvas.drawBitmap(editorView.photoBitmap, srcRect, dstRect, bitmapPaint);

            // Everything from the band bottom to the photo bottom moves down by offset, which also
            // fills the offset rows the first copy left empty.
            srcRect.set((int) rect.left, (int) rect.bottom, (int) rect.right, h);
            dstRect.set((int) rect.left, (int) rect.bottom + offset, (int) rect.right, h + offset);
            canvas.drawBitmap(editorView.photoBitmap, srcRect, dstRect, bitmapPaint);

            Helpers.nativeInitPhoto(temp);
            editorView.setPhoto(temp);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Live preview in screen coordinates. At 0% only the layer is drawn. Otherwise the stretched
     * band and the shifted lower part are drawn over the photo, with offset measured in screen
     * units so the preview matches what extendPhoto will produce.
     */
    public void drawExtend(Canvas canvas) {
        try {
            if (extendPercent == 0) {
                layer.draw(canvas);
            } else {
                RectF dstr = editorView.getPhotoRect();
                RectF rect = layer.getRect();
                float offset = (rect.height() * extendPercent) / 100.0f;

                srcRectF.set(rect.left, rect.top, rect.right, rect.bottom + offset);
                // The lower part starts one screen pixel above the stretched band's bottom, so the
                // two draws meet without a gap. It ends offset below the photo rect bottom.
                dstRectF.set(rect.left, rect.bottom + offset - 1, rect.right, dstr.bottom + offset);

                Matrix matrix = new Matrix();
                editorView.getPhotoMatrix().invert(matrix);
                // Screen-space destinations are computed before this line because mapRect
                // overwrites rect with bitmap coordinates. These coordinates then pick the source
                // rows.
                matrix.mapRect(rect);

                srcRect.set((int) rect.left, (int) rect.top, (int) rect.right, (int) rect.bottom);
                dstRect.set((int) rect.left, (int) rect.bottom, (int) rect.right, editorView.photoBitmap.getHeight());

                canvas.drawBitmap(editorView.photoBitmap, srcRect, srcRectF, bitmapPaint);
                canvas.drawBitmap(editorView.photoBitmap, dstRect, dstRectF, bitmapPaint);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The band may span the whole photo rect and starts on the band from the middle to three
     * quarters of the photo height. A rect with top 100 and height 800 gives a band from 500 to
     * 700. The layer cannot be moved as a whole.
     */
    public void initLayer() {
        try {
            RectF rect = editorView.getPhotoRect();
            layer.reset();

            layer.setBounds(rect.left, rect.top, rect.right, rect.bottom);
            layer.setActive(true);
            layer.setMovable(false);

            float bandTop = rect.top + rect.height() / 2.0f;
            float bandBottom = rect.bottom - rect.height() / 4.0f;
            layer.setRect(rect.left, bandTop, rect.right, bandBottom);
            layer.setHandles(true, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a square mask brushSize wide: a white rounded rect at alpha 180 whose blur and corner
     * radius scale with the brush. For 35 the blur is about 5.8 and the radius about 11.7. Any
     * earlier mask is recycled first.
     */
    public void buildSpotMask() {
        Log.d("BeautyProc", "## calcHealMask...");

        try {
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setColor(Color.WHITE);
            paint.setAlpha(180);

            float blur = brushSize / 6.0f;
            paint.setMaskFilter(new BlurMaskFilter(blur, BlurMaskFilter.Blur.NORMAL));

            if (spotBitmap != null)
                spotBitmap.recycle();
            spotBitmap = Bitmap.createBitmap(brushSize, brushSize, Bitmap.Config.ALPHA_8);
            Canvas canvas = new Canvas(spotBitmap);
            spotBitmap.eraseColor(Color.TRANSPARENT);

            float radius = brushSize / 3.0f;
            canvas.drawRoundRect(new RectF(blur, blur, brushSize - blur * 2, brushSize - 2 * blur), radius, radius, paint);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Show Mode Tips...
     */
    public void showModeTips() {
        if (mode == 20) {
            String msg = AppUtil.getStringRS(R.string.beauty_tips_retouch);
            Toast.makeText(editorView.context, msg, Toast.LENGTH_LONG).show();
        } else if (mode == 27) {
            String msg = AppUtil.getStringRS(R.string.beauty_tips_retouch);
            Toast.makeText(editorView.context, msg, Toast.LENGTH_LONG).show();
        } else if (mode == 21) {
            String msg = AppUtil.getStringRS(R.string.beauty_tips_smooth);
            Toast.makeText(editorView.context, msg, Toast.LENGTH_LONG).show();
        } else if (mode == 22) {
            String msg = AppUtil.getStringRS(R.string.beauty_tips_whiten);
            Toast.makeText(editorView.context, msg, Toast.LENGTH_LONG).show();
        } else if (mode == 23) {
            String msg = AppUtil.getStringRS(R.string.beauty_tips_reshape);
            Toast.makeText(editorView.context, msg, Toast.LENGTH_LONG).show();
        } else if (mode == 24) {
            MakeupEditor.showTipsDialog("Beauty Slim - Tips", R.drawable.img_tips_slim);
        } else if (mode == 25) {
            MakeupEditor.showTipsDialog("Blemish removal - Tips", R.drawable.img_tips_blemish);
        } else if (mode == 26) {
            MakeupEditor.showTipsDialog("Shape Leg Taller - Tips", R.drawable.img_tips_taller);
        }
    }

    /**
     * Button 0 always opens the tips. In modes 24 and 25 any other button calls nativeGetPhoto
     * with 3 and then nativeSetPhoto with 2, and disables extra button 1, which startSlim and
     * startHeal enable after each successful stroke.
     */
    public void onButtonClicked(int idx) {
        if (idx == 0) {
            showModeTips();
            return;
        }

        if (mode == 24) {
            Helpers.nativeGetPhoto(editorView.photoBitmap, 3);
            Helpers.nativeSetPhoto(editorView.photoBitmap, 2);
            editorView.getEditor().setExtraButtonState(1, false);
            editorView.invalidate();

        } else if (mode == 25) {
            Helpers.nativeGetPhoto(editorView.photoBitmap, 3);
            Helpers.nativeSetPhoto(editorView.photoBitmap, 2);
            editorView.getEditor().setExtraButtonState(1, false);
            editorView.invalidate();
        }
    }

    /**
     * Item 0 in modes 20 and 27 hides the seek bar and loads the photo through nativeGetPhoto with
     * 1. Any other item in mode 20 sets the slider to 50 and runs auto beauty at 50. In mode 27 it
     * keeps the current slider value and runs the lookup filter named by the item label. In both
     * cases currentFilter becomes set, so later slider moves only re-merge.
     */
    public void applyItem(MakeupEditor.MakeupItem item) {
        itemIndex = item.index;
        currentFilter = null;

        if (mode == 20) {
            if (item.index == 0) {
                editorView.getEditor().setSeekVisible(false);
                Helpers.nativeGetPhoto(editorView.photoBitmap, 1);
            } else {
                editorView.getEditor().setSeekProgress(50);
                startAutoBeauty(itemIndex, 50);
            }

        } else if (mode == 27) {
            if (item.index == 0) {
                editorView.getEditor().showMessage(item.label);
                editorView.getEditor().setSeekVisible(false);
                Helpers.nativeGetPhoto(editorView.photoBitmap, 1);
            } else {
                editorView.getEditor().setSeekVisible(true);
                int value = editorView.getEditor().getSeekProgress();
                currentFilter = item.label;
                startImageFilter(currentFilter, value);
            }
        }

        editorView.invalidate();
    }

    /**
     * Ignored outside mode 26. idx is not read.
     */
    public void setExtendPercent(int idx, int percent) {
        if (mode == 26) {
            extendPercent = percent;
            editorView.invalidate();
        }

    }

    /**
     * Progress 0..100 is scaled to 0..255, so 60 gives 153. Mode 20 merges at two thirds of that
     * (153*2/3 = 102), matching startAutoBeauty. Mode 27 merges at full strength. Modes 21 and 22
     * start a full skin job for every seek event. Mode 25 reads the slider from the editor rather
     * than from progress.
     */
    public void onSeekProgress(int idx, int progress) {
        int alpha = (int) ((progress / 100.0f) * 255);

        if (mode == 20) {
            if (currentFilter != null) {
                NativeFunc.procMergeFilter(0, alpha * 2 / 3);
                Helpers.nativeGetPhoto(editorView.photoBitmap, 2);
            }
        } else if (mode == 27) {
            if (currentFilter != null) {
                NativeFunc.procMergeFilter(1, alpha);
                Helpers.nativeGetPhoto(editorView.photoBitmap, 2);
            }

        } else if (mode == 21) {
            startBeautySkin(0, progress);
        } else if (mode == 22) {
            startBeautySkin(1, progress);
        } else if (mode == 23) {
            showLoadingRefresh(progress);
        } else if (mode == 25) {
            pixelData = null;
            brushSize = editorView.getEditor().getSeekProgress() / 3 + 15;
        }

        editorView.invalidate();
    }

    /**
     * In mode 26 the layer gets the old and new matrix so the band follows pan and zoom.
     * savedMatrix is refreshed in every mode so the baseline is always the latest matrix.
     */
    public void onMatrixChanged(Matrix newMatrix) {
        if (mode == 26) {
            layer.applyMatrixChange(savedMatrix, newMatrix);
        }

        savedMatrix = new Matrix(newMatrix);
        editorView.invalidate();
    }

    /**
     * Places the hint a quarter of the way into the photo rect from its top-left. A toast follows
     * only when info is true, and setMode passes false.
     */
    public void showSlimHint(boolean info) {
        RectF dstr = editorView.getPhotoRect();
        float x = dstr.left + dstr.width() / 4.0f;
        float y = dstr.top + dstr.height() / 4.0f;
        editorView.showHint(x, y, R.drawable.hints_slim);

        if (info) {
            String msg = AppUtil.getStringRS(R.string.beauty_tips_slim);
            Toast.makeText(editorView.context, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * True during a single-finger slim or heal stroke, or while the layer reports a touch in mode
     * 26.
     */
    public boolean isActive() {
        if (mode == 24 && touchState == 1)
            return true;
        else if (mode == 25 && touchState == 1)
            return true;
        else if (mode == 26)
            return layer.isTouching();
        else
            return false;
    }

    public void onTouchEvent(MotionEvent event) {
        try {
            // Masking drops the pointer-index bits, so secondary-pointer events reach the cases
            // below.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    touchDown.set(event.getX(), event.getY());
                    editorView.onTouchStart();

                    if (mode == 26) {
                        layer.touchDown(touchDown.x, touchDown.y);
                        // Every new touch in mode 26 clears the stretch and the slider, so band
                        // edits always start from the unstretched preview.
                        extendPercent = 0;
                        editorView.getEditor().setSeekProgress(0);
                    }

                    touchState = 1;
                    break;

                case MotionEvent.ACTION_UP:
                    // A stroke is applied only if touchState is still 1. A second finger sets it
                    // to 2, so lifting after a pinch does not slim or heal. Only the down and up
                    // points are used, not the path between them.
                    if (touchState == 1 && mode == 24) {
                        startSlim(touchDown.x, touchDown.y, event.getX(), event.getY());
                    } else if (touchState == 1 && mode == 25) {
                        startHeal(touchDown.x, touchDown.y, event.getX(), event.getY());
                    } else if (mode == 26) {
                        layer.touchUp();
                    }

                    touchState = 0;
                    break;
                case MotionEvent.ACTION_MOVE:
                    touchCurrent.set(event.getX(), event.getY());

                    if (touchState == 1 && mode == 26)
                        layer.touchMove(event.getX(), event.getY());

                    editorView.invalidate();
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    touchState = 2;
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps both stroke ends to bitmap pixels and runs the native slim, then copies the result into
     * photoBitmap. It runs on startSlim's background thread and returns false only if an exception
     * is thrown.
     */
    public boolean applySlimStroke(final float startX, final float startY,
                                   final float endX, final float endY) {
        boolean ok = true;

        try {
            Matrix matrix = new Matrix();
            editorView.getPhotoMatrix().invert(matrix);

            float[] pts = {startX, startY, endX, endY};
            matrix.mapPoints(pts);

            NativeFunc.procImageSlim((int) pts[0], (int) pts[1], (int) pts[2], (int) pts[3], 0);
            Helpers.nativeGetPhoto(editorView.photoBitmap, 2);
        } catch (Exception e) {
            e.printStackTrace();
            ok = false;
        }

        return ok;
    }

    /**
     * Runs applySlimStroke off the UI thread. Back on the UI thread it redraws and enables extra
     * button 1, or shows an error toast if the stroke failed.
     */
    public void startSlim(final float startX, final float startY,
                          final float endX, final float endY) {
        Log.d("BeautyProc", "# procImageSlim...");

        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Boolean doInBackground(Void... param) {
                return doWork(param);
            }

            @Override
            protected void onPostExecute(Boolean ok) {
                onResult(ok);
            }

            protected Boolean doWork(Void... param) {
                return applySlimStroke(startX, startY, endX, endY);
            }

            protected void onResult(Boolean ok) {
                super.onPostExecute(ok);

                if (ok) {
                    editorView.invalidate();
                    editorView.getEditor().setExtraButtonState(1, true);
                } else {
                    Toast.makeText(editorView.context, "Error occurred!", Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }

    /**
     * Only the lift point is used. The mask is built lazily, and its top-left is the lift point
     * minus half the brush, so the mask is centred there: (200,300) with brush 35 gives (182,282).
     */
    public boolean applyHealStroke(final float startX, final float startY,
                                   final float endX, final float endY) {
        boolean ok = false;

        try {
            if (pixelData == null) {
                buildSpotMask();
                // ByteBuffer.allocate gives a heap buffer, so array() returns the bytes that
                // copyPixelsToBuffer filled.
                ByteBuffer buffer = ByteBuffer.allocate(spotBitmap.getByteCount());
                spotBitmap.copyPixelsToBuffer(buffer);
                pixelData = buffer.array();
            }

            Matrix matrix = new Matrix();
            editorView.getPhotoMatrix().invert(matrix);

            float[] pts = {startX, startY, endX, endY};
            matrix.mapPoints(pts);

            NativeFunc.procImageHeal(0, 0, (int) (pts[2] - brushSize / 2.0f),
                    (int) (pts[3] - brushSize / 2.0f), brushSize, 0, pixelData);
            Helpers.nativeGetPhoto(editorView.photoBitmap, 2);
            ok = true;
        } catch (Exception e) {
            e.printStackTrace();
            ok = false;
        }

        return ok;
    }

    /**
     * Same task pattern as startSlim, with applyHealStroke as the work.
     */
    public void startHeal(final float startX, final float startY,
                          final float endX, final float endY) {
        Log.d("BeautyProc", "# procHealBlemish...");

        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Boolean doInBackground(Void... param) {
                return doWork(param);
            }

            @Override
            protected void onPostExecute(Boolean ok) {
                onResult(ok);
            }

            protected Boolean doWork(Void... param) {
                return applyHealStroke(startX, startY, endX, endY);
            }

            protected void onResult(Boolean ok) {
                super.onPostExecute(ok);

                if (ok) {
                    editorView.invalidate();
                    editorView.getEditor().setExtraButtonState(1, true);
                } else {
                    Toast.makeText(editorView.context, "Error occurred!", Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }

    /**
     * Shows the loading indicator around a background step that always reports success, then hides
     * the indicator and redraws.
     */
    public void showLoadingRefresh(final int progress) {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                AppUtil.showLoading(editorView.context);
            }

            @Override
            protected Boolean doInBackground(Void... param) {
                return doWork(param);
            }

            @Override
            protected void onPostExecute(Boolean ok) {
                onResult(ok);
            }

            protected Boolean doWork(Void... param) {
                return true;
            }

            protected void onResult(Boolean ok) {
                super.onPostExecute(ok);
                AppUtil.hideLoading();

                editorView.invalidate();
            }
        }.execute();
    }

    /**
     * rect is read as left, top, right, bottom. Two slim strokes start one eighth in from each
     * side, one sixth above the bottom, and move inward and upward by sz and sz/2. With a width of
     * 400, sz0 is 100, so force 100 gives sz 75+25 = 100 and force 0 gives 25.
     */
    public static void nativeFaceReshape(float[] rect, int force_100) {
        try {
            float x1 = rect[0] + (rect[2] - rect[0]) / 8.0f;
            float y1 = rect[3] - (rect[3] - rect[1]) / 6.0f;
            float x2 = rect[2] - (rect[2] - rect[0]) / 8.0f;
            float y2 = rect[3] - (rect[3] - rect[1]) / 6.0f;

            float sz0 = (rect[2] - rect[0]) / 4.0f;
            int sz = (int) ((sz0 * 3 / 4.0f) * (force_100 / 100.0f) + sz0 / 4.0f);
            NativeFunc.procImageSlim((int) x1, (int) y1, (int) x1 + sz, (int) y1 - sz / 2, 1);
            NativeFunc.procImageSlim((int) x2, (int) y2, (int) x2 - sz, (int) y2 - sz / 2, 2);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs native retouch, applies the beauty filter for filterIndex to the bitmap and pushes it
     * back, then applies the lookup filter named filterNames[filterIndex] and merges at two thirds
     * of alpha. Alpha 50 gives 127 and then 84. The order matters because each nativeSetPhoto
     * feeds the next native step.
     */
    public void startAutoBeauty(final int filterIndex, final int alpha) {
        Log.d("BeautyProc", "# procAutoBeauty  level = " + filterIndex);

        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                AppUtil.showLoading(editorView.context);
            }

            @Override
            protected Boolean doInBackground(Void... param) {
                return doWork(param);
            }

            @Override
            protected void onPostExecute(Boolean ok) {
                onResult(ok);
            }

            protected Boolean doWork(Void... param) {
                boolean ok = true;

                try {
                    NativeFunc.procAutoRetouch(1);
                    Helpers.nativeGetPhoto(editorView.photoBitmap, 2);
                    TexHelper.applyFilterOnImage(TexHelper.getBeautyFilter(filterIndex), editorView.photoBitmap);
                    Helpers.nativeSetPhoto(editorView.photoBitmap, 3);
                    NativeFunc.procAutoRetouch(-1);

                    // Set on the background thread. Once set, mode 20 slider moves re-merge
                    // without rerunning this job.
                    currentFilter = filterNames[filterIndex];
                    String path = String.format("%s/%s.png", "texfilter_beauty", currentFilter);
                    TexHelper.applyFilterOnImage(TexHelper.getLookupFilter(path, 1.0f), editorView.photoBitmap);
                    Helpers.nativeSetPhoto(editorView.photoBitmap, 3);

                    int val = (int) ((alpha / 100.0f) * 255);
                    NativeFunc.procMergeFilter(0, val * 2 / 3);
                    Helpers.nativeGetPhoto(editorView.photoBitmap, 2);

                } catch (Exception e) {
                    e.printStackTrace();
                    ok = false;
                }

                return ok;
            }

            protected void onResult(Boolean ok) {
                super.onPostExecute(ok);
                AppUtil.hideLoading();

                if (ok) {
                    // Reports mode 20 to the view after a successful run.
                    editorView.onBeautyApplied(20);
                    editorView.invalidate();
                } else {
                    Toast.makeText(editorView.context, "Error occurred!",
                            Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }

    /**
     * Starts from the image given by nativeGetPhoto with 1, the same call item 0 uses, applies the
     * named lookup filter, pushes it back with 3 and merges at the full scaled alpha (60 gives
     * 153).
     */
    public void startImageFilter(final String name, final int alpha) {
        Log.d("BeautyProc", "# procImageFilter Name = " + name);

        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                AppUtil.showLoading(editorView.context);
            }

            @Override
            protected Boolean doInBackground(Void... param) {
                return doWork(param);
            }

            @Override
            protected void onPostExecute(Boolean ok) {
                onResult(ok);
            }

            protected Boolean doWork(Void... param) {
                boolean ok = true;

                try {
                    Helpers.nativeGetPhoto(editorView.photoBitmap, 1);

                    String path = String.format("%s/%s.png", "texfilter_beauty", name);
                    TexHelper.applyFilterOnImage(TexHelper.getLookupFilter(path, 1.0f), editorView.photoBitmap);
                    Helpers.nativeSetPhoto(editorView.photoBitmap, 3);

                    int val = (int) ((alpha / 100.0f) * 255);
                    NativeFunc.procMergeFilter(1, val);
                    Helpers.nativeGetPhoto(editorView.photoBitmap, 2);

                } catch (Exception e) {
                    e.printStackTrace();
                    ok = false;
                }

                return ok;
            }

            protected void onResult(Boolean ok) {
                super.onPostExecute(ok);
                AppUtil.hideLoading();

                if (ok) {
                    editorView.getEditor().showMessage(name);
                    editorView.invalidate();
                } else {
                    Toast.makeText(editorView.context, "Error occurred!",
                            Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }

    /**
     * beautyMode is 0 from mode 21 and 1 from mode 22, and alpha is the raw 0..100 slider value,
     * not scaled to 0..255. AsyncTask.execute runs these tasks one at a time in the order they
     * start.
     */
    public void startBeautySkin(final int beautyMode, final int alpha) {
        Log.d("BeautyProc", "# procBeautySkin  progress = " + alpha);

        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                AppUtil.showLoading(editorView.context);
            }

            @Override
            protected Integer doInBackground(Void... param) {
                return doWork(param);
            }

            @Override
            protected void onPostExecute(Integer result) {
                onResult(result);
            }

            protected Integer doWork(Void... param) {
                NativeFunc.procBeautySkin(1, beautyMode, alpha);
                Helpers.nativeGetPhoto(editorView.photoBitmap, 2);

                return 1;
            }

            protected void onResult(Integer ok) {
                super.onPostExecute(ok);
                AppUtil.hideLoading();

                if (ok == 1) {
                    editorView.invalidate();
                } else {
                    Toast.makeText(editorView.context, "Error occurred!",
                            Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }

}
