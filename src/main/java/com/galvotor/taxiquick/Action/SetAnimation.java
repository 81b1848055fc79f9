package com.galvotor.taxiquick.Action;

import android.animation.Animator;
import android.app.Activity;
import android.view.View;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

public class SetAnimation {

    Activity activity;

    public SetAnimation(Activity activity) {
        this.activity = activity;
    }

    /**
     * Plays technique on the activity's view with id viewId. repeat plays it without end; listener
     * may be null. A missing view plays nothing.
     */
    public void animation(Techniques technique, int viewId, long duration, long delay, boolean repeat,
                          Animator.AnimatorListener listener) {
        View view = activity.findViewById(viewId);
        if (view == null) return;

        YoYo.AnimationComposer composer = YoYo.with(technique)
                .duration(duration)
                .delay(delay);
        if (repeat) composer.repeat(YoYo.INFINITE);
        if (listener != null) composer.withListener(listener);
        composer.playOn(view);
    }
}
