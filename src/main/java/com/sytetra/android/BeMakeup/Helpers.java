/*
 * Holds the makeup color palettes as #RRGGBB strings, along with static helpers for the photo
 * editor. The helpers are two reusable scratch bitmaps, a round magnifier drawn at a touch point,
 * a YCbCr skin-tone test, and row-by-row pixel copying between a Bitmap and NativeFunc layers. The
 * scratch bitmaps are static and shared, so a bitmap returned by one getter call may be recycled
 * by the next call with other dimensions. nativeInitPhoto calls NativeFunc.init with the photo's
 * size and fills layer 0, and nativeSetPhoto and nativeGetPhoto copy a given layer in and out one
 * row at a time.
 */
package com.sytetra.android.BeMakeup;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import com.sytetra.android.BeMakeup.libapi.AppUtil;

public class Helpers
{
	/**
	 * Magnifier scratch bitmap, kept across calls; it is only ever replaced by a larger one, never
	 * a smaller one.
	 */
	private static Bitmap viewerBitmap = null;
	/**
	 * Alpha-only scratch mask, reallocated whenever the requested size differs from its current
	 * size.
	 */
	private static Bitmap maskBitmap = null;

	//Lip colors
	public static final String[] lipColors = {
	    "#000000", "#FC1919", "#E6002B", "#E11B58",
	    "#FF7E3D", "#FF4C4D", "#FF3C20", "#A11817", "#c30006",
	    "#BF2266", "#701131", "#81354F", "#7E4855",
	    "#843A15", "#E54834", "#e56234", "#F54750", "#F0426E",
	    "#EA488B", "#F042AC", "#D86B7E",
	    "#EE6869", "#E59034", "#D48563", "#DF7862",
	    "#EF9985", "#EFC8A3", "#ED8FB4", "#CC42F0", "#5E64DE",
	    "#5EAEDE", "#5EDE82", "#305a38", "#21283e"
	     };
	
	//Blush/Cheek colors
	public static final String[] blushColors = { 
	    "#E3313F", "#ED6631", "#FE3B5D", "#F04F71", 
	    "#CB7365", "#F78469", "#FF7980",
	    "#FE899C", "#EE7DAB", "#FFA3BC", "#FFBFBD"
	     };
	
	//Eye-shadow colors
	public static final String[] eyeshadowColors = {
		"#000000", "#170F0C", "#353535", "#515151",
        "#4F3421", "#262626", "#3A1F24", "#4D312E",  "#031D80",
        "#4E62DD", "#283C57", "#4B1757", "#7B0D17",
        "#d3ba00", "#f14d4c", "#c62a00"
        };
	
	//Hair colors
	public static final String[] hairColors = { 
	    "#000000", "#170F0C", "#353535", "#515151", "#838383",
	    "#4F3421", "#8A4E34", "#B45C2A", "#441F1F", "#551819", "#6D0002",
	    "#AB6900", "#944201", "#EC8B0E", "#464505", "#2C0C3E", "#522654",
	    "#AD8854", "#BF874C", "#8D6A48", "#DC6AC3"
	};
		
	//Eyeliner colors
	public static final String[] eyelinerColors = {
        "#111312", "#382929","#493A37", "#616161", "#745225",
        "#9B755F", "#9A7F79", "#592970", "#8B17D9", "#AC91AB",
        "#3D56DB", "#376247", "#257470",
        "#FFFF00", "#7B0D17", "#d3ba00", "#f14d4c", "#c62a00"
        };		
	
	//Contour colors
	public static final String[] contourColors = {
	    "#000000", "#51282f", "#830e2e",
		"#b82c95", "#c64935", "#782d1a", "#7bb8a5", "#a6a99e", "#8a7385",
        "#6a679d", "#E0B49D", "#AE846F", "#71544e", "#9C816A",
        "#dfa3a1", "#7768a1", "#5b2b65", "#d7b0a6", "#59afb2", "#699ed0",
        "#0c6982", "#4b5c64", "#9d5150", "#c16aaf"
         };		
	
	//Nail colors
	public static final String[] nailColors = {
	    "#1A1A1A", "#00C6FF", "#79A816", "#BDA315", "#7D3918", 
	    "#9690af", "#765d48", "#e90b42", "#8b2b9a", "#1ca56f", "#003d93", "#00a1be"
	     };
	
	//Skin colors
	public static final String[] skinToneColors = {
		"#FEF3E2","#FEEBDA","#faeeb8","#fcdff6", "#f5cdcc", "#F0D3BF", "#F5C5AF", "#FFD1A8", "#eac599", 
		"#E0BBA6", "#EAAD91", "#CC9480", "#D89D75", "#E7B17E", "#FFA87D", "#E5AB73", "#CF936F", 
		"#A5766D", "#B37632", "#CD825A", "#A25D44", "#6D301B"
		};

	//Bronzer colors
	public static final String[] bronzerColors = {
	   "#fff3f6", "#fbcfcc", "#ecc19e", "#dec4b6", "#d0a59b",
	    "#e1a771", "#ee8981", "#db9c82", "#985d33", "#bb764f",
	    "#83574a", "#643116", "#5f3c28", "#3c1906"
		};
	
	public static Bitmap getBitmapMask(int width, int height)
	{
		// Any size change recycles the old mask, so callers must not keep a reference to it across
		// calls with different sizes.
		if (maskBitmap == null)
		{
			maskBitmap = Bitmap.createBitmap(width, height, Config.ALPHA_8);
		}
		else
		{
			if (maskBitmap.getWidth() != width || maskBitmap.getHeight() != height)
			{
				maskBitmap.recycle();
				maskBitmap = Bitmap.createBitmap(width, height, Config.ALPHA_8);
			}
		}
		return Helpers.maskBitmap;
	}
	
	public static Bitmap getBitmapViewer(int width, int height)
	{
		// Reallocated only when it is too small in either dimension, so the result can be larger
		// than requested: asking for 300x300 after 400x400 returns the 400x400 bitmap.
		if (viewerBitmap == null)
		{
			viewerBitmap = Bitmap.createBitmap(width, height, Config.ARGB_8888);
		}
		else if (viewerBitmap.getWidth() < width || viewerBitmap.getHeight() < height)
		{
			viewerBitmap.recycle();
			viewerBitmap = Bitmap.createBitmap(width, height, Config.ARGB_8888);
		}
		return viewerBitmap;
	}
	
	public static void drawViewer(MEditorView pView, Canvas canvas, float x, float y)
	{
		try
		{
			Matrix matrix = new Matrix();
			// The photo matrix maps bitmap coordinates to view coordinates, so its inverse turns
			// the touch point into a bitmap pixel.
			pView.getPhotoMatrix().invert(matrix);

			// Convert to bitmap coord 
			float dst[] = new float[] { x, y };
			matrix.mapPoints(dst);

			// create overlay rect			
			int viewerWidth = AppUtil.dp2Px(100);
			Bitmap viewerBmp = getBitmapViewer(viewerWidth, viewerWidth);
			Canvas viewerCanvas = new Canvas(viewerBmp);
			// Cleared on every call because the same bitmap is reused.
			viewerBmp.eraseColor(Color.TRANSPARENT);

			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setDither(true);
			paint.setFilterBitmap(true);
			paint.setStyle(Style.FILL);
			RectF dstRect = new RectF(0, 0, viewerBmp.getWidth(), viewerBmp.getHeight());
			// The opaque oval, drawn with the paint's default black, acts as a stencil: under
			// SRC_IN the photo is kept only where it overlaps the oval.
			viewerCanvas.drawOval(dstRect, paint);
			
			// create overlay viewer
			int viewerRadius = (int) matrix.mapRadius(viewerWidth / 2);
			// mapRadius converts the on-screen radius into bitmap pixels; with viewerWidth 300 and
			// the photo shown at half size, the inverse scale is 2, so a 600 by 600 region of the
			// photo fills the 300 by 300 circle.
			Rect srcRect = new Rect((int) dst[0] - viewerRadius, (int) dst[1] - viewerRadius,
					(int) dst[0] + viewerRadius, (int) dst[1] + viewerRadius);
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			viewerCanvas.drawBitmap(pView.photoBitmap, srcRect, dstRect, paint);
			paint.setXfermode(null);
			
			// draw border
			paint.setColor(Color.WHITE);
			paint.setStyle(Style.STROKE);
			paint.setStrokeWidth(4);
			// Insetting by half of the 4 px stroke keeps the whole border inside the bitmap
			// instead of clipping it at the edge.
			dstRect.inset(2, 2);
			viewerCanvas.drawOval(dstRect, paint);
			
			// A 2 px dot at the centre marks the touch point.
			viewerCanvas.drawCircle(viewerWidth / 2.0f, viewerWidth / 2.0f, 2, paint);

			// Drawn a full width up and to the left of the touch point, so the finger does not
			// cover it.
			canvas.drawBitmap(viewerBmp, x - viewerWidth, y - viewerWidth, null);

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	//Check skin color
	public static boolean isSkinColor(int color)
	{
		double Cb, Cr;
		int R, G, B;

		R = Color.red(color);
		G = Color.green(color);
		B = Color.blue(color);
		// Converts to the Cb and Cr chroma values of YCbCr and tests them against a fixed box;
		// #FEF3E2 gives Cb about 118.9 and Cr about 134.0, which passes, while pure white gives
		// exactly 128 for both and fails the Cb bound.
		Cb = -0.148 * R - 0.291 * G + B * 0.439 + 128;
		Cr = R * 0.439 - G * 0.368 - B * 0.071 + 128;

		return (((Cb > 77 && Cb < 127) && (Cr > 133 && Cr < 173)));
	}
	
	//Native init photo
	public static void nativeInitPhoto(Bitmap bmp)
	{
		try
		{
			int w = bmp.getWidth();
			int h = bmp.getHeight();			
			// init is called with the photo's size before any rows are copied into layer 0.
			NativeFunc.init(w, h);
			// A single row buffer of w ints is reused for every row, so no w*h array is allocated.
			int[] pix = new int[w];
			for (int i = 0; i < h; i++)
			{
				bmp.getPixels(pix, 0, w, 0, i, w, 1);
				NativeFunc.setRowPixels(0, i, pix);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	//Native set photo
	public static void nativeSetPhoto(Bitmap bmp, int layer)
	{
		try
		{
			int w = bmp.getWidth();
			int h = bmp.getHeight();
			int[] pix = new int[w];
			for (int i = 0; i < h; i++)
			{
				bmp.getPixels(pix, 0, w, 0, i, w, 1);
				NativeFunc.setRowPixels(layer, i, pix);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	//Native get photo
	public static void nativeGetPhoto(Bitmap bmp, int layer)
	{
		try
		{
			int w = bmp.getWidth();
			int h = bmp.getHeight();
			int[] pix = new int[w];
			for (int i = 0; i < h; i++)
			{
				NativeFunc.getRowPixels(layer, i, pix);
				// setPixels throws on an immutable bitmap, so bmp must be mutable; any exception
				// ends the copy at that row and is only printed.
				bmp.setPixels(pix, 0, w, 0, i, w, 1);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
}
