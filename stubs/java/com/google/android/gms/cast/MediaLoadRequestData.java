// Stand-in for com.google.android.gms.cast.MediaLoadRequestData and its Builder (play-services-cast):
// a load request for RemoteMediaClient.load (media, autoplay, start position).
package com.google.android.gms.cast;

/**
 * Only media, autoplay and start position are kept. The library's builder also sets playback rate,
 * active track ids and custom data.
 */
public class MediaLoadRequestData {

    private MediaInfo mediaInfo;
    private boolean autoplay = true;
    private long currentTime;

    private MediaLoadRequestData() {
    }

    public MediaInfo getMediaInfo() {
        return mediaInfo;
    }

    public boolean getAutoplay() {
        return autoplay;
    }

    /** Start position in milliseconds. */
    public long getCurrentTime() {
        return currentTime;
    }

    public static class Builder {

        private final MediaLoadRequestData data = new MediaLoadRequestData();

        public Builder setMediaInfo(MediaInfo mediaInfo) {
            data.mediaInfo = mediaInfo;
            return this;
        }

        public Builder setAutoplay(boolean autoplay) {
            data.autoplay = autoplay;
            return this;
        }

        public Builder setCurrentTime(long currentTime) {
            data.currentTime = currentTime;
            return this;
        }

        public MediaLoadRequestData build() {
            return data;
        }
    }
}
