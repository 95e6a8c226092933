package com.zenvizo.xtreamproiptv.player;

import android.net.Uri;

import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadCursor;
import com.google.android.exoplayer2.offline.DownloadIndex;
import com.google.android.exoplayer2.offline.DownloadRequest;
import com.google.android.exoplayer2.offline.StreamKey;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * Answers which streams of a URI have been downloaded, from ExoPlayer's download index.
 */
public class DownloadTracker {
    private final DownloadIndex downloadIndex;

    public DownloadTracker(DownloadIndex downloadIndex) {
        this.downloadIndex = downloadIndex;
    }

    /** The stream keys of a finished download of the URI, else an empty list. */
    public List<StreamKey> getOfflineStreamKeys(Uri uri) {
        try (DownloadCursor cursor = downloadIndex.getDownloads(Download.STATE_COMPLETED)) {
            while (cursor.moveToNext()) {
                DownloadRequest request = cursor.getDownload().request;
                if (request.uri.equals(uri)) {
                    return request.streamKeys;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return Collections.emptyList();
    }
}
