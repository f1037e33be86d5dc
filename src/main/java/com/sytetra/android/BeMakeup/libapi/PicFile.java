package com.sytetra.android.BeMakeup.libapi;

// A photo file listed by AppUtil.getPicFiles.
public class PicFile {
    private final String path;

    public PicFile(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
