/*
 * Offers a chooser of track kinds for the current media and then opens ExoPlayer UI's track dialog
 * for the chosen renderer. It does nothing without a selector, a player, or mapped track info. The
 * same loop builds two parallel lists, renderer indexes and titles, so the tapped item's index
 * picks both the title and the renderer.
 */
package com.zenvizo.xtreamproiptv.player;

import android.app.Activity;
import android.app.AlertDialog;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.ui.TrackSelectionDialogBuilder;

import java.util.ArrayList;

/**
 * Lets the user choose the video, audio and text tracks of what is playing: first the kind of
 * track, then ExoPlayer UI's track dialog for that renderer, applied through the selector.
 */
public final class TrackSelectionHelper {
    private TrackSelectionHelper() {
    }

    public static void showTrackSelection(Activity activity, @Nullable DefaultTrackSelector trackSelector,
                                          @Nullable SimpleExoPlayer player) {
        if (trackSelector == null || player == null) {
            return;
        }
        MappingTrackSelector.MappedTrackInfo trackInfo = trackSelector.getCurrentMappedTrackInfo();
        // Mapped info is null until the selector has matched tracks to renderers, for example
        // before media is prepared.
        if (trackInfo == null) {
            return;
        }
        ArrayList<Integer> renderers = new ArrayList<>();
        ArrayList<String> titles = new ArrayList<>();
        for (int i = 0; i < trackInfo.getRendererCount(); i++) {
            int title;
            switch (trackInfo.getRendererType(i)) {
                case C.TRACK_TYPE_VIDEO: title = com.google.android.exoplayer2.ui.R.string.exo_track_selection_title_video; break;
                case C.TRACK_TYPE_AUDIO: title = com.google.android.exoplayer2.ui.R.string.exo_track_selection_title_audio; break;
                case C.TRACK_TYPE_TEXT: title = com.google.android.exoplayer2.ui.R.string.exo_track_selection_title_text; break;
                // Renderers of other kinds, such as metadata, are left out of the chooser.
                default: continue;
            }
            // Example: renderers video 0, audio 1 and text 2 with no text tracks give renderers
            // [0, 1]; tapping the second title opens the dialog for renderer 1.
            if (trackInfo.getTrackGroups(i).length > 0) {
                renderers.add(i);
                titles.add(activity.getString(title));
            }
        }
        new AlertDialog.Builder(activity)
                .setItems(titles.toArray(new String[0]), (dialog, which) ->
                        new TrackSelectionDialogBuilder(activity, titles.get(which), trackSelector, renderers.get(which))
                                .build().show())
                .show();
    }
}
