package com.sytetra.android.BeMakeup.libapi;

import com.makeupeditor.makeup.R;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;

/**
 * Talks to the app's server, whose base URL (ending in "/") is the string resource server_url.
 *   GET <base>version?app=<key>  answers JSON {"version":N,"message":"..","url":"..","force":false}
 *   GET <base>launch?app=<key>&offline=<n>&first=<0|1>  (the answer is ignored)
 */
@SuppressWarnings("deprecation")
public class LibNet {
    private static final int TIMEOUT_MS = 3000;
    private static String appKey = "";

    public static void init(String key) {
        appKey = key;
    }

    private static String get(String request) throws IOException {
        URL url = new URL(AppUtil.getStringRS(R.string.server_url) + request);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(TIMEOUT_MS);
        conn.setReadTimeout(TIMEOUT_MS);
        try (InputStream in = conn.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Asks the server for the newest version. When it is newer than the installed versionCode, returns
     * [message, url, force] with force "1" (must update) or "0"; otherwise, or when the server can't be
     * reached or answers something else, null. Blocks: call it off the UI thread.
     */
    public static List<String> doCheckNewVersion() {
        try {
            JSONObject answer = new JSONObject(get("version?app=" + URLEncoder.encode(appKey, "UTF-8")));
            int installed = AppUtil.context.getPackageManager()
                    .getPackageInfo(AppUtil.context.getPackageName(), 0).versionCode;
            if (answer.getInt("version") <= installed) {
                return null;
            }
            return Arrays.asList(answer.optString("message", ""), answer.optString("url", ""),
                    answer.optBoolean("force", false) ? "1" : "0");
        } catch (Exception e) {
            Log.d("LibNet", "No version answer: " + e);
            return null;
        }
    }

    // Reports a launch (the offline streak before it, and whether it is the first) on a background thread.
    public static void logLaunchApp(final int offlineCount, final boolean firstLaunch) {
        new Thread() {
            @Override
            public void run() {
                try {
                    get("launch?app=" + URLEncoder.encode(appKey, "UTF-8") + "&offline=" + offlineCount
                            + "&first=" + (firstLaunch ? 1 : 0));
                } catch (Exception e) {
                    Log.d("LibNet", "Launch not reported: " + e);
                }
            }
        }.start();
    }
}
