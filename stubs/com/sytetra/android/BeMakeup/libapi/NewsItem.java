// Stand-in for a house-ad promotion entry (see NewsMgr); none are ever made.
package com.sytetra.android.BeMakeup.libapi;

public class NewsItem {
    public String title;
    public int rate;
    public String packageName;
    public String imagePath;
    public String link;
}
