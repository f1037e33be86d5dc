/*
 * Places, edits and draws jewel decorations over a photo in an editor view, with one ItemView for
 * each jewel id from 30 to 35 and a mirrored partner for id 30. setupPoints turns landmark points
 * into anchor points and calls beginTransform, which maps them through the photo matrix.
 * selectJewel then picks the active item and snapshots it, applyOption loads or clears its bitmap
 * through loadJewelBitmap, and resolveSelection either keeps the edit or restores the snapshot.
 * Touch events move only the selected item, transformJewels carries every item along when the
 * photo matrix changes, and draw or drawInPhotoSpace render the items that have a bitmap.
 */
package com.sytetra.android.BeMakeup;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.widget.Toast;

import com.makeupeditor.makeup.R;
import com.sytetra.android.BeMakeup.libapi.AppUtil;
import com.sytetra.android.BeMakeup.libapi.BitmapHelper;
import com.sytetra.android.BeMakeup.libapi.ResMgr;

public class DecoJewel {

	private MEditorView editorView;
	
	private int selectedJewelId = -1;
	private int resScale = 1;
	/**
	 * Anchor coordinates as x,y pairs, twelve points once setupPoints has run. Between calls they
	 * are held in screen space, already mapped through the photo matrix.
	 */
	private float[] jewelPoints = null;
	/**
	 * Angle of anchor segment 16..19, applied to jewels 31 and 35 when they are first placed.
	 */
	private float rotation = 0f;
	
	private ItemView jewel30View = new ItemView();
	private ItemView jewel30Pair = new ItemView();
	private ItemView jewel31View = new ItemView();
	private ItemView jewel32View = new ItemView();
	private ItemView jewel33View = new ItemView();
	private ItemView jewel34View = new ItemView();
	private ItemView jewel35View = new ItemView();
	
	/**
	 * Option index, alpha and resource path for each jewel, indexed by getJewelId. An index of -1
	 * means nothing has been chosen, while applyOption stores 0 for an explicit clear.
	 */
	private int jewelIndices[] = new int[7];
	private int jewelAlphas[] = new int[7];
	private String jewelPaths[] = new String[7];
	
	/**
	 * The item being edited and, for jewel 30 only, its mirrored partner. pairedItem keeps its
	 * last value when another jewel is selected, so the code checks selectedJewelId == 30 before
	 * using it.
	 */
	private ItemView activeItem;
	private ItemView pairedItem;
	
	/**
	 * Copies taken in selectJewel so that resolveSelection(false) can restore the item;
	 * transformJewels moves them too, so a restore still matches the current view.
	 */
	private ItemView backupItem = new ItemView();
	private ItemView backupPairItem = new ItemView();
	
	/**
	 * Index and alpha saved by selectJewel, put back when the selection is cancelled.
	 */
	private int savedState[] = new int[3];
	private String savedPath = null;
	
	private boolean isActive = false;
	private boolean enabled = true;
	/**
	 * Photo matrix as of the last beginTransform or transformJewels; each later matrix change is
	 * measured against it.
	 */
	private Matrix baseMatrix = null;
	
	private PointF touchPoint = new PointF();
	/**
	 * 0 when idle, 1 while one finger is down and dragging, 2 after a second pointer lands, which
	 * stops drags until the next ACTION_DOWN.
	 */
	private int touchState = 0;
	
	private Paint paint;
	
	public DecoJewel( MEditorView editorView ) {
		this.editorView = editorView;
		init();
	}

	/**
	 * Every item starts at alpha 200, the same default that jewelAlphas holds, so the stored value
	 * and the drawn value agree before setAlpha is called.
	 */
	public void init() {
		touchState = 0;
		
		jewel30View.setControlFlags(false, true, true);
		jewel30View.setTransformFlags(true, true, true);
		jewel30View.setAlpha(200);
		jewel30Pair.setControlFlags(false, true, true);
		jewel30Pair.setTransformFlags(true, true, true);
		jewel30Pair.setAlpha(200);
		
		jewel31View.setControlFlags(false, true, true);
		jewel31View.setTransformFlags(true, true, true);
		jewel31View.setAlpha(200);
		
		jewel32View.setControlFlags(false, true, true);
		jewel32View.setTransformFlags(true, true, true);
		jewel32View.setAlpha(200);
		
		jewel33View.setControlFlags(false, true, true);
		jewel33View.setTransformFlags(true, true, true);
		jewel33View.setAlpha(200);
		
		jewel34View.setControlFlags(false, true, true);
		jewel34View.setTransformFlags(true, true, true);
		jewel34View.setAlpha(200);
		
		jewel35View.setControlFlags(false, true, true);
		jewel35View.setTransformFlags(true, true, true);
		jewel35View.setAlpha(200);
		
		for ( int n=0; n<7; n++ ) { 
			jewelIndices[ n ] = -1;
			jewelAlphas[ n ] = 200;
			jewelPaths[n] = null;
		}
		
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setFilterBitmap(true);
	}
	
	/**
	 * Forgets every choice and empties all seven views; the two backup items are left as they are.
	 */
	public void reset() {
		try {
			for ( int n=0; n<7; n++ ) { 
				jewelIndices[ n ] = -1;
				jewelAlphas[ n ] = 200;
				jewelPaths[ n ] = null;
			}
			
			jewel30View.clear();
			jewel30Pair.clear();
			jewel31View.clear();
			jewel32View.clear();
			jewel33View.clear();
			jewel34View.clear();
			jewel35View.clear();
			
		}
		catch ( Exception ex ) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Maps a jewel id to its slot in the per-jewel arrays, for example 33 gives 3. Any other id
	 * gives -1, which callers use directly as an array index, so they need a selected id from 30
	 * to 35.
	 */
	public static int getJewelId( int id ) {
		int jid = -1;
		
		if ( id == 30 ) jid = 0;
		else if ( id == 31 ) jid = 1;
		else if ( id == 32 ) jid = 2;
		else if ( id == 33 ) jid = 3;
		else if ( id == 34 ) jid = 4;
		else if ( id == 35 ) jid = 5;
		
		return jid;
	}

	/**
	 * Draws in a fixed order, so a later jewel covers an earlier one where they overlap. The
	 * partner of jewel 30 is drawn only when jewel 30 itself has a bitmap.
	 */
	public void draw(Canvas canvas) {
		try {
			if ( jewel30View.isEmpty() == false ) { 
				jewel30View.draw( canvas );
				jewel30Pair.draw( canvas );
			}
			
			if ( jewel31View.isEmpty() == false ) {
				jewel31View.draw( canvas );
			}
			if ( jewel32View.isEmpty() == false ) {
				jewel32View.draw( canvas );
			}
			if ( jewel33View.isEmpty() == false ) {
				jewel33View.draw( canvas );
			}
			if ( jewel34View.isEmpty() == false ) {
				jewel34View.draw( canvas );
			}
			if ( jewel35View.isEmpty() == false ) {
				jewel35View.draw( canvas );
			}
			
		}
		catch ( Exception ex ) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Returns the alpha as a percent in x and the option index in y; for example alpha 200 gives
	 * 200 / 255 * 100 = 78.4, truncated to 78. The current values and item are copied before
	 * editing so that a cancel can put them back, and the item is then highlighted through
	 * setActive.
	 */
	public Point selectJewel( int jewelId ) {
		Point option = new Point( 0, 0 );
		selectedJewelId = jewelId;
		int k = DecoJewel.getJewelId( selectedJewelId ); 

		option.x = (int)( (double)jewelAlphas[k] / 255 * 100 );
		option.y = jewelIndices[k];
		
		savedState[0] = jewelIndices[k];
		savedState[1] = jewelAlphas[k];
		savedPath = jewelPaths[k];
		
		if ( selectedJewelId == 30 ) {
			backupItem.copyFrom( jewel30View );
			backupPairItem.copyFrom( jewel30Pair );
			activeItem = jewel30View;
			pairedItem = jewel30Pair;
	    }
		else if ( selectedJewelId == 31 ) {
			backupItem.copyFrom( jewel31View );
			activeItem = jewel31View;
		}
		else if ( selectedJewelId == 32 ) {
			backupItem.copyFrom( jewel32View );
			activeItem = jewel32View;
		}
		else if ( selectedJewelId == 33 ) {
			backupItem.copyFrom( jewel33View );
			activeItem = jewel33View;
		}
		else if ( selectedJewelId == 34 ) {
			backupItem.copyFrom( jewel34View );
			activeItem = jewel34View;
		}
		else if ( selectedJewelId == 35 ) {
			backupItem.copyFrom( jewel35View );
			activeItem = jewel35View;
		}
		
		setActive( true );
		
		return option;
	}
	
	/**
	 * Requires setupPoints to have run. The anchors are mapped through the inverted photo matrix
	 * so the rect is computed in photo coordinates, the rect is mapped forward for the item, and
	 * the anchors are mapped forward again at the end. For ids 30, 31, 32 and 35 an empty item is
	 * placed from its anchors, while an item that already has a bitmap keeps its position and has
	 * one edge moved so that the rect takes the new bitmap's aspect ratio.
	 */
	public void loadJewelBitmap( String path ) {
		try {
			Bitmap bitmap = ResMgr.getBitmapPath( path, resScale );

			int w = bitmap.getWidth();
			int h = bitmap.getHeight();
			float[] pos = null;
						
			Matrix m = new Matrix();
			editorView.getPhotoMatrix().invert(m);
			m.mapPoints( jewelPoints );
			
			if ( selectedJewelId == 30 ) {				
				if ( activeItem.isEmpty() ) {
					float l =  jewelPoints[0];
					float t = jewelPoints[1];
					float r = jewelPoints[2];
					// The height follows the bitmap's aspect ratio; for example a span of 100 with
					// a 50x80 bitmap gives b = t + 160.
					float b = t + ( r - l ) / w * h;
					pos = new float[] {l,t,r,b};
					editorView.getPhotoMatrix().mapPoints(pos);
					activeItem.setRect( pos[0], pos[1], pos[2], pos[3] );
					
					l =  jewelPoints[4];
					t = jewelPoints[5];
					r = jewelPoints[6];
					b = t + ( r - l ) / w * h;
					pos = new float[] {l,t,r,b};
					editorView.getPhotoMatrix().mapPoints(pos);
					pairedItem.setRect( pos[0], pos[1], pos[2], pos[3] );
				}
				else {
					float l =  activeItem.getLeft();
					float t = activeItem.getTop();
					float r = activeItem.getRight();
					float b = t + ( r - l ) / w * h;
					activeItem.setRect(l, t, r, b);
					
					l =  pairedItem.getLeft();
					t = pairedItem.getTop();
					r = pairedItem.getRight();
					b = t + ( r - l ) / w * h;
					pairedItem.setRect(l, t, r, b);
				}
			}
			else if ( selectedJewelId == 31 ) {
				if ( activeItem.isEmpty() ) {
					float l =  jewelPoints[8];
					float t = jewelPoints[9];
					float r = jewelPoints[10];
					float b = jewelPoints[11];
					
					// The box is twice as wide as the anchor span and centred on the anchor's
					// right end (r, b); for example l = 100 and r = 140 give bw = 80, spanning x
					// from 100 to 180.
					float bw = (r - l) * 2;
					float bh = bw / w * h;
					float halfHeight = bh / 2;
					float halfWidth = bw / 2;
					
					float x0 = r - halfWidth, y0 = b - halfHeight;
					float x1 = r + halfWidth, y1 = b + halfHeight;
					pos = new float[] { x0, y0, x1, y1 };
					editorView.getPhotoMatrix().mapPoints( pos );
					
					activeItem.setRect( pos[0], pos[1], pos[2], pos[3] );
					activeItem.setRotation( rotation );
				}
				else {
					float l =  activeItem.getLeft();
					float r = activeItem.getRight();
					float b = activeItem.getBottom();
					// For this jewel the bottom edge is kept and the top is recomputed, unlike
					// jewels 30, 32 and 35, which keep the top.
					float t = b - ( r - l ) / w * h;
					activeItem.setRect(l, t, r, b);
				}
			}
			else if ( selectedJewelId == 32 ) {
				if ( activeItem.isEmpty() ) {
					float l =  jewelPoints[12];
					float t = jewelPoints[13];
					float r = jewelPoints[14];
					float b = jewelPoints[15];
					
					// Same width rule as jewel 31, but the box hangs below b instead of being
					// centred on it.
					float bw = (r - l) * 2;
					float bh = bw / w * h;
					float halfWidth = bw / 2;
					
					float x0 = r - halfWidth, y0 = b;
					float x1 = r + halfWidth, y1 = b + bh;
					pos = new float[] { x0, y0, x1, y1 };
					editorView.getPhotoMatrix().mapPoints( pos );
					
					activeItem.setRect( pos[0], pos[1], pos[2], pos[3] );
				}
				else {
					float l =  activeItem.getLeft();
					float t = activeItem.getTop();
					float r = activeItem.getRight();
					float b = t + ( r - l ) / w * h;
					activeItem.setRect(l, t, r, b);
				}
			}
			else if ( selectedJewelId == 35 ) {
				if ( activeItem.isEmpty() ) {
					float l =  jewelPoints[16];
					float t = jewelPoints[17];
					float r = jewelPoints[18];
					float b = jewelPoints[19];
					
					// A fixed reference segment in the bitmap's pixel coordinates is scaled by d =
					// anchor length / reference length. The whole bitmap is then scaled by d and
					// placed so that the reference's midpoint x lands on mx, its top y on t and
					// its bottom y on b.
					pos = new float[] { 92, 92, 245, 95 };
					float d1 = AppUtil.spacing(pos[0], pos[1], pos[2], pos[3]);
					float d2 = AppUtil.spacing( l, t, r, b );
					float d = d2 / d1;
					
					float cx = (pos[0]+pos[2])/2;
					float mx = (l + r) / 2;
					float x0 = mx - cx * d;
					float y0 = t - pos[1] * d;
					float x1 = mx + ( w - cx ) * d;
					float y1 = b + ( h - pos[3] ) * d;
					
					pos = new float[] { x0, y0, x1, y1 };
					editorView.getPhotoMatrix().mapPoints( pos );
					activeItem.setRect( pos[0], pos[1], pos[2], pos[3] );
					activeItem.setRotation( rotation );
				}
				else {
					float l =  activeItem.getLeft();
					float t = activeItem.getTop();
					float r = activeItem.getRight();
					float b = t + ( r - l ) / w * h;
					activeItem.setRect(l, t, r, b);
				}
			}
			
			// Update jewel points
			editorView.getPhotoMatrix().mapPoints( jewelPoints );
			
			// Set jewel
			activeItem.setBitmap( bitmap, false );
			activeItem.setActive(false);
			
			if ( selectedJewelId == 30 ) {
				// The partner gets the bitmap returned by BitmapHelper.getFlipBitmap rather than
				// the original bitmap.
				Bitmap fbitmap = BitmapHelper.getFlipBitmap( bitmap, 1 );
				pairedItem.setBitmap( fbitmap, false );
				pairedItem.setActive(false);
			}
		}
		catch ( Exception ex ) {
			// Any failure, such as anchors that have not been set, ends in a toast instead of
			// propagating to the caller.
			Toast.makeText( editorView.context, "Error occurred!", Toast.LENGTH_LONG).show();
			ex.printStackTrace();
		}
	}
	
	/**
	 * Starts a new transform baseline from the current photo matrix, empties all jewels, and maps
	 * the anchors through that matrix into screen space. jewelPoints must still be in the matrix's
	 * source coordinates, as setupPoints leaves them, or they would be mapped twice.
	 */
	public void beginTransform() {
		try {
			isActive = false;
			touchState = 0;
			baseMatrix = new Matrix( editorView.getPhotoMatrix() );
			reset();
			baseMatrix.mapPoints( jewelPoints );
		}
		catch ( Exception ex ) {
			ex.printStackTrace();
		}
	}

	/**
	 * With isActive false, moveItem ignores new touches; resolveSelection sets enabled back to
	 * true.
	 */
	public void lockJewels() {
		try {
			enabled = false;
			isActive = false;
			touchState = 0;
		}
		catch ( Exception ex ) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * When confirmed is true, the current edits are kept and the backups are dropped. Otherwise
	 * the option, alpha, path and view are restored from the snapshot taken in selectJewel. Either
	 * way the jewel is deselected.
	 */
	public void resolveSelection( boolean confirmed ) {
		try {
			if ( confirmed == true ) {
				backupItem.clear();
				backupPairItem.clear();
			}
			else {
				int k = getJewelId( selectedJewelId );
				jewelIndices[k] = savedState[0];
				jewelAlphas[k] = savedState[1];
				jewelPaths[k] = savedPath;
				
				activeItem.copyFrom(backupItem);
				if ( selectedJewelId == 30 ) {
					pairedItem.copyFrom(backupPairItem);
				}
			}

			activeItem.setActive(false);
			if ( pairedItem != null ) {
				pairedItem.setActive(false);
			}

			enabled = true;
			isActive = false;
			selectedJewelId = -1;
		}
		catch ( Exception ex ) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Only id 0 shows a tip; any other id does nothing.
	 */
	public void showTips( int id ) {
		if ( id == 0 ) {
			String tips = AppUtil.getStringRS( R.string.deco_tips_general ); 
			Toast.makeText( editorView.context, tips, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Option index 0 means no jewel, so the slot and the item are cleared instead of a bitmap
	 * being loaded. A jewel must be selected first, since k comes from selectedJewelId.
	 */
	public void applyOption( MakeupEditor.MakeupItem item ) {
		int k = getJewelId( selectedJewelId );
		
		if ( item.index == 0 ) {
			jewelIndices[k] = 0;
			jewelPaths[k] = null;
			activeItem.clear();
			
			if ( selectedJewelId == 30 ) {
				pairedItem.clear();
			}
		}
		else {
			jewelIndices[k] = item.index;
			jewelPaths[k] = item.path;
			loadJewelBitmap( item.path );
		}
		
		editorView.invalidate();
	}
	
	public void setActive( boolean active ) {
		isActive = active;
		activeItem.setActive( active );
		if ( selectedJewelId == 30 ) {
			pairedItem.setActive( active );
		}
		editorView.invalidate();
	}
	
	/**
	 * Only the percent is used; the alpha argument is ignored. Nothing changes while the
	 * jewel has no bitmap.
	 */
	public void setAlpha( int alpha, int percent ) {
		if ( activeItem.isEmpty() == false ) {
			int k = DecoJewel.getJewelId( selectedJewelId ); 
			// For example 78 percent gives 78 / 100.0 * 255 = 198.9, stored as 198.
			jewelAlphas[k] = (int) ( percent / 100.0 * 255 );
			activeItem.setAlpha( jewelAlphas[k] );
			if ( selectedJewelId == 30 ) {
				pairedItem.setAlpha( jewelAlphas[k] );
			}
		}
		
		editorView.invalidate();
	}
	
	/**
	 * Each item, the backups included, gets applyMatrixChange with the old and new matrix. The
	 * anchors are mapped back through the old matrix and forward through the new one so they stay
	 * over the same spot on the photo. baseMatrix is then replaced by a copy so that the next call
	 * measures from here; beginTransform must have set it first.
	 */
	public void transformJewels( Matrix matrix ) {
		try {
			jewel30View.applyMatrixChange(baseMatrix, matrix);
			jewel30Pair.applyMatrixChange(baseMatrix, matrix);
			jewel31View.applyMatrixChange(baseMatrix, matrix);
			jewel32View.applyMatrixChange(baseMatrix, matrix);
			jewel33View.applyMatrixChange(baseMatrix, matrix);
			jewel34View.applyMatrixChange(baseMatrix, matrix);
			jewel35View.applyMatrixChange(baseMatrix, matrix);
			backupItem.applyMatrixChange(baseMatrix, matrix);
			backupPairItem.applyMatrixChange(baseMatrix, matrix);
			
			Matrix inverse = new Matrix();
			baseMatrix.invert( inverse );
			
			inverse.mapPoints( jewelPoints );
			matrix.mapPoints( jewelPoints );
			baseMatrix = new Matrix( matrix );
		}
		catch ( Exception ex ) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Draws through the inverse photo matrix, so a canvas in photo coordinates receives each item
	 * where it sits over the photo on screen. The drawing order and the jewel 30 pairing are the
	 * same as in draw.
	 */
	public void drawInPhotoSpace(Canvas canvas) {
		try {
			Matrix m = new Matrix();
			editorView.getPhotoMatrix().invert(m);
			
			if ( jewel30View.isEmpty() == false ) { 
				jewel30View.draw( canvas, m );
				jewel30Pair.draw( canvas, m );
			}
			
			if ( jewel31View.isEmpty() == false ) {
				jewel31View.draw( canvas, m );
			}
			if ( jewel32View.isEmpty() == false ) {
				jewel32View.draw( canvas, m );
			}
			if ( jewel33View.isEmpty() == false ) {
				jewel33View.draw( canvas, m );
			}
			if ( jewel34View.isEmpty() == false ) {
				jewel34View.draw( canvas, m );
			}
			if ( jewel35View.isEmpty() == false ) {
				jewel35View.draw( canvas, m );
			}
		}
		catch ( Exception ex ) {
			ex.printStackTrace();
		}
	}
	
	// Derives the default anchor points of each jewel from the face landmark points
	public void setupPoints( float[] points ) {
		try {
			// Twelve x,y anchor points. The landmark input is read as x,y pairs as well and needs
			// at least 134 values, since index 133 is read.
			jewelPoints = new float[ 8 * 3 ];

			// Segment 0..3 starts 1.2 * dist left of landmark (4,5), raised by dist / 4, and ends
			// 0.5 * dist right of it; segment 4..7 mirrors this about landmark (28,29). For
			// example x = 300 and dist = 40 give x from 252 to 320.
			float dist = AppUtil.spacing( points[4], points[5], points[ 6 ], points[ 7 ] );
			
			jewelPoints[ 0 ] = points[ 4 ] - dist * 1.2f;
			jewelPoints[ 1 ] = points[ 5 ] - dist / 4;

			jewelPoints[ 2 ] = points[ 4 ] + dist * 0.5f;
			jewelPoints[ 3 ] = points[ 5 ];
			
			jewelPoints[ 4 ] = points[ 28 ] - dist * 0.5f;
			jewelPoints[ 5 ] = points[ 29 ] - dist / 4;

			jewelPoints[ 6 ] = points[ 28 ] + dist * 1.2f;
			jewelPoints[ 7 ] = points[ 29 ];
			
			// Segment 8..11 is horizontal at height ny, which lies above landmark (54,55) by that
			// landmark's distance to the midpoint (cx, cy). The segment ends at the x from
			// AppUtil.getXPos and starts 1.2 * dist to its left.
			float cx = ( points[ 124 ] + points[ 132 ] ) / 2;
			float cy = ( points[ 125 ] + points[ 133 ] ) / 2;
			dist = AppUtil.spacing( points[ 54 ], points[ 55 ], points[ 0 ], points[ 1 ] );
			float dy = AppUtil.spacing( points[ 54 ], points[ 55 ], cx, cy );
			float ny = points[ 55 ] - dy;
			float tx = AppUtil.getXPos( ny, points[ 54 ], points[ 55 ], points[ 60 ], points[ 61 ] );
			
			jewelPoints[ 8 ] = tx - dist * 1.2f;
			jewelPoints[ 9 ] = ny;

			jewelPoints[ 10 ] = tx;
			jewelPoints[ 11 ] = ny;
			
			float x = points[ 16 ];
			float y = points[ 17 ];
			
			jewelPoints[ 12 ] = points[ 8 ];
			jewelPoints[ 13 ] = y;

			jewelPoints[ 14 ] = x;
			jewelPoints[ 15 ] = y;
			
			// Anchors 16..19 are midpoints of two landmark pairs, and anchors 20..23 repeat them.
			jewelPoints[ 16 ] = (points[ 72 ] + points[ 78 ]) / 2;
			jewelPoints[ 17 ] = (points[ 73 ] + points[ 79 ]) / 2;
			
			jewelPoints[ 18 ] = (points[ 84 ] + points[ 90 ]) / 2;
			jewelPoints[ 19 ] = (points[ 85 ] + points[ 91 ]) / 2;
			
			jewelPoints[ 20 ] = (points[ 72 ] + points[ 78 ]) / 2;
			jewelPoints[ 21 ] = (points[ 73 ] + points[ 79 ]) / 2;
			
			jewelPoints[ 22 ] = (points[ 84 ] + points[ 90 ]) / 2;
			jewelPoints[ 23 ] = (points[ 85 ] + points[ 91 ]) / 2;

			rotation = AppUtil.rotation( jewelPoints[16], jewelPoints[17], jewelPoints[18], jewelPoints[19] );
			
			// beginTransform empties every jewel and maps these anchors into screen space, so each
			// setupPoints call starts a fresh decoration.
			beginTransform();
		}
		catch ( Exception ex ) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Touches reach the items only while a jewel is active. For jewel 30 the partner is offered
	 * the touch only when activeItem reports that neither its body nor its handle was touched, so
	 * the main item takes priority.
	 */
	public void moveItem( float x, float y ) {
		try {
			if ( isActive ) {
				activeItem.touchDown( x, y );
				if ( selectedJewelId == 30 ) {
					if ( activeItem.isTouched() == false && activeItem.isHandleTouched() == false ) {
						pairedItem.touchDown( x, y );
					}
				}
			}
		}
		catch ( Exception ex ) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * onTouchEvent calls this only while touchState is 1.
	 */
	public void dragItem( float x, float y ) {
		try {
			activeItem.touchMove( x, y );
			if ( selectedJewelId == 30 ) {
				pairedItem.touchMove( x, y );
			}
		}
		catch ( Exception ex ) {
			ex.printStackTrace();
		}
	}
	
	public void releaseItem() {
		try {
			activeItem.touchUp();
			if ( selectedJewelId == 30 ) {
				pairedItem.touchUp();
			}
		}
		catch ( Exception ex ) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Before any selection activeItem is null; the exception is caught and false is returned.
	 */
	public boolean isItemSelected() {
		try {
			if ( activeItem.isTouched() ) {
				return true;
			}
		
			if ( selectedJewelId == 30 && pairedItem.isTouched() ) {
				return true;
			}
		}
		catch ( Exception ex ) {
			ex.printStackTrace();
		}
		
		return false;
	}
	
    /**
     * ACTION_DOWN offers the touch and starts a drag, and moves are forwarded only in state 1, so
     * a second finger freezes dragging until the next ACTION_DOWN. The view is redrawn after every
     * event.
     */
    public void onTouchEvent(MotionEvent event) {
    	try {
			switch ( event.getAction() & MotionEvent.ACTION_MASK ) {
	            case MotionEvent.ACTION_DOWN:
	                touchPoint.set( event.getX(), event.getY() );
	                moveItem( event.getX(), event.getY() );
	                touchState = 1;
	                break;
	                
	            case MotionEvent.ACTION_MOVE:
	                if (touchState == 1) {
	                	dragItem( event.getX(), event.getY() );
	                }
	                break;
	                
	            case MotionEvent.ACTION_UP:
	            	releaseItem();
	                touchState = 0;
	                break;
	                
	            case MotionEvent.ACTION_POINTER_DOWN:
	                touchState = 2;
	                break;
                
	    	}
			
			editorView.invalidate();
		}
		catch ( Exception ex ) {
			ex.printStackTrace();
		}
    }
	
}
