/*
 * Supplies the Cast framework's options: the receiver application id from resources, plus the
 * media notification and expanded controller setup. The notification carries rewind, play/pause,
 * forward and stop-casting buttons. Tapping the notification and opening the expanded controller
 * both lead to ExpandedControlsActivity.
 */
package corp.csnet.nl.kerkomroep.chromecast;

import android.content.Context;

import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;
import com.google.android.gms.cast.framework.media.CastMediaOptions;
import com.google.android.gms.cast.framework.media.MediaIntentReceiver;
import com.google.android.gms.cast.framework.media.NotificationOptions;

import corp.csnet.nl.kerkomroep.R;

import java.util.ArrayList;
import java.util.List;

public class CastOptionsProvider implements OptionsProvider {
    @Override
    public CastOptions getCastOptions(Context context) {
        // The compact-view indices below refer to positions in this list, so inserting or
        // reordering actions shifts which buttons they pick.
        List<String> buttonActions = new ArrayList<>();
        buttonActions.add(MediaIntentReceiver.ACTION_REWIND);
        buttonActions.add(MediaIntentReceiver.ACTION_TOGGLE_PLAYBACK);
        buttonActions.add(MediaIntentReceiver.ACTION_FORWARD);
        buttonActions.add(MediaIntentReceiver.ACTION_STOP_CASTING);

        // Showing "play/pause" and the "stop casting" button in compact view
        int[] compatButtonActionsIndices = new int[]{1, 3};

        Class<ExpandedControlsActivity> activity = ExpandedControlsActivity.class;
        // setSkipStepMs makes each rewind or forward press jump 30000 ms, that is 30 seconds.
        NotificationOptions notificationOptions = new NotificationOptions.Builder()
                .setActions(buttonActions, compatButtonActionsIndices)
                .setSkipStepMs(30000)
                .setTargetActivityClassName(activity.getName()).build();
        CastMediaOptions mediaOptions = new CastMediaOptions.Builder()
                .setNotificationOptions(notificationOptions)
                .setExpandedControllerActivityClassName(activity.getName())
                .build();
        return new CastOptions.Builder()
                .setReceiverApplicationId(context.getString(R.string.app_id))
                .setCastMediaOptions(mediaOptions)
                .build();
    }

    @Override
    public List<SessionProvider> getAdditionalSessionProviders(Context context) {
        // Null means no session providers besides the Cast one.
        return null;
    }
}
