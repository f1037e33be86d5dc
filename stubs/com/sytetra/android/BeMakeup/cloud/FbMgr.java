// Stand-in for Facebook sign-in and sharing: never signed in; signIn reports onLoginFailed and the
// shares report onResult(false, ...). It unlocks nothing.
package com.sytetra.android.BeMakeup.cloud;

import android.content.Context;
import android.content.Intent;

public class FbMgr {
    public interface AuthListener {
        void onLoginSuccess(String name);

        void onLoginFailed(String error);

        void onResult(boolean success, String message);
    }

    private static final String UNAVAILABLE = "Facebook is not available";
    private static FbMgr instance = null;
    private static AuthListener listener = null;

    public static FbMgr getInstance() {
        if (instance == null) {
            instance = new FbMgr();
        }
        return instance;
    }

    public static void init(Context context, boolean goldVersion) {
    }

    public static void setContext(Context context) {
    }

    public static void setAuthListener(AuthListener authListener) {
        listener = authListener;
    }

    public static boolean isSignedIn() {
        return false;
    }

    public static String getUserName() {
        return "";
    }

    public static void signIn() {
        if (listener != null) {
            listener.onLoginFailed(UNAVAILABLE);
        }
    }

    public static void signOut() {
    }

    public static void shareOnWall(String message, String link) {
        if (listener != null) {
            listener.onResult(false, UNAVAILABLE);
        }
    }

    public static void postPhotoToWall(String photoPath, String comment) {
        if (listener != null) {
            listener.onResult(false, UNAVAILABLE);
        }
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
