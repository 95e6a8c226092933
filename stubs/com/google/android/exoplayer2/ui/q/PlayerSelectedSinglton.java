package com.google.android.exoplayer2.ui.q;

/**
 * Stand-in for a class of a modified ExoPlayer UI that can't be had: it keeps the media type
 * ("type_video" or "type_audio") that the local player hands it.
 */
public final class PlayerSelectedSinglton {
    private static final PlayerSelectedSinglton instance = new PlayerSelectedSinglton();

    private String mediaType;

    public static PlayerSelectedSinglton getInstance() {
        return instance;
    }

    public void c(String mediaType) {
        this.mediaType = mediaType;
    }
}
