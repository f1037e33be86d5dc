/*
 * Draws full-photo lip and blush overlay bitmaps over the photo and lets the user swap them. The
 * mode set by getSliderPoint (42 for lips, 43 for blush) decides which overlay applyItem and
 * onSliderChanged change. The same call saves that overlay's id, path and, for blush, alpha, so
 * that finishEdit(false) can reload the previous state. drawLayers stretches each overlay over the
 * photo's on-screen rectangle, and drawAll over the photo bitmap's pixel size. In both, blush is
 * drawn first with a screen blend and lips are drawn on top.
 */
package com.sytetra.android.BeMakeup;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.widget.Toast;

import com.makeupeditor.makeup.R;
import com.sytetra.android.BeMakeup.libapi.AppUtil;
import com.sytetra.android.BeMakeup.libapi.ResMgr;

public class MakeupLayer {
	private MEditorView	editor	= null;

	// 模式
	private int	m;
	// 图像矩形
	private Rect srcRect;	

	// 嘴唇
	private Bitmap	lipBitmap=null;
	// 嘴唇项目
	private int		lipId=-1;
	// 嘴唇路径
	private String lipPath=null;	

	// 腮红
	private Bitmap blusherBitmap=null;	
	// 腮红项目
	private int		blusherId=-1;
	// 腮红透明度
	private int		blusherAlpha=128;
	// 腮红路径
	private String	blusherPath=null;	

	// 暂时记录
	private int		tempId=0;		
	/**
	 * Values saved by getSliderPoint for the active mode and restored by finishEdit(false). The
	 * alpha matters only for blush.
	 */
	private int tempAlpha=0;
	private String	tempPath=null;
	
	private  Paint p;
	private  Paint screen_p;

	private boolean check_btn_down = false;
	
	private boolean ccc = true;
	
	private Matrix matrix = null;
		
	private PointF tap_start = new PointF();

	// 0: 就绪, 1: 拖动, 2: 缩放
	private int     touch_state = 0;	

	public MakeupLayer (MEditorView ed) {
		this.editor = ed;
		m = -1;
		srcRect = new Rect();	
		initPaints();
	}
	
	public void initPaints() {
		touch_state = 0;
		
		p = new Paint();
		p.setAntiAlias(true);
		p.setDither(true);
        p.setFilterBitmap(true);
        
        screen_p = new Paint();
        screen_p.setAntiAlias(true);
		screen_p.setDither(true);
		screen_p.setFilterBitmap(true);
		
		// SCREEN blending only lightens what lies beneath, so the blush tints the skin without
		// darkening it. The paint's alpha is set to blusherAlpha before each blush draw.
		screen_p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SCREEN));
	}
	
	public void drawLayers(Canvas canvas) {
		try{
			if (blusherBitmap != null) {
				// The whole overlay is stretched onto the photo's on-screen rectangle, so the
				// overlay's corners land on the photo's corners.
				RectF rect = editor.getPhotoRect();
				srcRect.set(0, 0, blusherBitmap.getWidth(),
						blusherBitmap.getHeight());
				screen_p.setAlpha(blusherAlpha);
				canvas.drawBitmap(blusherBitmap,srcRect,rect,screen_p);
				
			}
			if(lipBitmap!=null)
			{
				RectF rect = editor.getPhotoRect();
				srcRect.set(0, 0, lipBitmap.getWidth(),
						lipBitmap.getHeight());
				canvas.drawBitmap(lipBitmap,srcRect,rect,p);
				
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * 获取滑块位置
	 */
	public Point getSliderPoint(int mode) {
		Point p = new Point(0, 0);

		m = mode;
		// Only 42 and 43 save state. Any other mode returns (0, 0) and leaves the temp fields
		// unchanged.
		if (m == 42) { // 嘴唇
			tempId = lipId;
			tempPath = lipPath;
			p.y = lipId;
		} else if (m == 43) { // 腮红
			tempId = blusherId;		
			tempPath=blusherPath;
			tempAlpha=blusherAlpha;
			// Converts alpha to a slider percentage and truncates it: the default 128 gives 50.
			p.x = (int) ((blusherAlpha / 255.0) * 100);
			p.y = blusherId;
		} 

		return p;
	}
	

	public void resetState() {
		try {
			ccc = false;
			check_btn_down = false;
			touch_state = 0;    	
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void finishEdit(boolean confirmed) {
		
		try {
			if (!confirmed) { // 恢复记录的状态
				// Cancelling reloads the saved overlay from its path, because applyItem recycles
				// any bitmap it replaces. A null saved path leaves no overlay.
				if (m == 42) {
					lipId = tempId;
					lipPath=tempPath;
					if(lipBitmap!=null)
					{
						lipBitmap.recycle();
					}
					lipBitmap=null;
					if(lipPath!=null)
					{
						lipBitmap = ResMgr.getBitmapPath(lipPath, 1);
					}
					
				} else if (m == 43) {	
					blusherId = tempId;
					blusherPath=tempPath;
					blusherAlpha=tempAlpha;
					if(blusherBitmap!=null)
					{
						blusherBitmap.recycle();
					}
					blusherBitmap=null;
					if(blusherPath!=null)
					{
						blusherBitmap = ResMgr.getBitmapPath(blusherPath, 1);
					}
				}
			}
			// 重置
			ccc = true;
			check_btn_down = false;
			// With no mode set, applyItem and onSliderChanged change nothing until getSliderPoint
			// is called again.
			m = -1;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void showTips(int m) {
		
		// Only m == 0 shows a tip; other values do nothing.
		if (m == 0) { // 提示
			String msg = AppUtil.getStringRS(R.string.deco_tips_general);
			
			Toast mToast =  Toast.makeText(editor.context, msg,Toast.LENGTH_LONG);
			mToast.show();
		}
	}
	

	public void applyItem(MakeupEditor.MakeupItem item) {
		try {
			if (m == 42) {
				if(lipBitmap!=null)
				{
					lipBitmap.recycle();
				}
				// The field is set to null right after recycling. If loading then throws, both
				// draw methods skip the overlay instead of drawing a recycled bitmap.
				lipBitmap=null;
				// Index 0 means no overlay, so the path is cleared and no bitmap is loaded.
				if (item.index == 0) {
					lipId = item.index;
					lipPath=null;
				} else {
					lipBitmap = ResMgr.getBitmapPath(item.path, 1);			
					lipId = item.index;
					lipPath=item.path;
				}
			} else if (m == 43) {		
				if(blusherBitmap!=null)
				{
					blusherBitmap.recycle();
				}
				blusherBitmap=null;
				if (item.index == 0) {
					blusherId = item.index;
					blusherPath=null;
				} else {
					blusherBitmap = ResMgr.getBitmapPath(item.path, 1);
					blusherId = item.index;
					blusherPath=item.path;
					
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		editor.invalidate();
	}

	public void onSliderChanged(int size, int progress) {
		if (m == 43) {
			// Converts progress 0–100 to alpha 0–255 and truncates the result: 60 gives 153. Lips
			// have no alpha slider.
			this.blusherAlpha = (int) (progress / 100.0f * 255);
		} 
		editor.invalidate();
	}	

	public void drawAll(Canvas canvas) {
		try {
			int vw = editor.photoBitmap.getWidth();
			int vh = editor.photoBitmap.getHeight();
			// The target rectangle is the photo bitmap's pixel size, not its on-screen rectangle
			// as in drawLayers.
			RectF rect = new RectF(0,0,vw,vh);
			
			// 画腮红
			if (blusherBitmap != null) {				
				screen_p.setAlpha(blusherAlpha);
				srcRect.set(0, 0, blusherBitmap.getWidth(), blusherBitmap.getHeight());
				canvas.drawBitmap(blusherBitmap, srcRect, rect, screen_p);
			}

			// 画嘴唇
			if (lipBitmap != null) {
				srcRect.set(0, 0, lipBitmap.getWidth(),lipBitmap.getHeight());
				canvas.drawBitmap(lipBitmap, srcRect, rect, p);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	  
    public void onTouchStart(float x, float y) {
    	try {
    		if ( check_btn_down == false ) {
    			
    		}
    		else {
    			
    		}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
        
    public void onTouchMove(float x, float y) {

    }
    
    public void onTouchUp() {
    	
    }
    
    public boolean isActive() {
    	return false;
    }
    
    public void onTouchEvent(MotionEvent evt) {    	
		try {
			// Uses the same touch states as BlusherController: a second finger sets state 2, which
			// blocks moves until the final ACTION_UP.
			switch (evt.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				tap_start.set(evt.getX(), evt.getY());
				onTouchStart(evt.getX(), evt.getY());
				touch_state = 1;
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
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
