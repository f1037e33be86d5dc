// Stand-in for the ad network manager (banners, interstitials, native ads): shows no ads.
package com.sytetra.android.BeMakeup.libapi;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

public class AdsMgr {
    private static AdsMgr instance = null;

    public static AdsMgr getInstance() {
        if (instance == null) {
            instance = new AdsMgr();
        }
        return instance;
    }

    public static void init(Context context) {
    }

    public static void initGsAds(String appId, String unitId1, String unitId2) {
    }

    public static void showAdsBanner(Activity activity, ViewGroup layout) {
    }

    public static void showAdsInsters(Activity activity) {
    }

    public static void showClickAdsInsters(Activity activity) {
    }

    public static void showNativeAdContent(Activity activity, String unitId, int layoutId, ViewGroup layout) {
    }

    public static void showNativeAdInstall(Activity activity, String unitId, int layoutId, ViewGroup layout) {
    }
}
