// Stand-in for the GPU filter library's camera renderer (GL can't run here): it holds the camera
// and the current filter and draws nothing; no GLSurfaceView renderer is set.
package com.texfilter;

import android.content.Context;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;

public class TexImage {

    private Camera camera;
    private TexFilter filter = new TexFilter();

    public TexImage(Context context) {
    }

    /** The GPU library renders the preview into this view; the stand-in draws nothing. */
    public void setGLSurfaceView(GLSurfaceView view) {
    }

    public void setUpCamera(Camera camera, int degrees, boolean flipHorizontal, boolean flipVertical) {
        this.camera = camera;
    }

    public void releaseCamera(Camera camera) {
        if (this.camera == camera) {
            this.camera = null;
        }
    }

    public void setFilter(TexFilter filter) {
        this.filter = filter;
    }
}
