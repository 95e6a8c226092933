/*
 * Builds a sideways shake for a view: 8 dp out (16 px at density 2), repeated four times over 400
 * ms by CycleInterpolator, which starts and ends at rest.
 */
package com.zenvizo.xtreamproiptv.utils;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;

/**
 * The short sideways shake that marks a field with an error.
 */
public final class ShakeAnimations {
    public static final ShakeAnimations instance = new ShakeAnimations();

    private ShakeAnimations() {
    }

    public Animation createShake(Context context) {
        float distance = 8 * context.getResources().getDisplayMetrics().density;
        Animation shake = new TranslateAnimation(0, distance, 0, 0);
        shake.setDuration(400);
        shake.setInterpolator(new CycleInterpolator(4));
        return shake;
    }
}
