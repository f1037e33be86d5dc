package com.sytetra.android.BeMakeup;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * View animations for bars and messages. The callers set the visibility themselves.
 */
public class AnimLib {

    /** The side a view flies in from or out to. */
    public enum Direction {
        BOTTOM
    }

    /** Slides the view in from outside the given side to its place. */
    public static void flyIn(View view, int duration, Direction direction) {
        start(view, new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0), duration, false);
    }

    /** Slides the view from its place out past the given side. */
    public static void flyOut(View view, int duration, Direction direction) {
        start(view, new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1), duration, false);
    }

    public static void fadeIn(View view, int duration) {
        start(view, new AlphaAnimation(0, 1), duration, false);
    }

    /** Fades the view out and keeps it transparent until its next animation. */
    public static void fadeOut(View view, int duration) {
        start(view, new AlphaAnimation(1, 0), duration, true);
    }

    private static void start(View view, Animation anim, int duration, boolean fillAfter) {
        anim.setDuration(duration);
        anim.setFillAfter(fillAfter);
        view.startAnimation(anim);
    }
}
