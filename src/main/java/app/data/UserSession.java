/*
 * Keeps the signed-in account's name, credentials, server and expiry in the "user_session"
 * SharedPreferences file, reached through the application context on each call. save writes all
 * five keys in one apply, so reads in this process see them at once, and clear removes every key.
 * An account counts as signed in while a username is stored.
 */
package app.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenvizo.xtreamproiptv.player.DemoApplication;

/**
 * The signed-in account, kept in SharedPreferences.
 */
public final class UserSession {
    public static final UserSession instance = new UserSession();

    private UserSession() {
    }

    private SharedPreferences prefs() {
        return DemoApplication.getAppContext().getSharedPreferences("user_session", Context.MODE_PRIVATE);
    }

    public void save(String displayName, String username, String password, String serverUrl, String expiry) {
        prefs().edit().putString("display_name", displayName).putString("username", username)
                .putString("password", password).putString("server_url", serverUrl)
                .putString("expiry", expiry).apply();
    }

    public boolean isLoggedIn() {
        // Only the username decides this; LoginActivity stores it trimmed and non-empty.
        return getUsername() != null;
    }

    public void clear() {
        prefs().edit().clear().apply();
    }

    public String getDisplayName() {
        return prefs().getString("display_name", null);
    }

    public String getUsername() {
        return prefs().getString("username", null);
    }

    public String getPassword() {
        return prefs().getString("password", null);
    }

    public String getServerUrl() {
        return prefs().getString("server_url", null);
    }

    /** The account's expiry in seconds since 1970, or null when it has none. */
    public String getExpiry() {
        return prefs().getString("expiry", null);
    }
}
