/*
 * Static helpers for device form factor, HTML text, the account's expiry date and clamping a long
 * to an int; only getExpiryDate reads the shared session.
 */
package com.zenvizo.xtreamproiptv.utils;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.text.Html;
import android.text.Spanned;

import app.data.UserSession;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class CommonUtils {
    private CommonUtils() {
    }

    public static boolean isTvDevice(Context context) {
        // A missing UiModeManager counts as not a TV.
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        return uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    public static boolean isTablet(Context context) {
        // Large and extra-large screen sizes both count as tablets.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static Spanned fromHtml(String html) {
        return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
    }

    /** The stored account's expiry (seconds since 1970) as a date, or null when it has none. */
    public static String getExpiryDate(Context context) {
        String expiry = UserSession.instance.getExpiry();
        if (expiry == null || expiry.isEmpty()) {
            return null;
        }
        try {
            // Seconds are multiplied by 1000 to get milliseconds. Locale.US keeps month names in
            // English on any device, and the date uses the device's time zone. Non-numeric text
            // gives null.
            return new SimpleDateFormat("dd MMM yyyy", Locale.US).format(new Date(Long.parseLong(expiry) * 1000L));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The value, held to the range of an int. */
    public static int safeLongToInt(long value) {
        // Example: 3,000,000,000 gives 2147483647, and -5 stays -5.
        return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, value));
    }
}
