/*
 * Fetches an account's categories from an Xtream Codes style server and stores them, and signs the
 * account out. loadCategories reads the session's server, user and password, then on a new thread
 * calls fetchCategories. That method makes its callApi requests in turn and turns the answers into
 * CategoryModel objects through addCategories and category. The resulting list goes to DbHelper,
 * and the outcome goes to the listener. callApi builds the request URL, checks the HTTP status and
 * the account's auth flag, and returns the parsed JSON. logout clears the same session and stored
 * categories that loading fills.
 */
package com.zenvizo.xtreamproiptv.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import app.data.DbHelper;
import app.data.UserSession;
import app.ui.fragments.MovieRefreshListener;

import com.village.ott.R;
import com.zenvizo.xtreamproiptv.activities.LoginActivity;
import com.zenvizo.xtreamproiptv.models.CategoryModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Talks to the account's server (Xtream Codes style player_api.php) and keeps its categories.
 */
public final class CategoryLoader {
    private CategoryLoader() {
    }

    /**
     * Off the main thread, fetches the stored account's live, movie, series and catch-up
     * categories and replaces the stored ones with them, then tells the listener on the main
     * thread. A failure keeps the stored categories. The app only asks for "all" of them.
     */
    public static void loadCategories(Context context, String type, MovieRefreshListener listener) {
        // Only the application context goes into the thread, so a running fetch doesn't keep the
        // calling activity alive.
        Context appContext = context.getApplicationContext();
        // The listener is called through the main looper, so its code runs on the UI thread and
        // not on the worker thread.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        // The account is read on the calling thread before the thread starts, so one fetch uses
        // one set of credentials even if the session changes meanwhile.
        String serverUrl = UserSession.instance.getServerUrl();
        String username = UserSession.instance.getUsername();
        String password = UserSession.instance.getPassword();
        new Thread(() -> {
            try {
                List<CategoryModel> categories = fetchCategories(serverUrl, username, password, appContext.getString(R.string.all));
                new DbHelper(appContext).replaceCategories(categories);
                mainHandler.post(listener::onRefreshed);
            } catch (IOException | JSONException | ClassCastException e) {
                // ClassCastException is caught because an answer that isn't a JSON array fails the
                // casts in fetchCategories. A null message reaches the listener as the text "null"
                // through String.valueOf.
                mainHandler.post(() -> listener.onRefreshFailed(String.valueOf(e.getMessage())));
            }
        }).start();
    }

    /**
     * Builds the list in a fixed order: live, movie, series, then catch-up. Any failed call or
     * cast aborts the whole fetch, so no partial list is returned.
     */
    private static List<CategoryModel> fetchCategories(String serverUrl, String username, String password, String allName)
            throws IOException, JSONException {
        List<CategoryModel> categories = new ArrayList<>();
        // Kept in a variable because the catch-up step reuses it to look up category names.
        JSONArray live = (JSONArray) callApi(serverUrl, username, password, "get_live_categories");
        addCategories(categories, live, "live");
        addCategories(categories, (JSONArray) callApi(serverUrl, username, password, "get_vod_categories"), "movie");
        addCategories(categories, (JSONArray) callApi(serverUrl, username, password, "get_series_categories"), "series");

        // Catch-up: the live categories that hold streams with an archive, under the All entry.
        JSONArray streams = (JSONArray) callApi(serverUrl, username, password, "get_live_streams");
        // Ids of the categories with at least one archived stream; repeated ids collapse into one
        // entry.
        Set<String> archived = new HashSet<>();
        for (int i = 0; i < streams.length(); i++) {
            JSONObject stream = streams.getJSONObject(i);
            // optInt gives 0 for a missing or non-numeric field, so only an explicit 1 counts.
            if (stream.optInt("tv_archive") == 1) {
                archived.add(stream.optString("category_id"));
            }
        }
        // Without any archived stream, no tv_archive entry is added, not even All. Example:
        // streams archived in categories 3 and 7 give All (-1), then 3 and 7 in the order the live
        // list has them.
        if (!archived.isEmpty()) {
            categories.add(category("-1", allName, "tv_archive"));
            for (int i = 0; i < live.length(); i++) {
                JSONObject item = live.getJSONObject(i);
                if (archived.contains(item.optString("category_id"))) {
                    categories.add(category(item.optString("category_id"), item.optString("category_name"), "tv_archive"));
                }
            }
        }
        return categories;
    }

    private static void addCategories(List<CategoryModel> categories, JSONArray items, String type) throws JSONException {
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            categories.add(category(item.optString("category_id"), item.optString("category_name"), type));
        }
    }

    private static CategoryModel category(String id, String name, String type) {
        CategoryModel category = new CategoryModel();
        category.setCategoryId(id);
        category.setCategoryName(name);
        category.setCategoryType(type);
        return category;
    }

    /**
     * Calls player_api.php for the account, with the action when one is given, and returns the
     * parsed answer. A refused account and any answer but 200 throw IOException.
     */
    public static Object callApi(String serverUrl, String username, String password, String action)
            throws IOException, JSONException {
        String url = serverUrl.replaceAll("/+$", "") + "/player_api.php?username=" + URLEncoder.encode(username, "UTF-8")
                + "&password=" + URLEncoder.encode(password, "UTF-8") + (action != null ? "&action=" + action : "");
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Both limits are 15 s. The read limit applies to each wait for data, not to the whole
        // body.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try {
            // A non-200 status also passes through the finally block, so the connection is
            // disconnected on that path too.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                // Copies the body in 8 KB chunks until the stream ends.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
            }
            // nextValue returns a JSONObject or a JSONArray depending on the text, so each caller
            // casts to what its action returns.
            Object answer = new JSONTokener(new String(body.toByteArray(), StandardCharsets.UTF_8)).nextValue();
            // Only an object with a user_info member is checked; arrays such as category lists
            // pass through. A user_info without auth reads as 0 and is refused.
            JSONObject userInfo = answer instanceof JSONObject ? ((JSONObject) answer).optJSONObject("user_info") : null;
            if (userInfo != null && userInfo.optInt("auth") != 1) {
                throw new IOException("account refused");
            }
            return answer;
        } finally {
            connection.disconnect();
        }
    }

    /** Clears the stored account and categories and returns to sign-in as a new task. */
    public static void logout(Context context) {
        // The session and stored categories are cleared before the sign-in screen starts, so it
        // opens with no account.
        UserSession.instance.clear();
        new DbHelper(context).clearCategories();
        // NEW_TASK lets a non-activity context start the screen. CLEAR_TASK drops the existing
        // back stack, so Back can't return to the signed-in screens.
        context.startActivity(new Intent(context, LoginActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }
}
