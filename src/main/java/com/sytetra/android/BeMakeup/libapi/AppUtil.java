/*
 * Holds shared helpers that take the application context stored by init: resource strings and
 * network state. Methods using it need init to have run first, since the context stays null until
 * then. One loading dialog is kept in a static field, so showLoading replaces any open spinner.
 * The other helpers are stateless: geometry math, lenient int parsing, screen brightness and file
 * listing and deletion.
 */
package com.sytetra.android.BeMakeup.libapi;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

// Shared helpers: strings, network state, geometry, files and the loading spinner.
@SuppressWarnings("deprecation")
public class AppUtil {
    private static AppUtil instance = null;
    // The application's context (set by init), also used by LibNet and SysHelper.
    static Context context = null;
    private static Dialog loadingDialog = null;

    public static AppUtil getInstance() {
        if (instance == null) {
            instance = new AppUtil();
        }
        return instance;
    }

    public static void init(Context ctx) {
        // Keeps the application context so no activity is held after it closes.
        context = ctx.getApplicationContext();
    }

    public static String getStringRS(int resId) {
        return context.getString(resId);
    }

    public static boolean hasInternet() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // There is no active network info when every connection is down, so null counts as
        // offline.
        return info != null && info.isConnected();
    }

    public static int dp2Px(float dp) {
        // Uses the system display density, so no context is needed; +0.5 rounds: 10 dp at density
        // 2.625 is 26.25 + 0.5 = 26.75, giving 26.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }

    public static int parseInt(String str) {
        try {
            // Surrounding spaces are trimmed; null, empty or non-numeric text gives 0 instead of
            // an exception.
            return Integer.parseInt(str.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    // Distance between (x1, y1) and (x2, y2).
    public static float spacing(float x1, float y1, float x2, float y2) {
        return (float) Math.hypot(x2 - x1, y2 - y1);
    }

    // Angle in degrees of the line from (x1, y1) to (x2, y2).
    public static float rotation(float x1, float y1, float x2, float y2) {
        // atan2 gives angles from -180 to 180 degrees.
        return (float) Math.toDegrees(Math.atan2(y2 - y1, x2 - x1));
    }

    public static float clamp(float value, float min, float max) {
        // When min is above max, the result is min.
        return Math.max(min, Math.min(max, value));
    }

    // x of the point at height y on the line through (x1, y1) and (x2, y2).
    public static float getXPos(float y, float x1, float y1, float x2, float y2) {
        // A horizontal line has no single x for a height, so its first point stands in and the
        // division by zero is avoided.
        if (y1 == y2) {
            return x1;
        }
        // Line (0,0)-(10,20) at y 5: 0 + 5 * 10 / 20 = 2.5.
        return x1 + (y - y1) * (x2 - x1) / (y2 - y1);
    }

    public static void changeAppBrightness(Activity activity, float brightness) {
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        // A value from 0 to 1 overrides brightness for this window only; a negative value returns
        // control to the system setting.
        lp.screenBrightness = brightness;
        activity.getWindow().setAttributes(lp);
    }

    // Deletes a file or a folder with everything in it.
    public static void deletePath(String path) {
        deleteFile(new File(path));
    }

    private static void deleteFile(File file) {
        // listFiles gives null for a plain file, which ends the recursion; children go first
        // because a folder must be empty to delete.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        file.delete();
    }

    // The PNG and JPG files of a folder, newest first.
    public static List<PicFile> getPicFiles(String folder) {
        List<PicFile> list = new ArrayList<PicFile>();
        File[] files = new File(folder).listFiles();
        if (files == null) {
            return list;
        }
        // Sorted by modified time before filtering, so the list comes out newest first.
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        for (File file : files) {
            String name = file.getName().toLowerCase();
            // Only plain files whose lower-case name ends in .png, .jpg or .jpeg are kept.
            if (file.isFile() && (name.endsWith(".png") || name.endsWith(".jpg") || name.endsWith(".jpeg"))) {
                list.add(new PicFile(file.getAbsolutePath()));
            }
        }
        return list;
    }

    // A modal spinner over the given screen; hideLoading closes it.
    public static void showLoading(Context ctx) {
        // Closes the previous spinner first so at most one is ever open.
        hideLoading();
        loadingDialog = new Dialog(ctx);
        loadingDialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        // A transparent window background leaves only the spinner visible.
        loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        loadingDialog.addContentView(new ProgressBar(ctx), new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Not cancelable, so Back cannot close it; only hideLoading does.
        loadingDialog.setCancelable(false);
        loadingDialog.show();
    }

    public static void hideLoading() {
        if (loadingDialog != null) {
            // dismiss can throw once the activity's window is gone, and that must not crash the
            // caller.
            try {
                loadingDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            loadingDialog = null;
        }
    }
}
