/*
 * Robolectric tests of ExternalVideoPlayerActivity, the player opened by other apps' media
 * intents. A local HttpServer serves a WAV body built by TestSupport. Each test opens the activity
 * on a URL of that server, drives its buttons and keys, and checks the player, overlays, dialogs
 * and toasts. laterServed lets a test make a path fail first and succeed later, which the retry
 * test needs. The server starts before each test and stops after it.
 */
package com.village.ott;

import static com.village.ott.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import app.iptv.core.common.storage.AppPreferences;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.sun.net.httpserver.HttpServer;
import com.zenvizo.xtreamproiptv.player.ExternalVideoPlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ExternalPlayerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    /**
     * volatile because the test thread sets it while the server's handler thread reads it.
     */
    private volatile boolean laterServed;

    /** Serves a WAV file at /media/song.wav, and at /later.wav once laterServed, on 127.0.0.1; anything else is not found. */
    @Before
    public void startServer() throws Exception {
        // Port 0 asks for any free port; viewing reads the real port back from the server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = TestSupport.wav(2000);
            String path = exchange.getRequestURI().getPath();
            boolean found = path.equals("/media/song.wav") || laterServed && path.equals("/later.wav");
            // A length of -1 means no body, so 404 answers end right after their headers.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            if (found) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private ExternalVideoPlayerActivity view(String path, String type) {
        return viewing(path, type).get();
    }

    /**
     * setup runs the activity through create, start and resume, so playback has begun before the
     * controller is returned.
     */
    private ActivityController<ExternalVideoPlayerActivity> viewing(String path, String type) {
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.parse("http://127.0.0.1:" + server.getAddress().getPort() + path), type);
        return Robolectric.buildActivity(ExternalVideoPlayerActivity.class, intent).setup();
    }

    private static Player player(Activity activity) {
        return ((PlayerView) activity.findViewById(R.id.playerView)).getPlayer();
    }

    @Test
    public void viewedUrlPlaysWithItsControls() {
        // Mode 3 is set before the activity opens. One click then shows Zoom, and a second click
        // wraps to mode 0, matching the five-step cycle checked in LocalPlayerTest.
        AppPreferences.INSTANCE.setAspectRatioMode(3);
        ExternalVideoPlayerActivity activity = view("/media/song.wav", "audio/*");
        assertEquals("song.wav", ((TextView) activity.findViewById(R.id.exo_title)).getText().toString());
        // Either playing or already ended counts, since the 2 s clip may finish before the check
        // runs.
        waitFor(() -> player(activity) != null
                && (player(activity).isPlaying() || player(activity).getPlaybackState() == Player.STATE_ENDED));

        // The aspect mode is the local player's setting: it goes on from there, and wraps.
        activity.findViewById(R.id.btn_aspect_ratio).performClick();
        assertEquals("Zoom", ((TextView) activity.findViewById(R.id.app_aspect_ratio_text)).getText().toString());
        activity.findViewById(R.id.btn_aspect_ratio).performClick();
        assertEquals(0, AppPreferences.INSTANCE.getAspectRatioMode());

        // Two rewinds add up to a single -20s overlay, so each step is 10 s.
        activity.findViewById(R.id.exo_reww).performClick();
        activity.findViewById(R.id.exo_reww).performClick();
        assertEquals("-20s", ((TextView) activity.findViewById(R.id.tv_seek_overlay)).getText().toString());

        activity.findViewById(R.id.btn_player_tracker).performClick();
        // The track button opens a list of kinds with Audio first; choosing it opens another
        // dialog in place of that list.
        android.app.AlertDialog kinds = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Audio", shadowOf(kinds).getItems()[0].toString());
        shadowOf(kinds).clickOnItem(0);
        assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog() != kinds);

        ((PlayerView) activity.findViewById(R.id.playerView)).hideController();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE));
        assertFalse(player(activity).getPlayWhenReady());
    }

    @Test
    public void leavingPausesAndThePlayPauseKeyTogglesOnce() {
        ActivityController<ExternalVideoPlayerActivity> controller = viewing("/media/song.wav", "audio/*");
        ExternalVideoPlayerActivity activity = controller.get();
        PlayerView playerView = activity.findViewById(R.id.playerView);
        // Waits until the player has left buffering, so pause and resume act on a loaded stream.
        waitFor(() -> player(activity) != null && player(activity).getPlaybackState() != Player.STATE_BUFFERING);

        // Leaving pauses playback, even with the controls shown; coming back plays it on.
        playerView.showController();
        controller.pause();
        assertFalse(player(activity).getPlayWhenReady());
        controller.resume();
        assertTrue(player(activity).getPlayWhenReady());

        // One press of play/pause, with the controls hidden, pauses.
        playerView.hideController();
        // Both the down and the up event are sent. playWhenReady being false afterwards shows that
        // only one of them toggled, since two toggles would play again.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        assertFalse(player(activity).getPlayWhenReady());
    }

    @Test
    public void manifestTakesMediaIntentsAndUnsupportedOnesAreRefused() {
        // These intents are resolved through the package manager, so they test the manifest's
        // intent filters only.
        Intent[] accepted = {
                new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("https://host/clip.mp4"), "video/*"),
                new Intent(Intent.ACTION_SEND).setType("audio/*"),
                new Intent("timeshift").setType("video/*")};
        for (Intent intent : accepted) {
            assertEquals(intent.toString(), ExternalVideoPlayerActivity.class.getName(), app.getPackageManager()
                    .queryIntentActivities(intent, 0).get(0).activityInfo.name);
        }

        // Each intent is launched at the activity directly, bypassing the filters, so the
        // activity's own check refuses it with a toast and finishes. The timeshift intent appears
        // in both lists: the manifest routes it here, yet the activity refuses it.
        Intent[] refused = {
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1/clip.mp4")),
                new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(""), "video/*"),
                new Intent(Intent.ACTION_SEND).setType("video/mp4").putExtra(Intent.EXTRA_STREAM, Uri.parse("content://x/1")),
                new Intent("timeshift").setType("video/*"),
                new Intent("unknown").setType("video/*")};
        for (Intent intent : refused) {
            // Cleared for each intent so each assertion sees that intent's toast.
            ShadowToast.reset();
            Activity activity = Robolectric.buildActivity(ExternalVideoPlayerActivity.class, intent).setup().get();
            assertEquals(intent.toString(), "file not supported", ShadowToast.getTextOfLatestToast());
            assertTrue(intent.toString(), activity.isFinishing());
        }
    }

    @Test
    public void failingStreamIsRetriedFiveTimesThenShowsTheStatusPanel() {
        // Nothing is served at this path, so every attempt gets a 404.
        ExternalVideoPlayerActivity activity = view("/missing.mp4", "video/*");
        waitFor(() -> activity.findViewById(R.id.app_video_status).getVisibility() == View.VISIBLE);
        // The toast of the last attempt carries the count, including the space before the closing
        // bracket.
        assertEquals(app.getString(R.string.play_back_error) + " (5/5 )", ShadowToast.getTextOfLatestToast());
        assertEquals(app.getString(R.string.playback_error_message),
                ((TextView) activity.findViewById(R.id.app_video_status_text)).getText().toString());
        // After giving up, the spinner is hidden and the status panel alone is shown.
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
        assertNotNull(activity);
    }

    @Test
    public void retryButtonPlaysAFailedStreamAgain() {
        // /later.wav answers 404 until laterServed is set, so the first player fails.
        ExternalVideoPlayerActivity activity = view("/later.wav", "audio/*");
        waitFor(() -> player(activity).getPlayerError() != null);
        Player failed = player(activity);
        // Set before the click, so the new attempt finds the file.
        laterServed = true;
        activity.findViewById(R.id.exo_play).performClick();
        Player retried = player(activity);
        // Retrying builds a new Player instance rather than reusing the failed one.
        assertTrue(retried != failed);
        waitFor(() -> retried.isPlaying() || retried.getPlaybackState() == Player.STATE_ENDED);

        // The automatic retry that was queued does not follow.
        ShadowToast.reset();
        // Three seconds of main-looper time let any delayed retry run; none replaces the player or
        // shows a toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(player(activity) == retried);
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
