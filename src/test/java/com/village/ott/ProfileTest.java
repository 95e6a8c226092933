/*
 * Drives the sign-in screen and the dashboard drawer's profile fragment under Robolectric and
 * checks what they store, show and start. The sign-in tests fill LoginActivity and talk to a
 * StubIptvServer on a local port. The other tests skip the network: they store the account
 * directly with TestSupport.signIn, build a fresh dashboard with openDashboard and read the drawer
 * menu through TestSupport.menu. The singletons UserSession, AppPrefs and PurchaseManager, and the
 * category database, carry state from one step of a test to the next, so a step that changes them
 * opens a new dashboard to see the effect.
 */
package com.village.ott;

import static com.village.ott.TestSupport.menu;
import static com.village.ott.TestSupport.openDashboard;
import static com.village.ott.TestSupport.signIn;
import static com.village.ott.TestSupport.tap;
import static com.village.ott.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.data.AppPrefs;
import app.data.DbHelper;
import app.data.UserSession;
import app.ui.fragments.ProfileFragment;

import com.zenvizo.xtreamproiptv.activities.AccountInfoActivity;
import com.zenvizo.xtreamproiptv.activities.DashboardActivity;
import com.zenvizo.xtreamproiptv.activities.LoginActivity;
import com.zenvizo.xtreamproiptv.activities.ParentalControlActivity;
import com.zenvizo.xtreamproiptv.activities.SettingActivity;
import com.zenvizo.xtreamproiptv.activities.StreamWithCatActivity;
import com.zenvizo.xtreamproiptv.models.CategoryModel;
import com.zenvizo.xtreamproiptv.ndplayer.activities.MainActivity;
import com.zenvizo.xtreamproiptv.utils.PurchaseManager;

import iptv.StubIptvServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    /**
     * Source of string resources, shared preferences and system services, so expected texts are
     * built the same way the app builds them.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // PurchaseManager.manager is a static instance that outlives a test, and
        // menuFollowsDeviceRecordingPurchaseAndCatchUp sets it to purchased; resetting here keeps
        // the next test on the unpaid menu.
        PurchaseManager.manager.setPurchased(false);
    }

    /**
     * Fills every field of a new sign-in screen and presses the login button, with the display
     * name fixed to "Jane". It returns the activity so the caller can read field errors or whether
     * the activity finished; a sign-in over the network completes later, so callers wait on the
     * main looper.
     */
    private LoginActivity fillLogin(String username, String password, String serverUrl) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.etDisplayName)).setText("Jane");
        ((EditText) login.findViewById(R.id.etUsername)).setText(username);
        ((EditText) login.findViewById(R.id.etPassword)).setText(password);
        ((EditText) login.findViewById(R.id.etServerUrl)).setText(serverUrl);
        login.findViewById(R.id.btnLogin).performClick();
        return login;
    }

    @Test
    public void signInStoresTheAccountAndOpensTheDashboard() throws Exception {
        StubIptvServer server = TestSupport.startServer();
        try {
            LoginActivity login = fillLogin("demo", "demo123", TestSupport.url(server));
            // waitFor idles the main looper in 50 ms steps until the activity finishes, failing
            // after 20 s of real time.
            waitFor(login::isFinishing);
            assertEquals(DashboardActivity.class.getName(),
                    shadowOf(login).getNextStartedActivity().getComponent().getClassName());
            assertEquals("demo", UserSession.instance.getUsername());
            // The expiry is the exp_date that the stub server returns inside user_info, stored as
            // the raw number string.
            assertEquals("1893499200", UserSession.instance.getExpiry());
            assertEquals("xtream code api", AppPrefs.instance.getPlaylistType());
        } finally {
            // Stopping in finally frees the port even when an assertion above fails.
            server.stop();
        }
        // With an account stored, the launcher goes straight on to the dashboard.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(again.isFinishing());
        assertEquals(DashboardActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signInRefusalsStoreNothing() throws Exception {
        LoginActivity empty = fillLogin("demo", "", "");
        // The username was given, so it carries no error; only the two blank fields are flagged.
        assertNull(((EditText) empty.findViewById(R.id.etUsername)).getError());
        assertEquals(app.getString(R.string.required), ((EditText) empty.findViewById(R.id.etPassword)).getError().toString());
        assertEquals(app.getString(R.string.required), ((EditText) empty.findViewById(R.id.etServerUrl)).getError().toString());

        StubIptvServer server = TestSupport.startServer();
        String serverUrl = TestSupport.url(server);
        try {
            fillLogin("demo", "wrong", serverUrl);
            // The stub answers a wrong password with auth 0, and the screen reports that as a
            // toast that arrives only after the request returns.
            waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals(app.getString(R.string.login_failed, "account refused"), ShadowToast.getTextOfLatestToast());
        } finally {
            server.stop();
        }
        // Clears the previous toast so that the next waitFor cannot be satisfied by the refusal
        // message.
        ShadowToast.reset();
        // The server was stopped above, so the same URL now refuses connections. The failure
        // reason in the toast varies, so only the text up to the reason is compared.
        LoginActivity unreachable = fillLogin("demo", "demo123", serverUrl);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.login_failed, "")));
        assertFalse(unreachable.isFinishing());
        assertNull(UserSession.instance.getUsername());
    }

    @Test
    public void headerShowsTheAccountAndItsArrowOpensAccountInfo() {
        // Port 1 on the loopback address is not served, so the header must come from the stored
        // session alone.
        signIn("Jane", "http://127.0.0.1:1");
        DashboardActivity activity = openDashboard();
        View view = ProfileFragment.getInstance().getView();
        assertEquals("Jane", ((TextView) view.findViewById(R.id.tvName)).getText().toString());
        // The "Name:" line shows the display name when one is stored;
        // headerFallsBackToTheUsernameAndHidesExpiryForM3u covers the empty case.
        assertEquals("Name: Jane", ((TextView) view.findViewById(R.id.tvUsername)).getText().toString());
        // The stored expiry "1893499200" is shown formatted as a date.
        assertEquals("Expiry Date: 01 Jan 2030", ((TextView) view.findViewById(R.id.tvURL)).getText().toString());
        assertEquals(View.GONE, view.findViewById(R.id.tvManageProfile).getVisibility());

        // The arrow both starts AccountInfoActivity and closes the drawer; drawerOpen steps the
        // drawer animation for 100 frames of 16 ms before reading its state.
        view.findViewById(R.id.iv_next).performClick();
        assertEquals(AccountInfoActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(TestSupport.drawerOpen(activity));
    }

    @Test
    public void headerFallsBackToTheUsernameAndHidesExpiryForM3u() {
        // An empty display name makes the header fall back to the stored username "demo".
        signIn("", "http://127.0.0.1:1");
        AppPrefs.instance.setPlaylistType("xtream code m3u");
        openDashboard();
        View view = ProfileFragment.getInstance().getView();
        assertEquals("Name: demo", ((TextView) view.findViewById(R.id.tvUsername)).getText().toString());
        assertEquals(View.GONE, view.findViewById(R.id.tvURL).getVisibility());
        // The arrow is INVISIBLE rather than GONE, so it still takes up its space in the header
        // row.
        assertEquals(View.INVISIBLE, view.findViewById(R.id.iv_next).getVisibility());
    }

    @Test
    public void menuFollowsDeviceRecordingPurchaseAndCatchUp() {
        signIn("Jane", "http://127.0.0.1:1");
        openDashboard();
        // Default phone menu with 14 entries: no Catch Up, because the database holds no
        // tv_archive category yet.
        assertEquals(Arrays.asList("Local Player", "Recording", "Playlist", "Refresh Movie Data", "Settings",
                "Parental Control", "External Player", "Player Selection", "Themes", "Language", "Speed Test",
                "In-App Purchase", "About", "Logout"), menu());
        assertTrue(((RecyclerView) ProfileFragment.getInstance().getView().findViewById(R.id.recyclerView))
                .getLayoutManager() instanceof LinearLayoutManager);
        // GridLayoutManager extends LinearLayoutManager, so the check above alone would not rule
        // out a grid.
        assertFalse(((RecyclerView) ProfileFragment.getInstance().getView().findViewById(R.id.recyclerView))
                .getLayoutManager() instanceof GridLayoutManager);

        // TV: no local player, a grid; recording flag set; purchased.
        shadowOf((UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE))
                .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        // Writes the flag straight into the "app_prefs" file that the app reads, rather than going
        // through AppPrefs.
        app.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit().putBoolean("recording_enabled", true).apply();
        PurchaseManager.manager.setPurchased(true);
        CategoryModel all = new CategoryModel();
        all.setCategoryId("-1");
        all.setCategoryType("tv_archive");
        // One stored category with id "-1" and type "tv_archive" is enough to make the menu offer
        // Catch Up.
        new DbHelper(app).replaceCategories(Collections.singletonList(all));
        // A new dashboard is built so that the menu is computed from the TV mode, preference,
        // purchase and category set above.
        openDashboard();
        List<String> tv = menu();
        // Compared with the phone menu, "Local Player", "Recording", "In-App Purchase" and "About"
        // drop out and "Catch Up" comes first.
        assertEquals(Arrays.asList("Catch Up", "Playlist", "Refresh Movie Data", "Settings", "Parental Control",
                "External Player", "Player Selection", "Themes", "Language", "Speed Test", "Logout"), tv);
        assertTrue(((RecyclerView) ProfileFragment.getInstance().getView().findViewById(R.id.recyclerView))
                .getLayoutManager() instanceof GridLayoutManager);

        // The same stored catch-up categories don't count for an m3u playlist.
        AppPrefs.instance.setPlaylistType("xtream code m3u");
        openDashboard();
        assertFalse(menu().contains("Catch Up"));
    }

    @Test
    public void menuEntriesOpenTheirScreensAndCloseTheDrawer() {
        signIn("Jane", "http://127.0.0.1:1");
        // The stored catch-up category makes "Catch Up" appear, so the loop below can tap it.
        CategoryModel all = new CategoryModel();
        all.setCategoryId("-1");
        all.setCategoryType("tv_archive");
        new DbHelper(app).replaceCategories(Collections.singletonList(all));
        DashboardActivity activity = openDashboard();
        Object[][] entries = {{"Local Player", MainActivity.class}, {"Settings", SettingActivity.class},
                {"Parental Control", ParentalControlActivity.class}, {"Catch Up", StreamWithCatActivity.class},
                {"Playlist", StreamWithCatActivity.class}};
        // Each tap closes the drawer, which the loop asserts, so the drawer is reopened, without
        // animation, before every entry.
        for (Object[] entry : entries) {
            ((androidx.drawerlayout.widget.DrawerLayout) activity.findViewById(R.id.drawerLayout))
                    .openDrawer(androidx.core.view.GravityCompat.START, false);
            tap((String) entry[0]);
            // getNextStartedActivity removes the intent it returns, so each pass reads the intent
            // of its own tap.
            Intent started = shadowOf(app).getNextStartedActivity();
            assertEquals(entry[0].toString(), ((Class<?>) entry[1]).getName(), started.getComponent().getClassName());
            assertFalse(entry[0].toString(), TestSupport.drawerOpen(activity));
            if (entry[1] == StreamWithCatActivity.class) {
                CategoryModel model = (CategoryModel) started.getSerializableExtra("model");
                assertEquals("-1", model.getCategoryId());
                // Catch Up and Playlist open the same screen, both with category id "-1"; only the
                // category type in the "model" extra tells them apart.
                assertEquals(entry[0].equals("Catch Up") ? "tv_archive" : "playlist", model.getCategoryType());
            }
        }
    }
}
