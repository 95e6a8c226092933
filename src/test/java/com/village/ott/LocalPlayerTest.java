/*
 * Robolectric tests of the on-device file list and FilePlayerActivity. The file helper writes a
 * WAV body from TestSupport under external storage, registers its duration with ShadowMediaPlayer,
 * and returns a FileModel typed by extension. The tests fill AudioFileStore or VideoFileStore with
 * such models and open the player with one under the "model" extra. They check list filtering,
 * saved positions in PlaybackStore, pausing and recreating, next and previous wrapping, summed
 * seeks, the aspect-mode cycle and the cases where the player closes.
 */
package com.village.ott;

import static com.village.ott.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.iptv.core.common.helpers.media.AudioFileStore;
import app.iptv.core.common.helpers.media.VideoFileStore;
import app.iptv.core.common.storage.AppPreferences;
import app.iptv.core.common.storage.PlaybackStore;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.zenvizo.xtreamproiptv.ndplayer.activities.MainActivity;
import com.zenvizo.xtreamproiptv.ndplayer.models.FileModel;
import com.zenvizo.xtreamproiptv.ndplayer.player.FilePlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocalPlayerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Storage permission is granted up front so the list screen can read the files.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** A WAV file on the device's storage; a video one (".mp4") is known to MediaPlayer too. */
    private FileModel file(String folder, String name) throws Exception {
        return file(folder, name, 2000);
    }

    private FileModel file(String folder, String name, int millis) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), folder + "/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), TestSupport.wav(millis));
        // Registers the duration with no preparation delay, so the shadow MediaPlayer can prepare
        // this path.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(millis, 0));
        // Names ending in .mp4 become video models; all others become audio models.
        return new FileModel(file.getPath(), name.endsWith(".mp4") ? "type_video" : "type_audio", name,
                file.getPath(), folder, 0);
    }

    private static ActivityController<FilePlayerActivity> play(FileModel model) {
        return Robolectric.buildActivity(FilePlayerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FilePlayerActivity.class).putExtra("model", model)).setup();
    }

    private static Player player(FilePlayerActivity activity) {
        return ((PlayerView) activity.findViewById(R.id.playerView)).getPlayer();
    }

    private static String text(FilePlayerActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void fileChosenFromTheListPlays() throws Exception {
        file("Music", "song.wav");
        file("Movies", "notes.txt");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.lvFiles);
        // notes.txt is left out, so only song.wav is listed.
        assertEquals(1, list.getAdapter().getCount());
        shadowOf(list).performItemClick(0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Clicking an item fills the audio store with the listed file.
        assertEquals(1, AudioFileStore.getInstance().getFiles().size());

        FilePlayerActivity activity = Robolectric.buildActivity(FilePlayerActivity.class, intent).setup().get();
        assertEquals("song.wav", text(activity, R.id.exo_title));
        waitFor(() -> player(activity) != null && player(activity).isPlaying());
    }

    @Test
    public void savedPositionIsOfferedAndPlayingToTheEndDropsIt() throws Exception {
        FileModel clip = file("Movies", "clip.mp4", 5000);
        VideoFileStore.getInstance().setFiles(Collections.singletonList(clip));
        PlaybackStore store = new PlaybackStore(app);

        // Leaving a video saves its position.
        ActivityController<FilePlayerActivity> first = play(clip);
        assertTrue(player(first.get()) != null);
        // Pausing, stopping and destroying the first player stores its position.
        first.pause().stop().destroy();
        assertTrue(store.hasPosition(clip.getId()));

        // A position of 1500 ms is set so the resume offer appears on the next open.
        store.updatePosition(clip.getId(), 1500);
        FilePlayerActivity activity = play(clip).get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("clip.mp4", shadowOf(dialog).getTitle().toString());
        // No player exists while the dialog waits for a choice.
        assertTrue(player(activity) == null);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button resumes at or after 1500 ms. Once the 5 s clip plays to its end, the
        // stored position is dropped.
        waitFor(() -> player(activity) != null && player(activity).getCurrentPosition() >= 1500);
        waitFor(() -> !store.hasPosition(clip.getId()));

        // Leave: the player closes without playing.
        store.insertFile(clip);
        FilePlayerActivity left = play(clip).get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(left.isFinishing());
        assertTrue(player(left) == null);

        // A video that had no stored position and plays to its end is not stored either.
        FileModel unsaved = file("Movies", "first.mp4", 1000);
        VideoFileStore.getInstance().setFiles(Arrays.asList(unsaved, file("Movies", "second.mp4")));
        FilePlayerActivity ended = play(unsaved).get();
        waitFor(() -> "second.mp4".equals(text(ended, R.id.exo_title)));
        assertFalse(store.hasPosition(unsaved.getId()));
    }

    @Test
    public void leavingPausesAVideoAndRecreatingKeepsTheAudioPosition() throws Exception {
        // Leaving a playing video pauses it, even with its controller shown; coming back plays it on.
        FileModel clip = file("Movies", "clip.mp4", 5000);
        VideoFileStore.getInstance().setFiles(Collections.singletonList(clip));
        ActivityController<FilePlayerActivity> video = play(clip);
        waitFor(() -> player(video.get()) != null && player(video.get()).isPlaying());
        ((PlayerView) video.get().findViewById(R.id.playerView)).showController();
        video.pause();
        assertFalse(player(video.get()).getPlayWhenReady());
        video.resume();
        assertTrue(player(video.get()).getPlayWhenReady());

        // Recreated as on rotation, an audio file plays on from where it was, with no seek back.
        FileModel song = file("Music", "long.wav", 6000);
        AudioFileStore.getInstance().setFiles(Collections.singletonList(song));
        ActivityController<FilePlayerActivity> audio = play(song);
        waitFor(() -> player(audio.get()) != null && player(audio.get()).getPlaybackState() == Player.STATE_READY);
        // Seeks to 3000 ms in a 6 s file, then saves the instance state and destroys the activity
        // as rotation would.
        player(audio.get()).seekTo(3000);
        Bundle state = new Bundle();
        audio.pause().stop().saveInstanceState(state).destroy();
        // Only create runs with the saved Bundle; the listener below records every position jump
        // after that.
        Player restored = player(Robolectric.buildActivity(FilePlayerActivity.class, audio.getIntent()).create(state).get());
        List<Long> seeks = new ArrayList<>();
        restored.addListener(new Player.EventListener() {
            @Override
            public void onPositionDiscontinuity(int reason) {
                seeks.add(restored.getCurrentPosition());
            }
        });
        // Stops waiting once the player has loaded or once a jump has been recorded.
        waitFor(() -> restored.getPlaybackState() != Player.STATE_BUFFERING || !seeks.isEmpty());
        // An empty list means the restored player did not seek back.
        assertEquals("[]", seeks.toString());
    }

    @Test
    public void controlsWrapSumSeeksAndKeepTheAspectMode() throws Exception {
        FileModel a = file("Music", "a.wav");
        FileModel b = file("Music", "b.wav");
        FileModel c = file("Music", "c.wav");
        AudioFileStore.getInstance().setFiles(Arrays.asList(a, b, c));
        FilePlayerActivity activity = play(c).get();
        // c is last, so next wraps to a; previous from a wraps to c, and previous again gives b.
        activity.findViewById(R.id.exo_nextt).performClick();
        assertEquals("a.wav", text(activity, R.id.exo_title));
        activity.findViewById(R.id.exo_prevv).performClick();
        activity.findViewById(R.id.exo_prevv).performClick();
        assertEquals("b.wav", text(activity, R.id.exo_title));

        waitFor(() -> player(activity) != null);
        // Three forward steps and one back net +20s in a single overlay, which hides after one
        // second.
        for (int i = 0; i < 3; i++) {
            activity.findViewById(R.id.exo_ffwdd).performClick();
        }
        activity.findViewById(R.id.exo_reww).performClick();
        assertEquals("+20s", text(activity, R.id.tv_seek_overlay));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_seek_overlay).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, activity.findViewById(R.id.ll_seek_overlay).getVisibility());

        // Starting from mode 0, each click moves one step: 1 Fixed Width, 2 Fixed Height, 3 Fill,
        // 4 Zoom, then a wrap to 0 Fit. The view's resize mode and the stored preference follow
        // each step.
        String[] labels = {"Fixed Width", "Fixed Height", "Fill", "Zoom", "Fit"};
        for (int i = 0; i < labels.length; i++) {
            activity.findViewById(R.id.btn_aspect_ratio).performClick();
            assertEquals(labels[i], text(activity, R.id.app_aspect_ratio_text));
            assertEquals((i + 1) % 5, ((PlayerView) activity.findViewById(R.id.playerView)).getResizeMode());
            assertEquals((i + 1) % 5, AppPreferences.INSTANCE.getAspectRatioMode());
        }

        // A video that can't be opened says so.
        FileModel broken = new FileModel("x", "type_video", "broken.mp4", "/sdcard/Movies/broken.mp4", "Movies", 0);
        VideoFileStore.getInstance().setFiles(Collections.singletonList(broken));
        play(broken);
        assertEquals(app.getString(R.string.playback_error_message), ShadowToast.getTextOfLatestToast());

        // Without a "model", or with an empty list, the player closes.
        assertTrue(Robolectric.buildActivity(FilePlayerActivity.class).setup().get().isFinishing());
        AudioFileStore.getInstance().setFiles(new ArrayList<>());
        assertTrue(play(a).get().isFinishing());
        assertFalse(activity.isFinishing());
    }
}
