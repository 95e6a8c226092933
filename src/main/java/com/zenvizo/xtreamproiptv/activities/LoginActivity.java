/*
 * Signs the user in and stores the account, or goes straight to the dashboard when a username is
 * already stored. A tap on the login button reads the form and asks the server for the account's
 * user_info on a worker thread. The outcome is posted to the main thread: on success the session
 * and playlist type are saved and the dashboard opens, and on failure an error message shows.
 * Nothing is stored unless the server's answer parses.
 */
package com.zenvizo.xtreamproiptv.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import app.data.AppPrefs;
import app.data.UserSession;

import com.village.ott.R;
import com.zenvizo.xtreamproiptv.utils.CategoryLoader;
import com.zenvizo.xtreamproiptv.utils.MessageUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * Sign-in to an Xtream Codes style server; the app's start while no account is stored.
 */
public class LoginActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (UserSession.instance.isLoggedIn()) {
            openDashboard();
            // Returning here skips the login layout, since openDashboard has already finished this
            // activity.
            return;
        }
        setContentView(R.layout.activity_login);
        findViewById(R.id.btnLogin).setOnClickListener(v -> login());
    }

    private void login() {
        String displayName = ((EditText) findViewById(R.id.etDisplayName)).getText().toString().trim();
        String username = required(R.id.etUsername);
        String password = required(R.id.etPassword);
        String serverUrl = required(R.id.etServerUrl);
        // All empty fields are marked before this returns, because each required call runs before
        // the check.
        if (username == null || password == null || serverUrl == null) {
            return;
        }
        Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                JSONObject userInfo = ((JSONObject) CategoryLoader.callApi(serverUrl, username, password, null))
                        .getJSONObject("user_info");
                // A JSON null exp_date is kept as null, which UserSession reads as no expiry.
                String expiry = userInfo.isNull("exp_date") ? null : userInfo.getString("exp_date");
                mainHandler.post(() -> {
                    UserSession.instance.save(displayName, username, password, serverUrl, expiry);
                    AppPrefs.instance.setPlaylistType("xtream code api");
                    openDashboard();
                });
            } catch (IOException | JSONException | ClassCastException e) {
                mainHandler.post(() -> MessageUtils.instance.showError(getString(R.string.login_failed, e.getMessage())));
            }
        }).start();
    }

    /** The field's text; an empty field is marked as required and gives null. */
    private String required(int fieldId) {
        EditText field = findViewById(fieldId);
        String value = field.getText().toString().trim();
        if (value.isEmpty()) {
            field.setError(getString(R.string.required));
            return null;
        }
        return value;
    }

    private void openDashboard() {
        startActivity(new Intent(this, DashboardActivity.class));
        finish();
    }
}
