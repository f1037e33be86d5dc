package com.sytetra.android.BeMakeup.libapi;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

// System helpers: the app's storage folder, store and web pages, and photo share intents.
public class SysHelper {
    public static final String FILE_SCHEME = "file://";
    public static final String FACEBOOK_PAGE = "https://www.facebook.com/makeupeditor.makeup";
    public static final String GPLUS_PAGE = "https://plus.google.com/+MakeupEditor";
    public static final String INSTAGRAM_PACKAGE = "com.instagram.android";
    // The app's folder on shared storage, ending in "/"; set by init.
    public static String rootFolder = null;
    private static Context context = null;

    public static void init(Context ctx, String packageName) {
        context = ctx.getApplicationContext();
        rootFolder = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + packageName + "/";
    }

    // Creates rootFolder and the given sub folders in it.
    public static void createSaveFolder(String[] folders) {
        for (String folder : folders) {
            new File(rootFolder + folder).mkdirs();
        }
    }

    public static boolean hasInternet() {
        return AppUtil.hasInternet();
    }

    public static boolean isAppInstalled(String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void openBrowser(String url) {
        startActivity(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    // Opens a market:// link in the store app, or its Play web page when no store app is there.
    public static void openMarketStore(String url) {
        try {
            startActivity(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            openBrowser(url.replace("market://", "https://play.google.com/store/apps/"));
        }
    }

    public static void showFacebookLike() {
        openBrowser(FACEBOOK_PAGE);
    }

    public static void showGPlusLike() {
        openBrowser(GPLUS_PAGE);
    }

    // Sends the photo to Instagram, or opens Instagram's store page when it is not installed.
    public static void shareToInstagram(Context ctx, String path) {
        Intent intent = photoIntent(path);
        intent.setPackage(INSTAGRAM_PACKAGE);
        try {
            startActivity(ctx, intent);
        } catch (ActivityNotFoundException e) {
            openMarketStore("market://details?id=" + INSTAGRAM_PACKAGE);
        }
    }

    public static void sharePhotoChooser(Context ctx, String path) {
        startActivity(ctx, Intent.createChooser(photoIntent(path), "Share photo"));
    }

    private static Intent photoIntent(String path) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
        return intent;
    }

    private static void startActivity(Context ctx, Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }
}
