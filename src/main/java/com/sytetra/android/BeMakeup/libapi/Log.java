package com.sytetra.android.BeMakeup.libapi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

// Debug log and debug toasts; both are on only when init is given debug = true (non-gold builds).
public class Log {
    private static boolean debug = false;
    private static Context context = null;

    public static void init(boolean isDebug, Context ctx) {
        debug = isDebug;
        context = ctx;
    }

    public static void d(String tag, String msg) {
        if (debug) {
            android.util.Log.d(tag, msg);
        }
    }

    // May be called off the UI thread: the toast is posted to the main looper.
    public static void showMsg(final String msg) {
        if (!debug || context == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
