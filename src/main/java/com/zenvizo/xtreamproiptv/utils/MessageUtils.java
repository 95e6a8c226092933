/*
 * Shows toasts through the application context, so callers need no activity. showMessage and
 * showSuccess are short, while showError stays on screen longer. The singleton exists for the two
 * instance methods.
 */
package com.zenvizo.xtreamproiptv.utils;

import android.widget.Toast;

import com.zenvizo.xtreamproiptv.player.DemoApplication;

/**
 * Short messages to the user, as toasts through the application's context.
 */
public final class MessageUtils {
    public static final MessageUtils instance = new MessageUtils();

    private MessageUtils() {
    }

    public static void showMessage(String message) {
        Toast.makeText(DemoApplication.getAppContext(), message, Toast.LENGTH_SHORT).show();
    }

    public void showSuccess(String message) {
        showMessage(message);
    }

    public void showError(String message) {
        Toast.makeText(DemoApplication.getAppContext(), message, Toast.LENGTH_LONG).show();
    }
}
