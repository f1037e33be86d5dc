/*
 * Decodes bitmaps as mutable from a file path, a content URI or bytes. Each sized decode reads
 * only the bounds first and picks a power-of-two sample size that leaves the image at least as
 * large as needed. It then decodes and scales down exactly to fit, recycling the intermediate
 * bitmap. URI decoding needs the application context set by init. Other helpers mirror and rotate
 * bitmaps, check the media store, save files and render a line of text.
 */
package com.sytetra.android.BeMakeup.libapi;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

// Bitmap decoding (as mutable bitmaps), flipping, orientation, saving and text rendering.
public class BitmapHelper {
    private static BitmapHelper instance = null;
    private static Context context = null;

    public static BitmapHelper getInstance() {
        if (instance == null) {
            instance = new BitmapHelper();
        }
        return instance;
    }

    public static void init(Context ctx) {
        context = ctx.getApplicationContext();
    }

    private static String filePath(String path) {
        // Strips the SysHelper.FILE_SCHEME prefix so BitmapFactory gets a plain path.
        return path.startsWith(SysHelper.FILE_SCHEME) ? path.substring(SysHelper.FILE_SCHEME.length()) : path;
    }

    private static BitmapFactory.Options options(int sampleSize) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // A sample size of zero or less becomes 1, meaning full size.
        opts.inSampleSize = Math.max(1, sampleSize);
        // Mutable so callers can change pixels afterwards, as flipH does.
        opts.inMutable = true;
        return opts;
    }

    // The power-of-two sample size that keeps the image at least as large as its fit in maxW x maxH.
    private static int sampleSize(BitmapFactory.Options bounds, int maxW, int maxH) {
        // 4000x3000 into 1000x1000: fit 0.25. The loop doubles s while 2 * s * 0.25 <= 1 and stops
        // at s 4, decoding 1000x750. An image already inside the box keeps s 1.
        float fit = Math.min((float) maxW / bounds.outWidth, (float) maxH / bounds.outHeight);
        int s = 1;
        while (2 * s * fit <= 1) {
            s *= 2;
        }
        return s;
    }

    // Scales the bitmap down to fit in maxW x maxH, keeping its aspect ratio.
    private static Bitmap fit(Bitmap bmp, int maxW, int maxH) {
        if (bmp == null) {
            return null;
        }
        float scale = Math.min((float) maxW / bmp.getWidth(), (float) maxH / bmp.getHeight());
        // Never enlarges: a bitmap that already fits is returned as it is.
        if (scale >= 1) {
            return bmp;
        }
        // 3000x2000 into 1000x1000 decodes at sample 2 as 1500x1000 and scales by 0.667 to
        // 1000x667. Each side is at least 1 pixel.
        Bitmap res = Bitmap.createScaledBitmap(bmp, Math.max(1, Math.round(bmp.getWidth() * scale)),
                Math.max(1, Math.round(bmp.getHeight() * scale)), true);
        // The input is recycled, so only the returned bitmap may be used.
        bmp.recycle();
        return res;
    }

    // A path may carry the file:// scheme.
    public static Bitmap decodeBitmapFromFile(String path, int sampleSize) {
        // No bounds pass and no fitting: the caller's sample size is used directly.
        return BitmapFactory.decodeFile(filePath(path), options(sampleSize));
    }

    public static Bitmap decodeBitmapFromFile(String path, int maxW, int maxH) {
        path = filePath(path);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // Reads only the header; outWidth is not positive when the file can't be decoded, and then
        // null is returned.
        BitmapFactory.decodeFile(path, bounds);
        if (bounds.outWidth <= 0) {
            return null;
        }
        return fit(BitmapFactory.decodeFile(path, options(sampleSize(bounds, maxW, maxH))), maxW, maxH);
    }

    public static Bitmap decodeBitmapFromURI(Uri uri, int maxW, int maxH) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // The stream is opened twice because the bounds pass consumes the first one;
        // try-with-resources closes each.
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, bounds);
        }
        if (bounds.outWidth <= 0) {
            return null;
        }
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return fit(BitmapFactory.decodeStream(in, null, options(sampleSize(bounds, maxW, maxH))), maxW, maxH);
        }
    }

    public static Bitmap decodeBitmapFromData(byte[] data, int maxW, int maxH) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        if (bounds.outWidth <= 0) {
            return null;
        }
        return fit(BitmapFactory.decodeByteArray(data, 0, data.length, options(sampleSize(bounds, maxW, maxH))), maxW, maxH);
    }

    // Mirrors a mutable bitmap left to right, in place.
    public static void flipH(Bitmap bmp) {
        int w = bmp.getWidth();
        int[] row = new int[w];
        // One row buffer is reused for every row; setPixels needs a mutable bitmap.
        for (int y = 0; y < bmp.getHeight(); y++) {
            bmp.getPixels(row, 0, w, 0, y, w, 1);
            // Swaps from both ends toward the middle; the middle pixel of an odd width stays where
            // it is.
            for (int i = 0, j = w - 1; i < j; i++, j--) {
                int t = row[i];
                row[i] = row[j];
                row[j] = t;
            }
            bmp.setPixels(row, 0, w, 0, y, w, 1);
        }
    }

    // A mirrored copy: mode 1 left to right, otherwise top to bottom.
    public static Bitmap getFlipBitmap(Bitmap bmp, int mode) {
        Matrix m = new Matrix();
        if (mode == 1) {
            m.preScale(-1, 1);
        } else {
            m.preScale(1, -1);
        }
        // createBitmap places the mirrored image back at the origin, so the copy has the same
        // size.
        return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
    }

    // Rotates the bitmap upright as the file's EXIF orientation says; unchanged when there is none.
    public static Bitmap modifyOrientation(Bitmap bmp, String path) {
        int degrees = 0;
        try {
            // Only the three pure rotations are handled; any other orientation value, or a failure
            // reading the EXIF data, leaves degrees at 0.
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                degrees = 90;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                degrees = 180;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                degrees = 270;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (bmp == null || degrees == 0) {
            return bmp;
        }
        Matrix m = new Matrix();
        m.postRotate(degrees);
        Bitmap res = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
        // The source is recycled, so callers must use the returned bitmap.
        bmp.recycle();
        return res;
    }

    // True when the media store has an entry for the file.
    public static boolean isExistContentUri(Context ctx, File file) {
        // Matches the DATA column against the absolute path; the cursor is closed by
        // try-with-resources and may be null.
        try (Cursor c = ctx.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=?",
                new String[]{file.getAbsolutePath()}, null)) {
            return c != null && c.moveToFirst();
        }
    }

    public static void saveBitmapPNG(Bitmap bmp, String path) throws IOException {
        save(bmp, path, Bitmap.CompressFormat.PNG);
    }

    public static void saveBitmapJPG(Bitmap bmp, String path) throws IOException {
        save(bmp, path, Bitmap.CompressFormat.JPEG);
    }

    private static void save(Bitmap bmp, String path, Bitmap.CompressFormat format) throws IOException {
        try (OutputStream out = new FileOutputStream(path)) {
            // Quality 95 applies to JPEG, since PNG is lossless; a failed compress becomes an
            // IOException, and the stream is closed either way.
            if (!bmp.compress(format, 95, out)) {
                throw new IOException("Cannot write " + path);
            }
        }
    }

    // The text drawn in one line with the given font and colour (with a soft shadow if asked).
    public static Bitmap text2Bitmap(String text, Typeface font, int color, boolean shadow) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(font);
        paint.setTextSize(AppUtil.dp2Px(40));
        paint.setColor(color);
        int pad = AppUtil.dp2Px(6);
        if (shadow) {
            // The shadow's blur radius is half the padding, it is offset down-right by a third of
            // it, and it is half-transparent black.
            paint.setShadowLayer(pad / 2f, pad / 3f, pad / 3f, 0x80000000);
        }
        Rect bounds = new Rect();
        // Bounds are measured from the baseline, so top is negative and left is the glyphs' side
        // bearing.
        paint.getTextBounds(text, 0, text.length(), bounds);
        Bitmap bmp = Bitmap.createBitmap(Math.max(1, bounds.width() + 2 * pad), Math.max(1, bounds.height() + 2 * pad),
                Bitmap.Config.ARGB_8888);
        // Drawing at pad - left, pad - top puts the glyphs' top-left corner at pad. Bounds with
        // left 2 and top -30 draw at x pad - 2 with the baseline at pad + 30.
        new Canvas(bmp).drawText(text, pad - bounds.left, pad - bounds.top, paint);
        return bmp;
    }
}
