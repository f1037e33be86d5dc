package com.sytetra.android.BeMakeup;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.texfilter.TexFilter;
import com.texfilter.TexLookupFilter;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds the filters of the texture filter library and applies them to bitmaps.
 */
public class TexHelper {

    private static final int TABLE_SIZE = 512;

    private static TexHelper instance = null;
    // The application context outlives the activities, so filters still load after one of them
    // cleaned up while another one is starting.
    private static Context appContext = null;

    // Lookup tables read from the assets, by path.
    private final Map<String, int[]> tables = new HashMap<String, int[]>();

    public static TexHelper getInstance() {
        if (instance == null) {
            instance = new TexHelper();
        }
        return instance;
    }

    /**
     * The folder names the library's own filter set; the lookup textures are read by full asset
     * path, so only the context is kept.
     */
    public static void init(Context context, String folder) {
        getInstance();
        appContext = context.getApplicationContext();
    }

    /** Drops the loaded lookup tables. */
    public static void cleanUp() {
        instance = null;
    }

    public static TexFilter getLookupFilter(String path) {
        return getLookupFilter(path, 1.0f);
    }

    /**
     * A lookup filter from the 512x512 texture at the asset path, mixed with the original by the
     * intensity (0..1); null when the texture can't be read.
     */
    public static TexFilter getLookupFilter(String path, float intensity) {
        int[] table = getInstance().tables.get(path);
        if (table == null) {
            table = readTable(path);
            if (table == null) {
                return null;
            }
            getInstance().tables.put(path, table);
        }
        return new TexLookupFilter(table, intensity);
    }

    /**
     * The auto-retouch filter of a BeautyProc level (0..4, the index of its filterNames): a
     * whitening curve that lifts the mid tones more at a higher level.
     */
    public static TexFilter getBeautyFilter(int level) {
        double beta = 1.5 + level;
        int[] curve = new int[64];
        for (int i = 0; i < 64; i++) {
            double v = i / 63.0;
            curve[i] = (int) Math.round(255 * Math.log(v * (beta - 1) + 1) / Math.log(beta));
        }
        int[] table = new int[TABLE_SIZE * TABLE_SIZE];
        for (int y = 0; y < TABLE_SIZE; y++) {
            for (int x = 0; x < TABLE_SIZE; x++) {
                int b = (y / 64) * 8 + x / 64;
                table[y * TABLE_SIZE + x] = 0xff000000 | (curve[x % 64] << 16)
                        | (curve[y % 64] << 8) | curve[b];
            }
        }
        return new TexLookupFilter(table, 1.0f);
    }

    /** Applies the filter to the bitmap in place. */
    public static void applyFilterOnImage(TexFilter filter, Bitmap bitmap) {
        filter.apply(bitmap);
    }

    private static int[] readTable(String path) {
        try {
            InputStream in = appContext.getAssets().open(path);
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            if (bitmap == null || bitmap.getWidth() != TABLE_SIZE || bitmap.getHeight() != TABLE_SIZE) {
                return null;
            }
            int[] table = new int[TABLE_SIZE * TABLE_SIZE];
            bitmap.getPixels(table, 0, TABLE_SIZE, 0, 0, TABLE_SIZE, TABLE_SIZE);
            bitmap.recycle();
            return table;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
