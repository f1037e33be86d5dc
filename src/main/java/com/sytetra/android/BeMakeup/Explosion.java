/*
 * Holds particle size defaults and random helpers. rndInt truncates, so its results run from min
 * to max inclusive, for example 1 to 3.
 */
package com.sytetra.android.BeMakeup;

import android.graphics.Rect;

public class Explosion {

	public static int particleWidth = 40;
	public static int particleHeight = 40;
	private Rect bounds;
		
	public static int rndInt( int min, int max ) {
		return (int) ( min + ( Math.random() * ( max - min + 1 ) ) );
	}
	
	public static double rndDbl( double min, double max ) {
		return (max - min) * Math.random() + min;
	}
	
	class Particle {
		private int lifetime;
	}
}
