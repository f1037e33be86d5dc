package com.sytetra.android.BeMakeup;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.makeupeditor.makeup.R;
import com.sytetra.android.BeMakeup.libapi.AppUtil;
import com.sytetra.android.BeMakeup.libapi.ResMgr;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The editor's photo view. It shows the photo with the overlays of every controller, routes the
 * editor's commands to the controller of the open mode (editMode), draws the lips itself (mode 1)
 * and applies the looks described in assets/looks/NN.txt.
 */
public class MEditorView extends ZoomImageView {
	/**
	 * Texture folders of the eye modes 4..9, as MakeupEditor.loadEyeItems lists them.
	 */
	private static final String[] eyeFolders = {"makeup_eyelash", "makeup_eyeliner",
			"makeup_eyedlid_ics", "makeup_eyeshad", "makeup_eglitter", "makeup_eyeball"};

	public Context context;
	public MakeupEditor activity;

	private BlusherController blusher;
	private MEyebrow eyebrow;
	private MEyeslib eyeslib;
	private DecoJewel jewel;
	private MakeupLayer layer;
	private BeautyProc beauty;

	/**
	 * Mode of the open editor, -1 while none is open.
	 */
	private int editMode = -1;
	/**
	 * Slider value and selected index of the jewel or frame editor, taken when it starts.
	 */
	private Point editDefaults = new Point(-1, -1);
	private boolean skipDraw = false;
	private boolean showPoints = false;

	/**
	 * The 68 landmarks as x,y pairs and the face box (left, top, right, bottom) in photo pixels.
	 */
	private float[] facePoints = null;
	private float[] faceBox = new float[4];
	private float[] pendingPoints = null;
	private boolean facesReady = false;
	private int pendingLook = -1;
	private String pendingLabel = null;

	// Lips in photo pixels: outer lips with the mouth as a hole, and the mouth (teeth)
	private Path lipsPath = null;
	private Path mouthPath = null;
	private RectF lipsRect = new RectF();
	private RectF mouthRect = new RectF();
	/**
	 * Sub-tab of the lips editor: 1 colour, 2 gloss, 3 teeth.
	 */
	private int lipKind = 1;
	// Index 0 means none; alphas and the teeth level are slider values 0..100
	private int lipColor = 0;
	private int lipAlpha = 50;
	private int glossIndex = 0;
	private int glossAlpha = 50;
	private int teethLevel = 0;
	private Bitmap glossBitmap = null;
	private int[] lipBackup = new int[5];
	private Bitmap glossBackup = null;
	private Paint lipPaint;
	private Paint glossPaint;
	private Paint teethPaint;
	private Paint pointPaint;

	// Touch: 0 none, 1 one finger, 2 two fingers, 3 a finger of two lifted
	private int gesture = 0;
	private boolean moved = false;
	private float lastX, lastY, lastDist;

	private ImageView hintView = null;

	// Star burst: x, y, vx, vy and bitmap index per particle
	private Bitmap[] animBitmaps = null;
	private float[] particles = null;
	private long animStart = 0;
	private Paint animPaint = new Paint();

	public MEditorView(Context context) {
		super(context);
		this.context = context;
		activity = (MakeupEditor) context;

		blusher = new BlusherController(this);
		eyebrow = new MEyebrow(this);
		eyeslib = new MEyeslib(this);
		jewel = new DecoJewel(this);
		layer = new MakeupLayer(this);
		beauty = new BeautyProc(this);
		beauty.setBitmaps(BitmapFactory.decodeResource(getResources(), R.drawable.handle_normal),
				BitmapFactory.decodeResource(getResources(), R.drawable.handle_pressed));

		lipPaint = new Paint();
		lipPaint.setAntiAlias(true);
		lipPaint.setStyle(Paint.Style.FILL);
		glossPaint = new Paint();
		glossPaint.setAntiAlias(true);
		glossPaint.setFilterBitmap(true);
		glossPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SCREEN));
		teethPaint = new Paint();
		teethPaint.setAntiAlias(true);
		pointPaint = new Paint();
		pointPaint.setAntiAlias(true);
		pointPaint.setColor(Color.WHITE);
		pointPaint.setStyle(Paint.Style.STROKE);
		pointPaint.setStrokeWidth(2f);
	}

	public MakeupEditor getEditor() {
		return activity;
	}

	public void setListener(PhotoListener listener) {
		this.listener = listener;
	}

	/**
	 * Sets the open editor's mode; 0 (as -1) means none.
	 */
	public void setEtMode(int mode) {
		editMode = mode;
	}

	public void setAnimBitmaps(Bitmap[] bitmaps) {
		animBitmaps = bitmaps;
	}

	public void setHintView(ImageView view) {
		hintView = view;
	}

	/**
	 * Shows the hint image with its top-left corner at x, y of this view; the hint's parent
	 * (editLayout) lies elsewhere in the window, so the offset between the two is added.
	 */
	public void showHint(float x, float y, int resId) {
		if (hintView == null)
			return;
		int[] loc = new int[2], parentLoc = new int[2];
		getLocationInWindow(loc);
		((View) hintView.getParent()).getLocationInWindow(parentLoc);
		hintView.setImageResource(resId);
		hintView.setX(x + loc[0] - parentLoc[0]);
		hintView.setY(y + loc[1] - parentLoc[1]);
		hintView.setVisibility(View.VISIBLE);
	}

	/**
	 * A touch on the photo hides the hint.
	 */
	public void onTouchStart() {
		if (hintView != null)
			hintView.setVisibility(View.GONE);
	}

	/**
	 * true draws the photo alone (compare, detection).
	 */
	public void setSkipDraw(boolean skip) {
		skipDraw = skip;
		invalidate();
	}

	/**
	 * Fits the photo to the view and resets the zoom; the overlays follow the new matrix.
	 */
	public void setPhoto(Bitmap bitmap) {
		setPhoto(bitmap, true);
		onMatrixChanged();
	}

	public RectF getPhotoRect() {
		RectF rect = new RectF(0, 0, photoBitmap.getWidth(), photoBitmap.getHeight());
		getPhotoMatrix().mapRect(rect);
		return rect;
	}

	public void resetView() {
		userMatrix.reset();
		setImageMatrix(getPhotoMatrix());
		onMatrixChanged();
	}

	/**
	 * Tells every controller the new photo matrix, so their overlays follow pan and zoom.
	 */
	private void onMatrixChanged() {
		Matrix m = getPhotoMatrix();
		beauty.onMatrixChanged(m);
		if (facesReady) {
			blusher.onMatrixChanged(m);
			eyebrow.transform(m);
			eyeslib.onMatrixChanged(m);
			jewel.transformJewels(m);
		}
		invalidate();
	}

	/**
	 * Called off the UI thread: the points are handed to the controllers on the UI thread, once
	 * the photo is laid out.
	 */
	public void setFaceLandmarks(float[] points) {
		final float[] pts = points.clone();
		handler.post(new Runnable() {
			@Override
			public void run() {
				pendingPoints = pts;
				handFacePoints();
			}
		});
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		ItemView.setViewSize(viewWidth, viewHeight);
		handFacePoints();
	}

	private void handFacePoints() {
		if (pendingPoints == null || photoBitmap == null || viewWidth <= 0)
			return;
		facePoints = pendingPoints;
		pendingPoints = null;
		System.arraycopy(facePoints, 136, faceBox, 0, 4);
		buildLipPaths();

		blusher.updateFromPoints(facePoints);
		eyebrow.setPoints(facePoints);
		eyeslib.setFacePoints(facePoints);
		jewel.setupPoints(facePoints);
		facesReady = true;

		if (pendingLook > 0) {
			applyLook(pendingLook, pendingLabel);
			pendingLook = -1;
		}
		invalidate();
	}

	/**
	 * Outer lips are points 48..59, the inner mouth 60..67.
	 */
	private void buildLipPaths() {
		lipsPath = new Path();
		addPolygon(lipsPath, 48, 59);
		addPolygon(lipsPath, 60, 67);
		lipsPath.setFillType(Path.FillType.EVEN_ODD);
		lipsPath.computeBounds(lipsRect, true);

		mouthPath = new Path();
		addPolygon(mouthPath, 60, 67);
		mouthPath.computeBounds(mouthRect, true);

		lipPaint.setMaskFilter(new BlurMaskFilter(Math.max(lipsRect.width() / 40, 1),
				BlurMaskFilter.Blur.NORMAL));
	}

	private void addPolygon(Path path, int first, int last) {
		path.moveTo(facePoints[first * 2], facePoints[first * 2 + 1]);
		for (int i = first + 1; i <= last; i++)
			path.lineTo(facePoints[i * 2], facePoints[i * 2 + 1]);
		path.close();
	}

	/**
	 * Draws the lips through m (photo pixels to canvas): whitened teeth, then the colour, then
	 * the gloss texture.
	 */
	private void drawLips(Canvas canvas, Matrix m) {
		if (lipsPath == null)
			return;
		canvas.save();
		canvas.concat(m);
		if (teethLevel > 0) {
			Rect r = new Rect();
			mouthRect.roundOut(r);
			// A closed mouth gives an empty rect: nothing to whiten
			if (r.intersect(0, 0, photoBitmap.getWidth(), photoBitmap.getHeight()) && !r.isEmpty()) {
				// A copy, since flushEdits draws into photoBitmap itself
				Bitmap teeth = Bitmap.createBitmap(photoBitmap, r.left, r.top, r.width(), r.height());
				float t = teethLevel / 100f;
				float s = 1 + 0.3f * t, o = 30 * t;
				ColorMatrix cm = new ColorMatrix();
				cm.setSaturation(1 - 0.8f * t);
				cm.postConcat(new ColorMatrix(new float[] {s, 0, 0, 0, o, 0, s, 0, 0, o,
						0, 0, s, 0, o, 0, 0, 0, 1, 0}));
				teethPaint.setColorFilter(new ColorMatrixColorFilter(cm));
				canvas.save();
				canvas.clipPath(mouthPath);
				canvas.drawBitmap(teeth, r.left, r.top, teethPaint);
				canvas.restore();
				teeth.recycle();
			}
		}
		if (lipColor > 0) {
			lipPaint.setColor(Color.parseColor(Helpers.lipColors[lipColor]));
			lipPaint.setAlpha(lipAlpha * 255 / 100);
			canvas.drawPath(lipsPath, lipPaint);
		}
		if (glossBitmap != null) {
			glossPaint.setAlpha(glossAlpha * 255 / 100);
			canvas.save();
			canvas.clipPath(lipsPath);
			canvas.drawBitmap(glossBitmap, null, lipsRect, glossPaint);
			canvas.restore();
		}
		canvas.restore();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (skipDraw || photoBitmap == null)
			return;

		Matrix m = getPhotoMatrix();
		drawLips(canvas, m);
		blusher.drawViews(canvas);
		eyebrow.draw(canvas);
		eyeslib.drawItems(canvas);
		jewel.draw(canvas);
		layer.drawLayers(canvas);

		if (editMode >= 20 && editMode <= 27)
			beauty.drawOverlay(canvas);
		if (editMode == 1 && showPoints && facePoints != null) {
			float[] pts = new float[40];
			System.arraycopy(facePoints, 96, pts, 0, 40);
			m.mapPoints(pts);
			for (int i = 0; i < 20; i++)
				canvas.drawCircle(pts[i * 2], pts[i * 2 + 1], 4f, pointPaint);
		}
		drawAnim(canvas);
	}

	/**
	 * Draws every overlay into photoBitmap in photo pixels (before a save).
	 */
	public void flushEdits() {
		if (photoBitmap == null)
			return;
		Canvas canvas = new Canvas(photoBitmap);
		drawLips(canvas, new Matrix());
		blusher.drawRelative(canvas);
		eyebrow.drawItems(canvas);
		eyeslib.drawItemsInverse(canvas);
		jewel.drawInPhotoSpace(canvas);
		layer.drawAll(canvas);
	}

	public void startEditor(int mode) {
		editMode = mode;
		showPoints = false;
		if (mode == 1) {
			lipBackup = new int[] {lipColor, lipAlpha, glossIndex, glossAlpha, teethLevel};
			glossBackup = glossBitmap;
		} else if (mode == 2) {
			blusher.backupState();
		} else if (mode == 3) {
			eyebrow.backup();
		} else if (mode >= 4 && mode <= 9) {
			eyeslib.startEditing(mode);
		} else if (mode >= 20 && mode <= 27) {
			beauty.setMode(mode, -1);
		} else if (mode >= 30 && mode <= 35) {
			editDefaults = jewel.selectJewel(mode);
		} else if (mode == 42 || mode == 43) {
			layer.resetState();
			editDefaults = layer.getSliderPoint(mode);
		}
		invalidate();
	}

	/**
	 * ok true keeps the edit, false restores the state from before startEditor.
	 */
	public void endEditor(boolean ok) {
		if (showPoints)
			showKeyPoints(false);
		int mode = editMode;
		if (mode == 1) {
			if (!ok) {
				lipColor = lipBackup[0];
				lipAlpha = lipBackup[1];
				glossIndex = lipBackup[2];
				glossAlpha = lipBackup[3];
				teethLevel = lipBackup[4];
				glossBitmap = glossBackup;
			}
			glossBackup = null;
		} else if (mode == 2) {
			blusher.finishEditing(ok);
		} else if (mode == 3) {
			eyebrow.finish(ok);
		} else if (mode >= 4 && mode <= 9) {
			eyeslib.finishEditing(ok);
		} else if (mode >= 20 && mode <= 27) {
			beauty.finishEdit(ok);
		} else if (mode >= 30 && mode <= 35) {
			jewel.resolveSelection(ok);
		} else if (mode == 42 || mode == 43) {
			layer.finishEdit(ok);
		}
		editMode = -1;
		onTouchStart();
		invalidate();
	}

	/**
	 * x is the slider value (negative hides it), y the selected item. MakeupEditor passes the
	 * sub-tab kind for the makeup modes and the mode otherwise.
	 */
	public Point getEditDefaults(int kind) {
		int mode = editMode;
		if (mode == 1) {
			lipKind = kind;
			if (kind == 1)
				return new Point(lipColor > 0 ? lipAlpha : -1, lipColor);
			if (kind == 2)
				return new Point(glossIndex > 0 ? glossAlpha : -1, glossIndex);
			return new Point(teethLevel, -1);
		} else if (mode == 2) {
			return blusher.getSliderPoint(kind);
		} else if (mode == 3) {
			return eyebrow.getProgress(kind);
		} else if (mode >= 4 && mode <= 9) {
			return eyeslib.getPatternPoint(kind);
		} else if (mode >= 20 && mode <= 27) {
			return beauty.getSliderPoint(kind);
		} else if ((mode >= 30 && mode <= 35) || mode == 42 || mode == 43) {
			return editDefaults;
		}
		return new Point(-1, -1);
	}

	public void applyItem(MakeupEditor.MakeupItem item) {
		int mode = editMode;
		if (mode == 1) {
			applyLipItem(item);
		} else if (mode == 2) {
			blusher.applyItem(item);
		} else if (mode == 3) {
			eyebrow.onSelect(item);
		} else if (mode >= 4 && mode <= 9) {
			eyeslib.onSelection(item);
		} else if (mode >= 20 && mode <= 27) {
			beauty.applyItem(item);
		} else if (mode >= 30 && mode <= 35) {
			jewel.applyOption(item);
			// loadJewelBitmap leaves the item inactive: the chosen jewel shows its frame and
			// takes touches again
			jewel.setActive(true);
		} else if (mode == 42 || mode == 43) {
			layer.applyItem(item);
		}
		invalidate();
	}

	private void applyLipItem(MakeupEditor.MakeupItem item) {
		int value;
		if (lipKind == 1) {
			lipColor = item.index;
			value = lipAlpha;
		} else if (lipKind == 2) {
			glossIndex = item.index;
			glossBitmap = item.index > 0 ? ResMgr.getBitmapPath(item.path, 1) : null;
			value = glossAlpha;
		} else {
			return;
		}
		if (item.index == 0)
			getEditor().setSeekVisible(false);
		else
			getEditor().setSeekProgress(value);
	}

	public void onSeekChanged(int channel, int progress) {
		int mode = editMode;
		if (mode == 1) {
			if (lipKind == 1)
				lipAlpha = progress;
			else if (lipKind == 2)
				glossAlpha = progress;
			else
				teethLevel = progress;
		} else if (mode == 2) {
			blusher.onOpacityChanged(channel, progress);
		} else if (mode == 3) {
			eyebrow.adjustValue(channel, progress);
		} else if (mode >= 4 && mode <= 9) {
			eyeslib.setAlphaPercent(channel, progress);
		} else if (mode == 20 || mode == 25 || mode == 27) {
			beauty.onSeekProgress(channel, progress);
		} else if (mode == 26) {
			beauty.setExtendPercent(channel, progress);
		} else if (mode >= 30 && mode <= 35) {
			jewel.setAlpha(0, progress);
		} else if (mode == 42 || mode == 43) {
			layer.onSliderChanged(channel, progress);
		}
		invalidate();
	}

	/**
	 * Smooth, whiten and reshape work once the slider is let go; the other modes take the value
	 * as onSeekChanged does.
	 */
	public void onSeekStopped(int channel, int progress) {
		int mode = editMode;
		if (mode == 21 || mode == 22) {
			beauty.onSeekProgress(channel, progress);
		} else if (mode == 23) {
			// The native side reshapes the result layer from the current photo each time
			BeautyProc.nativeFaceReshape(faceBox, progress);
			Helpers.nativeGetPhoto(photoBitmap, 2);
			beauty.onSeekProgress(channel, progress);
		} else {
			onSeekChanged(channel, progress);
		}
	}

	/**
	 * 0 help, 1 and 2 the extra buttons (undo), 3 and 4 the switch.
	 */
	public void onToolAction(int action) {
		int mode = editMode;
		if (mode >= 20 && mode <= 27)
			beauty.onButtonClicked(action);
		else if (mode >= 30 && mode <= 35)
			jewel.showTips(action);
		else if (mode == 42 || mode == 43)
			layer.showTips(action);
	}

	/**
	 * Shows the open controller's draggable points or items.
	 */
	public void showKeyPoints(boolean show) {
		showPoints = show;
		int mode = editMode;
		if (mode == 2)
			blusher.setDragEnabled(show);
		else if (mode == 3)
			eyebrow.setShowControls(show);
		else if (mode >= 4 && mode <= 9)
			eyeslib.setGuidesVisible(show);
		invalidate();
	}

	public void onBeautyApplied(int mode) {
		startAnim(20);
	}

	private boolean isControllerActive() {
		int mode = editMode;
		if (mode == 2)
			return blusher.isActive();
		if (mode == 3)
			return eyebrow.hasSelection();
		if (mode >= 4 && mode <= 9)
			return eyeslib.isPointSelected();
		if (mode >= 20 && mode <= 27)
			return beauty.isActive();
		if (mode >= 30 && mode <= 35)
			return jewel.isItemSelected();
		if (mode == 42 || mode == 43)
			return layer.isActive();
		return false;
	}

	private void touchController(MotionEvent event) {
		int mode = editMode;
		if (mode == 2)
			blusher.onTouchEvent(event);
		else if (mode == 3)
			eyebrow.onTouchEvent(event);
		else if (mode >= 4 && mode <= 9)
			eyeslib.handleTouch(event);
		else if (mode >= 20 && mode <= 27)
			beauty.onTouchEvent(event);
		else if (mode >= 30 && mode <= 35)
			jewel.onTouchEvent(event);
		else if (mode == 42 || mode == 43)
			layer.onTouchEvent(event);
	}

	/**
	 * Takes the activity's touch events (window coordinates). One finger goes to the open
	 * controller while it is active, else it pans; two fingers pan and zoom the photo.
	 */
	public void handleTouch(MotionEvent event) {
		if (photoBitmap == null)
			return;
		int[] loc = new int[2];
		getLocationInWindow(loc);
		MotionEvent ev = MotionEvent.obtain(event);
		ev.offsetLocation(-loc[0], -loc[1]);

		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			gesture = 1;
			moved = false;
			lastX = ev.getX();
			lastY = ev.getY();
			touchController(ev);
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			touchController(ev);
			gesture = 2;
			lastDist = AppUtil.spacing(ev.getX(0), ev.getY(0), ev.getX(1), ev.getY(1));
			lastX = (ev.getX(0) + ev.getX(1)) / 2;
			lastY = (ev.getY(0) + ev.getY(1)) / 2;
			break;
		case MotionEvent.ACTION_MOVE:
			if (gesture == 2 && ev.getPointerCount() >= 2) {
				float dist = AppUtil.spacing(ev.getX(0), ev.getY(0), ev.getX(1), ev.getY(1));
				float mx = (ev.getX(0) + ev.getX(1)) / 2;
				float my = (ev.getY(0) + ev.getY(1)) / 2;
				if (lastDist > 10 && dist > 10) {
					// The zoom stays between the fitted size and computeBaseScale
					float scale = getScale();
					float f = AppUtil.clamp(scale * dist / lastDist, 1f,
							Math.max(computeBaseScale(), 2f)) / scale;
					userMatrix.postScale(f, f, mx, my);
				}
				userMatrix.postTranslate(mx - lastX, my - lastY);
				setImageMatrix(getPhotoMatrix());
				onMatrixChanged();
				moved = true;
				lastDist = dist;
				lastX = mx;
				lastY = my;
			} else if (gesture == 1) {
				if (isControllerActive()) {
					touchController(ev);
				} else {
					translatePhoto(ev.getX() - lastX, ev.getY() - lastY);
					onMatrixChanged();
					moved = true;
				}
				lastX = ev.getX();
				lastY = ev.getY();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			touchController(ev);
			if (moved) {
				centerPhoto(true, true);
				onMatrixChanged();
			}
			gesture = 0;
			break;
		case MotionEvent.ACTION_POINTER_UP:
			gesture = 3;
			break;
		}
		ev.recycle();
	}

	/**
	 * Applies look index from assets/looks/NN.txt (NN the look's two-digit index) to the lips,
	 * blusher, brows and eyes, replacing the last look. Lines (slider values 0..100, texture
	 * indexes are positions in the feature's item list, 0 being none; -1 keeps no colour):
	 * lips COLOR ALPHA / gloss TEXTURE ALPHA / teeth LEVEL / blush TEXTURE COLOR ALPHA /
	 * brow TEXTURE COLOR ALPHA / eye MODE(4..9) TEXTURE COLOR ALPHA; # starts a comment.
	 */
	public void applyLook(int index, String label) {
		if (!facesReady) {
			pendingLook = index;
			pendingLabel = label;
			return;
		}
		try {
			clearLook();
			BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets()
					.open(String.format(Locale.US, "looks/%02d.txt", index))));
			String line;
			while ((line = reader.readLine()) != null) {
				String[] v = line.trim().split("\\s+");
				if (v.length < 2 || v[0].startsWith("#"))
					continue;
				int[] n = new int[v.length];
				for (int i = 1; i < v.length; i++)
					n[i] = Integer.parseInt(v[i]);

				if (v[0].equals("lips")) {
					lipColor = n[1];
					lipAlpha = n[2];
				} else if (v[0].equals("gloss")) {
					String path = lookTexture("makeup_gloss_ics", "makeup_gloss/", n, 1);
					if (path != null) {
						glossIndex = n[1];
						glossBitmap = ResMgr.getBitmapPath(path, 1);
						glossAlpha = n[2];
					}
				} else if (v[0].equals("teeth")) {
					teethLevel = n[1];
				} else if (v[0].equals("blush")) {
					String path = lookTexture("makeup_blusher_ics", "makeup_blusher/", n, 1);
					if (path != null)
						blusher.applyBlush(path, n[1], n[2], n[3]);
				} else if (v[0].equals("brow")) {
					String path = lookTexture("makeup_eyebrow_ics", "makeup_eyebrow/", n, 1);
					if (path != null)
						eyebrow.applySettings(path, n[1], n[2], n[3], -1);
				} else if (v[0].equals("eye")) {
					int id = n[1];
					String path = lookTexture(eyeFolders[id - 4], id == 6 ? "makeup_eyedlid/" : null, n, 2);
					if (path != null)
						eyeslib.applyAutoLook(id, path, n[2], n[3], n[4]);
				}
			}
			reader.close();
			if (listener != null)
				listener.onPhotoSelected(label);
		} catch (Exception e) {
			e.printStackTrace();
		}
		invalidate();
	}

	/**
	 * Path of texture n[i] of an item folder (kept within 1..count-1, item 0 being none), in the
	 * target folder when the list is of icons; null when the folder has no texture.
	 */
	private String lookTexture(String folder, String target, int[] n, int i) throws Exception {
		List<String> names = new ArrayList<String>();
		ResMgr.getFolderFiles(folder, names);
		if (names.size() < 2)
			return null;
		n[i] = Math.max(1, Math.min(n[i], names.size() - 1));
		String path = names.get(n[i]);
		if (target != null)
			path = target + path.substring(path.lastIndexOf('/') + 1);
		return path;
	}

	/**
	 * Removes the look: lips, blusher, brows and eyes.
	 */
	public void clearLook() {
		lipColor = 0;
		glossIndex = 0;
		glossBitmap = null;
		teethLevel = 0;
		blusher.resetViews();
		eyebrow.reset();
		eyeslib.resetItems();
		invalidate();
	}

	/**
	 * Starts the star burst: count stars fly out from the face (or the view's centre).
	 */
	public void startAnim(int count) {
		if (animBitmaps == null || viewWidth <= 0)
			return;
		float[] c = {viewWidth / 2f, viewHeight / 2f};
		if (facesReady) {
			c[0] = (faceBox[0] + faceBox[2]) / 2;
			c[1] = (faceBox[1] + faceBox[3]) / 2;
			getPhotoMatrix().mapPoints(c);
		}
		particles = new float[count * 5];
		for (int i = 0; i < count; i++) {
			double angle = Explosion.rndDbl(0, Math.PI * 2);
			double speed = Explosion.rndDbl(0.2, 1.0) * viewWidth / 2;
			particles[i * 5] = c[0];
			particles[i * 5 + 1] = c[1];
			particles[i * 5 + 2] = (float) (Math.cos(angle) * speed);
			particles[i * 5 + 3] = (float) (Math.sin(angle) * speed);
			particles[i * 5 + 4] = Explosion.rndInt(0, animBitmaps.length - 1);
		}
		animStart = SystemClock.uptimeMillis();
		invalidate();
	}

	private void drawAnim(Canvas canvas) {
		if (particles == null)
			return;
		// The burst lasts one second and fades out
		float t = (SystemClock.uptimeMillis() - animStart) / 1000f;
		if (t >= 1) {
			particles = null;
			return;
		}
		animPaint.setAlpha((int) (255 * (1 - t)));
		for (int i = 0; i < particles.length / 5; i++) {
			Bitmap bmp = animBitmaps[(int) particles[i * 5 + 4]];
			float x = particles[i * 5] + particles[i * 5 + 2] * t;
			float y = particles[i * 5 + 1] + particles[i * 5 + 3] * t;
			canvas.drawBitmap(bmp, x - bmp.getWidth() / 2f, y - bmp.getHeight() / 2f, animPaint);
		}
		postInvalidateDelayed(30);
	}

	/**
	 * Frees what the view holds (the photo itself is recycled by MakeupEditor.releaseBitmaps).
	 */
	public void releaseResources() {
		handler.removeCallbacksAndMessages(null);
		particles = null;
		if (animBitmaps != null) {
			for (Bitmap bmp : animBitmaps) {
				if (bmp != null)
					bmp.recycle();
			}
			animBitmaps = null;
		}
		glossBitmap = null;
		glossBackup = null;
		clearLook();
		jewel.reset();
	}
}
