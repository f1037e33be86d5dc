package com.sytetra.android.BeMakeup.libapi;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

// Reads the app's assets (plain files) through the AssetManager of the context given to loadHeader.
public class ResMgr {
    private static AssetManager assets = null;
    // The resource id given to loadHeader, kept as given.
    private static int header = 0;

    public static void loadHeader(Context context, int headerId) {
        assets = context.getApplicationContext().getAssets();
        header = headerId;
    }

    // Decodes an asset image, downsampled by sampleSize, as a mutable bitmap; null when it fails.
    public static Bitmap getBitmapPath(String path, int sampleSize) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = Math.max(1, sampleSize);
        opts.inMutable = true;
        try (InputStream in = assets.open(path)) {
            return BitmapFactory.decodeStream(in, null, opts);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    // Adds the paths ("folder/name") of the files in an asset folder, sorted by name.
    public static void getFolderFiles(String folder, List<String> names) {
        try {
            String[] files = assets.list(folder);
            Arrays.sort(files);
            for (String name : files) {
                names.add(folder + "/" + name);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // Copies an asset to a file.
    public static void writeToFile(String assetPath, String filePath) throws IOException {
        try (InputStream in = assets.open(assetPath); OutputStream out = new FileOutputStream(filePath)) {
            copy(in, out);
        }
    }

    // Unzips an asset zip into a folder.
    public static void unZipFiles(String assetZip, String folder) throws IOException {
        File root = new File(folder);
        try (ZipInputStream zin = new ZipInputStream(assets.open(assetZip))) {
            ZipEntry entry;
            while ((entry = zin.getNextEntry()) != null) {
                File file = new File(root, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    copy(zin, out);
                }
            }
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[64 * 1024];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
    }
}
