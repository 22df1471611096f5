// Stand-in for com.google.android.gms.cast.framework.media.NotificationOptions and its Builder
// (play-services-cast-framework): the buttons and target activity of the media notification.
package com.google.android.gms.cast.framework.media;

import java.util.List;

public class NotificationOptions {

    private List<String> actions;
    private int[] compatActionIndices;
    private long skipStepMs;
    private String targetActivityClassName;

    private NotificationOptions() {
    }

    public static class Builder {

        private final NotificationOptions options = new NotificationOptions();

        /**
         * Unlike the library, which throws when an index in compatActionIndices is out of range,
         * this stub stores both unchecked.
         */
        public Builder setActions(List<String> actions, int[] compatActionIndices) {
            options.actions = actions;
            options.compatActionIndices = compatActionIndices;
            return this;
        }

        public Builder setSkipStepMs(long skipStepMs) {
            options.skipStepMs = skipStepMs;
            return this;
        }

        public Builder setTargetActivityClassName(String targetActivityClassName) {
            options.targetActivityClassName = targetActivityClassName;
            return this;
        }

        public NotificationOptions build() {
            return options;
        }
    }
}
