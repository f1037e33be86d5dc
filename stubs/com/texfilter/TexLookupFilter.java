// Stand-in for the GPU filter library's lookup filter, done on the CPU: a 512x512 lookup table of
// 8x8 cells of 64x64; the cell index is blue, x in a cell is red, y is green. The result is mixed
// with the original colour by the intensity (0 leaves the picture, 1 is the table's colour).
package com.texfilter;

import android.graphics.Bitmap;

public class TexLookupFilter extends TexFilter {

    private final int[] table;
    private final float intensity;
    private final int[] samples = new int[8];

    /** table: the 512x512 ARGB pixels of the lookup texture, row by row. */
    public TexLookupFilter(int[] table, float intensity) {
        this.table = table;
        this.intensity = intensity;
    }

    @Override
    public void apply(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] row = new int[w];
        for (int y = 0; y < h; y++) {
            bitmap.getPixels(row, 0, w, 0, y, w, 1);
            for (int x = 0; x < w; x++) {
                row[x] = lookup(row[x]);
            }
            bitmap.setPixels(row, 0, w, 0, y, w, 1);
        }
    }

    private int lookup(int color) {
        int r = (color >> 16) & 0xff;
        int g = (color >> 8) & 0xff;
        int b = color & 0xff;
        // Trilinear interpolation between the 64 levels of each channel.
        float fr = r * 63 / 255f, fg = g * 63 / 255f, fb = b * 63 / 255f;
        int r0 = (int) fr, g0 = (int) fg, b0 = (int) fb;
        int r1 = Math.min(r0 + 1, 63), g1 = Math.min(g0 + 1, 63), b1 = Math.min(b0 + 1, 63);
        float dr = fr - r0, dg = fg - g0, db = fb - b0;
        samples[0] = cell(r0, g0, b0);
        samples[1] = cell(r1, g0, b0);
        samples[2] = cell(r0, g1, b0);
        samples[3] = cell(r1, g1, b0);
        samples[4] = cell(r0, g0, b1);
        samples[5] = cell(r1, g0, b1);
        samples[6] = cell(r0, g1, b1);
        samples[7] = cell(r1, g1, b1);
        int nr = mix(r, interpolate(16, dr, dg, db));
        int ng = mix(g, interpolate(8, dr, dg, db));
        int nb = mix(b, interpolate(0, dr, dg, db));
        return (color & 0xff000000) | (nr << 16) | (ng << 8) | nb;
    }

    private int cell(int r, int g, int b) {
        return table[((b >> 3) * 64 + g) * 512 + (b & 7) * 64 + r];
    }

    private float interpolate(int shift, float dr, float dg, float db) {
        float c00 = channel(0, shift) + (channel(1, shift) - channel(0, shift)) * dr;
        float c10 = channel(2, shift) + (channel(3, shift) - channel(2, shift)) * dr;
        float c01 = channel(4, shift) + (channel(5, shift) - channel(4, shift)) * dr;
        float c11 = channel(6, shift) + (channel(7, shift) - channel(6, shift)) * dr;
        float c0 = c00 + (c10 - c00) * dg;
        float c1 = c01 + (c11 - c01) * dg;
        return c0 + (c1 - c0) * db;
    }

    private int channel(int sample, int shift) {
        return (samples[sample] >> shift) & 0xff;
    }

    private int mix(int original, float mapped) {
        return Math.round(original + (mapped - original) * intensity);
    }
}
