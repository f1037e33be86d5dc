// Stand-in for the house-ad promotions manager (news banner, news feed, popup): has no items.
package com.sytetra.android.BeMakeup.libapi;

public class NewsMgr {
    private static NewsMgr instance = null;

    public static NewsMgr getInstance() {
        if (instance == null) {
            instance = new NewsMgr();
        }
        return instance;
    }

    public static void init(String path) {
    }

    public static void doGetNewsConfig(int type) {
    }

    public static NewsItem getNextPopups(boolean withBanner) {
        return null;
    }

    public static NewsItem getNextNews() {
        return null;
    }

    public static NewsItem getNextFeeds() {
        return null;
    }
}
