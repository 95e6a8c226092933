package com.zenvizo.xtreamproiptv.utils;

import android.content.Context;
import android.view.View;

/**
 * Enlarges a view while it has focus, so that the focused control stands out on a TV.
 */
public class FocusAnimator implements View.OnFocusChangeListener {
    private final View view;
    private final long duration;

    public FocusAnimator(View view, Context context) {
        this.view = view;
        this.duration = context.getResources().getInteger(android.R.integer.config_shortAnimTime);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        float scale = hasFocus ? 1.1f : 1f;
        view.animate().scaleX(scale).scaleY(scale).setDuration(duration).start();
    }
}
