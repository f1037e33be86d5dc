/*
 * Displays a photo through an ImageView matrix built from two parts. baseMatrix fits and centres
 * the bitmap in the view, and userMatrix, applied after it, holds the user's pan and zoom.
 * setPhoto computes the fit, swaps in the bitmap and pushes the combined matrix. If the view has
 * no width yet, setPhoto stores a runnable that the next onLayout runs. Subclasses move the photo
 * through translatePhoto and use centerPhoto to keep it filling or centred in the view.
 */
package com.sytetra.android.BeMakeup;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.widget.ImageView;

/**
 * 可缩放的照片视图
 */
abstract class ZoomImageView extends ImageView {
	/**
	 * 照片变化监听接口
	 */
	public static interface PhotoListener {
		/**
		 * 照片发生变化
		 */
		void onPhotoChanged();

		/**
		 * @param message
		 */
		void onPhotoSelected(String message);

		void onPhotoCleared();
	}
	/**
	 * 照片监听器
	 */
	public PhotoListener listener = null;
	/*
	 * 照片位图
	 */
	protected Bitmap photoBitmap = null;
	/**
	 * 基准矩阵，用于修改显示图像的缩放
	 */
	protected Matrix baseMatrix = new Matrix();
	/**
	 * 用户矩阵，用于修改显示图像的位置（或平移）
	 */
	protected Matrix userMatrix = new Matrix();
	/**
	 * 矩阵数值
	 */
	private final float[] matrixValues = new float[9];
	/**
	 * 视图宽度
	 */
	public int viewWidth = -1;
	/**
	 * 视图高度
	 */
	public int viewHeight = -1;
	/**
	 * 事件执行方法
	 */
	protected Handler handler = new Handler();
	/**
	 *  待更新的布局 
	 */
	private Runnable pendingLayout = null;

	public ZoomImageView(Context context) {
		super(context);

		setupScaleType();
	}

	/**
	 * 修改图像缩放属性
	 */
	private void setupScaleType() {
		setScaleType(ImageView.ScaleType.MATRIX);
	}
	/**
	 * 获取矩阵中index位置处的数值
	 * 
	 * @param matrix
	 * @param whichValue
	 * @return
	 */
	protected float getMatrixValue(Matrix matrix, int whichValue) {
		// Fills a shared buffer and reads one entry from it, so the value is read at once.
		// whichValue is a Matrix index such as MSCALE_X.
		matrix.getValues(matrixValues);
		return matrixValues[whichValue];
	}

	/**
	 * Gets the current bitmap
	 * 
	 * @return
	 */
	public Bitmap getBitmap() {
		return photoBitmap;
	}
	/**
	 * 获取矩阵的X值
	 * @param matrix
	 * @return
	 */
	protected float getMatrixScaleX(Matrix matrix) {
		return getMatrixValue(matrix, Matrix.MSCALE_X);
	}
	/**
	 * 获取比例缩放系数
	 * @return
	 */
	public float getScale() {
		// Reads only userMatrix, so a result of 1 means no user zoom, however baseMatrix fitted
		// the photo.
		return getMatrixScaleX(userMatrix);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		viewWidth = right - left;
		viewHeight = bottom - top;

		// The runnable is cleared before it runs, because setPhoto installs a new one if the width
		// is still zero.
		if (pendingLayout != null) {
			Runnable temp = pendingLayout;
			pendingLayout = null;
			temp.run();
		}
	}

	@Override
	public void setImageBitmap(Bitmap bitmap) {
		setPhotoBitmap(bitmap);
		
	}

	private void setPhotoBitmap(Bitmap bitmap) {
		super.setImageBitmap(bitmap);
		Drawable d = getDrawable();
		if (d != null) {
			d.setDither(true);
		}

		// A previous bitmap replaced by a different one, or by null, is recycled and must not be
		// drawn afterwards. Passing the same bitmap again keeps it.
		Bitmap oldBitmap = photoBitmap;
		photoBitmap = bitmap;

		if (oldBitmap != null && oldBitmap != bitmap) {
			oldBitmap.recycle();
		}
	}
	/**
	 * 刷新界面
	 */
	public void refresh() {
		if (listener != null)
			listener.onPhotoChanged();
		invalidate();
	}
	/**
	 * 设置图片
	 * @param bitmap
	 * @param resetUserMatrix
	 */
	public void setPhoto(final Bitmap bitmap, final boolean resetUserMatrix) {
		// Before the first layout getWidth() is 0, and computeFitMatrix would produce a zero
		// scale, so the call waits for onLayout.
		if (getWidth() > 0) {
			if (bitmap != null) {
				// 设置基准矩阵
				computeFitMatrix(bitmap, baseMatrix);
				setPhotoBitmap(bitmap);
			} else {
				baseMatrix.reset();
				setImageBitmap(null);
			}
			
			// Keeping userMatrix preserves the user's pan and zoom when the photo is replaced.
			if(resetUserMatrix) // 重设用户矩阵
				userMatrix.reset();
			// 应用图像矩阵
			setImageMatrix(getPhotoMatrix());
			// computeBaseScale reads the bitmap's size, so it runs only when a bitmap is set.
			if (photoBitmap != null)
				baseScale = computeBaseScale();
			// 刷新视图
			refresh();
		} else {
			// 布局完成后再设置照片
			pendingLayout = new Runnable() {
				@Override
				public void run() {
					setPhoto(bitmap, resetUserMatrix);
				}
			};
		}
	}

	protected void centerPhoto(boolean horizontal, boolean vertical) {
		if (photoBitmap == null)
			return;
		
		Matrix photoMatrix = getPhotoMatrix();
		RectF rect = new RectF(0, 0, photoBitmap.getWidth(), photoBitmap.getHeight());
		photoMatrix.mapRect(rect);
		float height = rect.height();
		float width = rect.width();
		float deltaX = 0, deltaY = 0;
		if (vertical) {
			int vh = getHeight(); // 视图高度
			// A photo shorter than the view is centred, and a taller one is moved so no gap shows
			// at the top or bottom. For example, with view height 1000, mapped top 100 and height
			// 600, deltaY = (1000 - 600) / 2 - 100 = 100.
			if (height < vh) {
				deltaY = (vh - height) / 2 - rect.top;
			} else if (rect.top > 0) {
				deltaY = -rect.top;
			} else if (rect.bottom < vh) {
				deltaY = vh - rect.bottom;
			}
		}
		if (horizontal) {
			int vw = getWidth(); // 视图宽度
			if (width < vw) {
				deltaX = (vw - width) / 2 - rect.left;
			} else if (rect.left > 0) {
				deltaX = -rect.left;
			} else if (rect.right < vw) {
				deltaX = vw - rect.right;
			}
		}

		
		translatePhoto(deltaX, deltaY);// 保证图像在视图中
		setImageMatrix(getPhotoMatrix());
	}

	protected void computeFitMatrix(Bitmap bitmap, Matrix matrix) {
		float vw = getWidth(); // 视图宽度
		float vh = getHeight(); // 视图高度
		float iw = bitmap.getWidth(); // 图像宽度
		float ih = bitmap.getHeight(); // 图像高度
		matrix.reset();
		// 计算合适的照片缩放系数
		float scale_x = vw / iw;
		float scale_y = vh / ih;
		// The scale fits both dimensions but never enlarges the photo more than 2x. For example, a
		// 540x720 image in a 1080x1920 view gives scale_x 2, scale_y 2.67, scale 2 and offset (0,
		// 240).
		float scale = Math.min(Math.min(scale_x, 2.0f), Math.min(scale_y, 2.0f));
		matrix.postScale(scale, scale);
		matrix.postTranslate((vw - iw * scale) / 2, (vh - ih * scale) / 2);
	}

	/**
	 * 应用ImageView绘制矩阵
	 * 
	 * @return
	 */
	protected Matrix getPhotoMatrix() {
		Matrix m = new Matrix();
		m.set(baseMatrix);
		// The base matrix is applied first and the user matrix after it, so user translations are
		// in view pixels.
		m.postConcat(userMatrix);
		return m;
	}

	protected void translatePhoto(float deltaX, float deltaY) {
		userMatrix.postTranslate(deltaX, deltaY);
		setImageMatrix(getPhotoMatrix());
	}


	private float baseScale;	

	/**
	 * 计算照片缩放系数
	 * @return
	 */
	protected float computeBaseScale() {
		// Takes the larger of the two bitmap-to-view ratios and multiplies it by 4. A 2160x2880
		// photo in a 1080x1920 view gives max(2, 1.5) * 4 = 8.
		return Math.max((float) photoBitmap.getWidth() / viewWidth,
				(float) photoBitmap.getHeight() / viewHeight) * 4;
	}
}
