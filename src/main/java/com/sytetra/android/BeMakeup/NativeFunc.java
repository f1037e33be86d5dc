package com.sytetra.android.BeMakeup;

/**
 * The native engine (libBeMakeup). It keeps the photo in four layers of the same size:
 * 0 the original photo, 1 the current photo, 2 the open editor's result, 3 a second input
 * (a filter result, an undo copy). Pixels are passed as Bitmap.getPixels ints (0xAARRGGBB).
 * Bad input throws IllegalArgumentException, a call out of order IllegalStateException.
 */
public class NativeFunc {

    static {
        System.loadLibrary("BeMakeup");
    }

    // Sizes the layers; filling layer 0 fills layers 1..3 with the same rows.
    public static native void init(int width, int height);

    public static native void setRowPixels(int layer, int row, int[] pixels);

    public static native void getRowPixels(int layer, int row, int[] pixels);

    // Loads path/frontalface.xml and the .dat shape predictor in path/Venus/.
    public static native void setCacheFolder(String path);

    // Writes 68 x,y points then the face box (left, top, right, bottom); returns the face count.
    public static native int facialDetect(float[] landmarks, int length);

    public static native void onStartEditor(int mode);

    // 1 keeps the editor's result as the current photo, 0 drops it.
    public static native void onEndEditor(int keep);

    // Mode 0 smooths, 1 whitens the given layer into the result, by alpha 0..100.
    public static native void procBeautySkin(int layer, int mode, int alpha);

    // 1 retouches the skin of the current photo into the result, -1 ends the step.
    public static native void procAutoRetouch(int step);

    // Blends the second input over the current photo by alpha 0..255: type 0 skin only, 1 all.
    public static native void procMergeFilter(int type, int alpha);

    // Mode 0 a slim stroke (undo copy first), 1 a reshape from the current photo, 2 warps on.
    public static native void procImageSlim(int x1, int y1, int x2, int y2, int mode);

    // Heals the size x size patch at x, y of the result where the ALPHA_8 mask bytes are set,
    // keeping the undo copy in layer 3 first (mode, option and flags are unused: callers pass 0).
    public static native void procImageHeal(int mode, int option, int x, int y, int size, int flags, byte[] mask);

    // Gives the pixels the healed skin colour of the current photo's rect x, y, w, h.
    public static native void procHealColor(int[] pixels, int width, int height, int x, int y, int w, int h);

    public static native void exit();
}
