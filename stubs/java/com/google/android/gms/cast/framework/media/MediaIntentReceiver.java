// Stand-in for com.google.android.gms.cast.framework.media.MediaIntentReceiver
// (play-services-cast-framework): only the action names for the media notification's buttons,
// which is all the app uses of it.
package com.google.android.gms.cast.framework.media;

public class MediaIntentReceiver {

    public static final String ACTION_TOGGLE_PLAYBACK = "com.google.android.gms.cast.framework.action.TOGGLE_PLAYBACK";
    public static final String ACTION_FORWARD = "com.google.android.gms.cast.framework.action.FORWARD";
    public static final String ACTION_REWIND = "com.google.android.gms.cast.framework.action.REWIND";
    public static final String ACTION_STOP_CASTING = "com.google.android.gms.cast.framework.action.STOP_CASTING";
}
