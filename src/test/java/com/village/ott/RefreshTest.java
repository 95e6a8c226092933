/*
 * Checks the drawer's "Refresh Movie Data" entry and the Logout entry. A refresh fetches
 * categories from a StubIptvServer into the DbHelper database and ends with a toast, and whether a
 * tv_archive category was stored decides whether the menu offers Catch Up. Every refresh opens a
 * new dashboard, taps the entry and waits on the main looper for the toast, because the fetch
 * finishes later. Failed refreshes must leave the stored categories as they were.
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
import android.content.Intent;

import app.data.DbHelper;
import app.data.UserSession;

import com.zenvizo.xtreamproiptv.activities.LoginActivity;

import iptv.StubIptvServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class RefreshTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Reads the same category database that the refresh writes, to check its result directly.
     */
    private final DbHelper db = new DbHelper(app);

    private void refreshAndWaitFor(String message) {
        // Resetting first means the wait ends on this refresh's toast, not on one left over from
        // an earlier step.
        ShadowToast.reset();
        openDashboard();
        tap("Refresh Movie Data");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(message, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshStoresTheCategoriesAndOffersCatchUp() throws Exception {
        StubIptvServer server = TestSupport.startServer();
        try {
            signIn("Jane", TestSupport.url(server));
            openDashboard();
            // Before any refresh the database holds no tv_archive category, so the menu has no
            // Catch Up.
            assertFalse(menu().contains("Catch Up"));
            refreshAndWaitFor(app.getString(R.string.refresh_done));
        } finally {
            server.stop();
        }
        assertTrue(db.hasCategory("10", "movie", "movie"));
        assertTrue(db.hasCategory("20", "series", "series"));
        assertTrue(db.hasCategory("2", "live", "live"));
        // Only News has a stream with an archive.
        assertTrue(db.hasCategory("1", "tv_archive", "tv_archive"));
        assertFalse(db.hasCategory("2", "tv_archive", "tv_archive"));
        openDashboard();
        // In phone mode Catch Up follows "Local Player" and "Recording", so it sits at index 2.
        assertEquals("Catch Up", menu().get(2));
    }

    @Test
    public void refreshWithoutArchivesOrServerOffersNoCatchUpAndKeepsCategories() throws Exception {
        File data = File.createTempFile("iptv", ".properties");
        data.deleteOnExit();
        // Copies the stub data with every "tv_archive":1 turned into 0, so no stream has an
        // archive and the refresh finds no catch-up category.
        Files.write(data.toPath(), new String(Files.readAllBytes(Paths.get(TestSupport.DATA)))
                .replace("\"tv_archive\":1", "\"tv_archive\":0").getBytes());
        // Port 0 lets the system pick a free port; TestSupport.url reads the actual port back from
        // the server.
        StubIptvServer server = new StubIptvServer(0, data.getPath());
        try {
            signIn("Jane", TestSupport.url(server));
            refreshAndWaitFor(app.getString(R.string.refresh_done));
            assertFalse(db.hasCategory("-1", "tv_archive", "tv_archive"));
            assertTrue(db.hasCategory("10", "movie", "movie"));

            // Keeps the server URL but stores a wrong password, so the stub refuses the account
            // with auth 0.
            UserSession.instance.save("Jane", "demo", "wrong", TestSupport.url(server), null);
            refreshAndWaitFor(app.getString(R.string.refresh_failed, "account refused"));
            // The refused refresh keeps the movie category stored by the successful refresh before
            // it.
            assertTrue(db.hasCategory("10", "movie", "movie"));
        } finally {
            server.stop();
        }
        // The credentials are right again, but the server is stopped, so this refresh fails on the
        // connection. Only the message prefix is compared, because the reason text varies.
        signIn("Jane", TestSupport.url(server));
        ShadowToast.reset();
        openDashboard();
        tap("Refresh Movie Data");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.refresh_failed, "")));
        assertTrue(db.hasCategory("10", "movie", "movie"));
        assertFalse(menu().contains("Catch Up"));
    }

    @Test
    public void logoutClearsTheAccountAndReturnsToSignIn() {
        signIn("Jane", "http://127.0.0.1:1");
        com.zenvizo.xtreamproiptv.models.CategoryModel movie = new com.zenvizo.xtreamproiptv.models.CategoryModel();
        movie.setCategoryId("10");
        movie.setCategoryType("movie");
        // Stores one movie category so the test can check that logout also empties the database.
        db.replaceCategories(java.util.Collections.singletonList(movie));
        openDashboard();
        tap("Logout");
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
        // assertEquals requires exactly these two flags, which start LoginActivity in a new task
        // that replaces the old one.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, started.getFlags());
        assertNull(UserSession.instance.getUsername());
        assertFalse(db.hasCategory("10", "movie", "movie"));
    }
}
