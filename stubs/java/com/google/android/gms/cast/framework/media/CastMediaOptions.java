// Stand-in for com.google.android.gms.cast.framework.media.CastMediaOptions and its Builder
// (play-services-cast-framework): the notification options and expanded controller activity.
package com.google.android.gms.cast.framework.media;

/**
 * Both settings are stored with no getters, unlike the library's getNotificationOptions and
 * getExpandedControllerActivityClassName.
 */
public class CastMediaOptions {

    private NotificationOptions notificationOptions;
    private String expandedControllerActivityClassName;

    private CastMediaOptions() {
    }

    public static class Builder {

        private final CastMediaOptions options = new CastMediaOptions();

        public Builder setNotificationOptions(NotificationOptions notificationOptions) {
            options.notificationOptions = notificationOptions;
            return this;
        }

        public Builder setExpandedControllerActivityClassName(String expandedControllerActivityClassName) {
            options.expandedControllerActivityClassName = expandedControllerActivityClassName;
            return this;
        }

        public CastMediaOptions build() {
            return options;
        }
    }
}
