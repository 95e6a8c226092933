/*
 * Shows a success or error message from string resources when a category refresh ends; the error
 * text includes the given reason.
 */
package app.ui.fragments;

import android.content.Context;

import com.village.ott.R;
import com.zenvizo.xtreamproiptv.utils.MessageUtils;

/**
 * Tells the user how a refresh of the account's categories ended.
 */
public class MovieRefreshListener {
    private final Context context;

    public MovieRefreshListener(Context context) {
        // The application context is kept, so holding this object does not keep an activity alive.
        this.context = context.getApplicationContext();
    }

    public void onRefreshed() {
        MessageUtils.instance.showSuccess(context.getString(R.string.refresh_done));
    }

    public void onRefreshFailed(String reason) {
        MessageUtils.instance.showError(context.getString(R.string.refresh_failed, reason));
    }
}
