/*
 * Holds coordinate and extra float arrays with a count, empty at construction.
 */
package com.sytetra.android.BeMakeup;

public class CoordinateStore {
	private float[] coords = null;
	private int count = 0;
	private float[] extras = null;

	public CoordinateStore() {
		count = 0;
	}
}
