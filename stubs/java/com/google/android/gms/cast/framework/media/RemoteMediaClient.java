// Stand-in for com.google.android.gms.cast.framework.media.RemoteMediaClient and its Callback
// (play-services-cast-framework): plays media on the stand-in cast device of a CastSession. load()
// fetches the media URL on a background thread, as the device would, and reports on the main
// looper: PLAYING (PAUSED without autoplay) when the URL answers, IDLE with reason ERROR when it
// doesn't. The stream position advances while playing.
package com.google.android.gms.cast.framework.media;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastSession;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class RemoteMediaClient {

    private static final String TAG = "RemoteMediaClient";

    public abstract static class Callback {
        public void onStatusUpdated() {
        }

        public void onMetadataUpdated() {
        }

        public void onQueueStatusUpdated() {
        }

        public void onPreloadStatusUpdated() {
        }

        public void onSendingRemoteMediaRequest() {
        }

        public void onAdBreakStatusUpdated() {
        }
    }

    private final CastSession session;
    private final List<Callback> callbacks = new ArrayList<>();
    private MediaInfo mediaInfo;
    private MediaStatus mediaStatus;
    /** Position in ms at playingSince, or where playback stopped. */
    private long position;
    /** SystemClock.elapsedRealtime() when playing started, -1 when not playing. */
    private long playingSince = -1;

    public RemoteMediaClient(CastSession session) {
        this.session = session;
    }

    public void registerCallback(Callback callback) {
        callbacks.add(callback);
    }

    public void unregisterCallback(Callback callback) {
        callbacks.remove(callback);
    }

    public MediaStatus getMediaStatus() {
        return mediaStatus;
    }

    public MediaInfo getMediaInfo() {
        return mediaInfo;
    }

    public long getApproximateStreamPosition() {
        if (playingSince < 0)
            return position;
        return position + SystemClock.elapsedRealtime() - playingSince;
    }

    public void load(MediaLoadRequestData request) {
        String url = request.getMediaInfo().getContentId();
        new Thread(() -> {
            boolean answers = false;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                answers = connection.getResponseCode() < 400;
                connection.disconnect();
            } catch (IOException e) {
                Log.w(TAG, "Cannot fetch " + url + ": " + e);
            }
            boolean playable = answers;
            new Handler(Looper.getMainLooper()).post(() -> loaded(request, playable));
        }).start();
    }

    private void loaded(MediaLoadRequestData request, boolean playable) {
        // A session that ended meanwhile reports nothing more.
        if (!session.isConnected())
            return;
        mediaInfo = playable ? request.getMediaInfo() : null;
        position = request.getCurrentTime();
        if (!playable) {
            playingSince = -1;
            mediaStatus = new MediaStatus(MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_ERROR);
        } else if (request.getAutoplay()) {
            playingSince = SystemClock.elapsedRealtime();
            mediaStatus = new MediaStatus(MediaStatus.PLAYER_STATE_PLAYING, MediaStatus.IDLE_REASON_NONE);
        } else {
            playingSince = -1;
            mediaStatus = new MediaStatus(MediaStatus.PLAYER_STATE_PAUSED, MediaStatus.IDLE_REASON_NONE);
        }
        for (Callback callback : new ArrayList<>(callbacks))
            callback.onStatusUpdated();
    }
}
