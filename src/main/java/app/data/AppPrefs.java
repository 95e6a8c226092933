package app.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenvizo.xtreamproiptv.player.DemoApplication;

/**
 * The app's settings, kept in SharedPreferences.
 */
public final class AppPrefs {
    public static final AppPrefs instance = new AppPrefs();

    private AppPrefs() {
    }

    private SharedPreferences prefs() {
        return DemoApplication.getAppContext().getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
    }

    public boolean isRecordingEnabled() {
        return prefs().getBoolean("recording_enabled", false);
    }

    /** "xtream code api" or "xtream code m3u"; null before the first sign-in. */
    public String getPlaylistType() {
        return prefs().getString("playlist_type", null);
    }

    public void setPlaylistType(String playlistType) {
        prefs().edit().putString("playlist_type", playlistType).apply();
    }
}
