package com.sytetra.android.BeMakeup.libapi;

// The feature lock, kept in PrefSave: a feature stays locked until setShared is called for it.
public class AppShare {
    public static final String LOCK_FEATURE = "Shared_Feature";
    private static AppShare instance = null;

    public static AppShare getInstance() {
        if (instance == null) {
            instance = new AppShare();
        }
        return instance;
    }

    public static void init() {
    }

    public static boolean isFeaLock(String feature) {
        return PrefSave.getInt(feature, 0) == 0;
    }

    public static void setShared(String feature) {
        PrefSave.setInt(feature, 1);
    }

    // Locks the feature again.
    public static void resetShared() {
        PrefSave.setInt(LOCK_FEATURE, 0);
    }

    // The unlock dialog always offers rating.
    public static boolean isShow5Star() {
        return true;
    }
}
