/*
 * Places a pair of blush textures on a photo shown in an MEditorView. The right ItemView takes the
 * texture as loaded, and the left takes the bitmap that BitmapHelper.getFlipBitmap returns for it.
 * updateFromPoints positions both views from face points mapped into view space. applyItem and
 * applyBlush choose the texture and colour, and the touch methods let the user drag the views once
 * dragging is enabled. backupState snapshots the views and the parameters so that
 * finishEditing(false) can roll them back. onMatrixChanged keeps the live views and the backups in
 * step with the photo's pan and zoom.
 */
package com.sytetra.android.BeMakeup;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.widget.Toast;

import com.sytetra.android.BeMakeup.libapi.BitmapHelper;
import com.sytetra.android.BeMakeup.libapi.ResMgr;

/**
 * 腮红控制器
 */
public class BlusherController {
	private MEditorView editor = null; // 所在编辑器视图

	/**
	 * Picker mode read by applyItem: 1 chooses a blush item and 2 chooses a colour. With -1, set
	 * by beginGesture and finishEditing, applyItem only redraws.
	 */
	private int mode = -1;

	private ItemView     bl_lv = new ItemView();          
	private ItemView     br_lv = new ItemView();

	  
	/**
	 * Alpha in the range 0–255. The sliders work in 0–100, so the default of 125 is reported as 49
	 * by getSliderPoint.
	 */
	private int opacity = 125;
	/**
	 * Index of the chosen blush item, or -1 before any choice. Index 0 given to applyItem clears
	 * both views.
	 */
	private int item = -1;
	/**
	 * Index into Helpers.blushColors, or -1 while no colour has been applied.
	 */
	private int color = -1;
		

	/**
	 * Snapshots taken by backupState and copied back by finishEditing(false). onMatrixChanged
	 * moves them with the photo, so a restore still lines up with the current view.
	 */
	private ItemView     bl_temp_lv = new ItemView();          // 备份
	private ItemView     br_temp_lv = new ItemView();

	// [0] item [1] color [2] opacity
	private int[] temp_param = new int[3];
   
	// 允许拖动
	private boolean drag_enable = false;
	private boolean start_ready = true;

	private Path p = new Path();

	// 触摸状态 (0: 就绪, 1: 拖动, 2: 缩放)
	private Matrix lastMatrix = null;		
	private PointF tap_start = new PointF();
	/**
	 * Touch phase set by onTouchEvent: 0 is idle, 1 is one finger down and 2 follows a second
	 * finger. Only phase 1 lets moves reach the views.
	 */
	private int touch_state = 0;

	public BlusherController(MEditorView ed) {
		this.editor = ed;		
		initViews();
	}

	/**
	 * Both views get identical control, transform and alpha settings, so the left and right blush
	 * behave as one pair.
	 */
	public void initViews() {
		touch_state = 0;

		bl_lv.setControlFlags(false, true, false);	
		bl_lv.setTransformFlags(true, false, true);
		bl_lv.setAlpha(opacity);	      

		br_lv.setControlFlags(false, true, false);
		br_lv.setTransformFlags(true, false, true);
		br_lv.setAlpha(opacity);
	}

	/**
	 * 重设腮红状态变量
	 */
	public void resetViews() {
		item = -1;
		color = -1;
		opacity = 125;
     	
        // With both views empty, drawViews and drawRelative draw nothing, because they test the
        // left view.
        bl_lv.clear();        
        br_lv.clear();
	}

	public void drawViews(Canvas canvas) {
		try {
			// Only the left view is tested, because every shown path fills, clears or copies the
			// two views together.
			if (!bl_lv.isEmpty()) {					
				bl_lv.draw(canvas); // 左腮红
				br_lv.draw(canvas); // 右腮红
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 设置腮红纹理图像
	 * 
	 * @param path
	 * @param opacity
	 */
	public void setTexture(String path, int opacity) {
		try {
			// 腮红纹理
			Bitmap bmp = ResMgr.getBitmapPath(path, 1);

			br_lv.setBitmap(bmp, false);
			Bitmap flipped = BitmapHelper.getFlipBitmap(bmp, 1);
			bl_lv.setBitmap(flipped, false);

			// A negative value keeps the current alpha; applyItem passes -1 for this. applyBlush
			// passes a value already converted to 0–255.
			if (opacity >= 0) {
				this.opacity = opacity;
				bl_lv.setAlpha(this.opacity);
				br_lv.setAlpha(this.opacity);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取滑块位置
	 * 
	 * @param m
	 * @return
	 */
	public Point getSliderPoint(int m) {
		Point p = new Point();
		
		// Opening a slider panel turns off the drag handles on both views.
		bl_lv.setActive(false);
		br_lv.setActive(false);
		
		mode = m;
		// Converts alpha (0–255) to a slider percentage and truncates the result: 125 gives 49.
		p.x = (int) ((opacity / 255.0) * 100);

		if (mode == 1) {
			p.y = item;
		} else {
			p.y = color;
		}
		
		return p;
	}

	public void beginGesture() {
		try {
			// 重置一些显示
			drag_enable = false;
			mode = -1;
			// This copy of the photo matrix is the reference that onMatrixChanged measures the
			// next change from.
			lastMatrix = new Matrix(editor.getPhotoMatrix());
			touch_state = 0;

			bl_lv.clear();
			br_lv.clear();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void backupState() {
		try {
			// Must run before finishEditing, whose cancel path copies back the views and
			// parameters saved here. It also enters item-pick mode.
			start_ready = false;
			drag_enable = false;
			mode = 1;
			touch_state = 0;

			bl_temp_lv.copyFrom(bl_lv);
			br_temp_lv.copyFrom(br_lv);

			temp_param[0] = item; temp_param[1] = color; temp_param[2] = opacity;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void finishEditing(boolean confirmed) {
		try {
			if (confirmed) { // 保留修改，丢弃备份
				// Confirming drops the snapshots. Cancelling undoes each item, colour and opacity
				// change made since backupState.
				bl_temp_lv.clear();
				br_temp_lv.clear();
			} else { // 恢复备份
				bl_lv.copyFrom(bl_temp_lv);
				br_lv.copyFrom(br_temp_lv);			

				item = temp_param[0]; color = temp_param[1]; opacity = temp_param[2];
			}

			// 重置
			start_ready = true;
			drag_enable = false;
			mode = -1;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void applyBlush(String tex, int i, int c, int a) {
		// Converts the slider percentage to alpha and truncates the result: a = 50 gives 127.
		int alpha = (int) ((a / 100.0) * 255);
		
		try {
			item = i;
			setTexture(tex, alpha);			
			
			color = c;
			// If c lies outside Helpers.blushColors, this throws and the exception is caught
			// below, after the texture and opacity have already been applied.
			int cc = Color.parseColor(Helpers.blushColors[color]);
			bl_lv.setColor(cc, true);		
			br_lv.setColor(cc, true);		
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void applyItem(MakeupEditor.MakeupItem item_obj) {
		if (mode == 1) {
			this.item = item_obj.index;
			
			// Item 0 removes the blush and forgets the colour, so the next item starts again from
			// colour 0.
			if ( this.item == 0) { // 清除腮红元素
				color = -1;
				bl_lv.clear();
				br_lv.clear();
			} else {
				setTexture(item_obj.path, -1);

				// 没有应用颜色则使用第1种颜色
				if (color == -1) {
					color = 0;
					int cid = Color.parseColor(Helpers.blushColors[color]);
					bl_lv.setColor(cid, true);
					br_lv.setColor(cid, true);
				}
			}
		} else if (mode == 2) {
			// A colour change needs a texture. Without one, only a toast appears and color keeps
			// its value.
			if (!bl_lv.isEmpty()) { // 已选择腮红时更改颜色
				color = item_obj.index;
								
				int cc = Color.parseColor(Helpers.blushColors[color]);
				bl_lv.setColor(cc, true);
				br_lv.setColor(cc, true);
			} else {
				Toast.makeText(editor.getEditor(),
						"Please choose a Blusher!", Toast.LENGTH_LONG)
						.show();
			}
		}
		
		editor.invalidate();
	}

	public void setDragEnabled(boolean enabled) {
		this.drag_enable = enabled;
		// drag_enable is stored even when no blush exists, but handles are toggled only on
		// non-empty views.
		if (!bl_lv.isEmpty() ) { 				
			bl_lv.setActive(enabled); // 是否启用拖动
			br_lv.setActive(enabled);
		}
		
		editor.invalidate();
	}

	// 拖动调整透明度滑块
	public void onOpacityChanged(int size, int progress) {
		if (!bl_lv.isEmpty() ) { 
			// Converts slider 0–100 to alpha 0–255 and truncates the result: 40 gives 102. This is
			// skipped while no blush is shown.
			opacity = (int) (progress / 100.0 * 255);
			// 设置透明度
			bl_lv.setAlpha(opacity);
			// 设置透明度
			br_lv.setAlpha(opacity);
		
		}
		
		editor.invalidate();
	}

	// 更新变形参数
	public void onMatrixChanged(Matrix newMat) {
		try {
			// Each view applies the change from lastMatrix to newMat, and then newMat becomes the
			// reference. Consecutive calls therefore compose, and no step is applied twice.
			bl_lv.applyMatrixChange(lastMatrix, newMat);
			br_lv.applyMatrixChange(lastMatrix, newMat);
			bl_temp_lv.applyMatrixChange(lastMatrix, newMat);        	
			br_temp_lv.applyMatrixChange(lastMatrix, newMat);
		
			lastMatrix = new Matrix(newMat);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void drawRelative(Canvas canvas) {
		try {
			Matrix nm = new Matrix();
			// The inverse of the photo matrix is passed to ItemView.draw, undoing the view-space
			// mapping that updateFromPoints applied to the face points.
			editor.getPhotoMatrix().invert(nm);
			
			if (!bl_lv.isEmpty()) {					
				bl_lv.draw(canvas, nm);
				br_lv.draw(canvas, nm);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void updateFromPoints(float[] facePoints) {
		try {
			// Four coordinates from fixed slots of facePoints are mapped into view space by the
			// photo matrix and become the left rectangle. facePoints needs at least 96 values.
			float[] eyes = { facePoints[4] , facePoints[81],
					facePoints[64], facePoints[9] };
			editor.getPhotoMatrix().mapPoints(eyes);
			bl_lv.setRect(eyes[0], eyes[1], eyes[2], eyes[3]);

			float[] eyes2 = { facePoints[68] , facePoints[95],
					facePoints[28], facePoints[25] };
			editor.getPhotoMatrix().mapPoints(eyes2);
			br_lv.setRect(eyes2[0], eyes2[1], eyes2[2], eyes2[3]);

			beginGesture();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	

	// 处理触控事件
	public void onTouchDown(float x, float y) {
		try {
			if (drag_enable) {
				bl_lv.touchDown(x, y);
				// The left view gets the touch first. The right view sees it only if the left
				// view's body and its handle were both missed.
				if (!bl_lv.isTouched() && !bl_lv.isHandleTouched()) {
					br_lv.touchDown(x, y);
				} 
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onTouchMove(float x, float y) {
		try {
			// 触控点移动
			if (touch_state == 1) {
				bl_lv.touchMove(x, y);
				br_lv.touchMove(x, y);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
        
    public void onTouchUp() {
    	try {
			bl_lv.touchUp();
			br_lv.touchUp();
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    public boolean isActive() {
    	return bl_lv.isTouched() || br_lv.isTouched();
    }
    
    public void onTouchEvent(MotionEvent evt) {    	
		try {
			// ACTION_MASK removes the pointer index, so multi-touch actions match these cases.
			switch (evt.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				tap_start.set(evt.getX(), evt.getY());
				onTouchDown(evt.getX(), evt.getY());
				touch_state = 1;
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				// After a second finger, moves are ignored. POINTER_UP does not restore state 1,
				// so dragging resumes only after a new ACTION_DOWN.
				touch_state = 2;
				break;
			case MotionEvent.ACTION_MOVE:
				if (touch_state == 1)
					onTouchMove(evt.getX(), evt.getY());							
				break;
			case MotionEvent.ACTION_POINTER_UP:
				break;
			case MotionEvent.ACTION_UP:
				onTouchUp();
				touch_state = 0;	
				break;
			}
			editor.invalidate();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	
}
