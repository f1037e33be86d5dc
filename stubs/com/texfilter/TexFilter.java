// Stand-in for the GPU filter library's base filter (the library can't run here): the identity
// filter; subclasses do their per-pixel work on a Bitmap on the CPU.
package com.texfilter;

import android.graphics.Bitmap;

public class TexFilter {

    public TexFilter() {
    }

    /** Filters the bitmap in place; the identity filter leaves it as it is. */
    public void apply(Bitmap bitmap) {
    }
}
