/*
 * Robolectric tests of casting from the player. They start a broadcast through the app's own
 * screens or through a push notification, then tap the cast menu item. They check which fragment
 * fills the player's second container, PlayerFrag for local playback or CastFrag while casting,
 * and what the remote media client reports. Private helpers drive the search, the push service,
 * the cast item and the session lookup, while AppTestBase resets the statics and ends any cast
 * session after each test.
 */
package corp.csnet.nl.kerkomroep;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import corp.csnet.nl.kerkomroep.chromecast.ExpandedControlsActivity;
import corp.csnet.nl.kerkomroep.fragment.CastFrag;
import corp.csnet.nl.kerkomroep.fragment.PlayerFrag;
import corp.csnet.nl.kerkomroep.notifications.KoFCMMessagingService;
import standin.Host;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CastTest extends AppTestBase {

    @Test
    public void castItemHandsBroadcastToDeviceAndEndingSessionReturnsToPlayer() throws Exception {
        // One tap starts a session. The media status appears only once the device has loaded the
        // media, so the test waits for it.
        KoPlayerActivity player = playNoorderkerkLive();
        tapCast(player);
        assertEquals("Uitzending wordt afgespeeld", text(player, R.id.castTextView));
        RemoteMediaClient device = session().getRemoteMediaClient();
        assertTrue(waitFor(() -> device.getMediaStatus() != null));
        assertEquals(MediaStatus.PLAYER_STATE_PLAYING, device.getMediaStatus().getPlayerState());
        assertEquals("https://www.broadcast.example/live/00001.wav", device.getMediaInfo().getContentId());
        // The next started activity must be the expanded controls, still running.
        Activity controls = Host.startNext();
        assertTrue(controls instanceof ExpandedControlsActivity);
        assertFalse(controls.isFinishing());

        // A second tap ends the session: the player falls back to PlayerFrag and the controls
        // activity is finishing.
        tapCast(player);
        assertTrue(waitFor(() -> content(player) instanceof PlayerFrag));
        assertTrue(controls.isFinishing());
    }

    @Test
    public void deviceThatCannotFetchTheMediaEndsSession() throws Exception {
        KoPlayerActivity player = playNoorderkerkLive();
        // With the server stopped, the device cannot fetch the media, so the session must end by
        // itself and the player must return to local playback.
        StandInServer.stop();
        tapCast(player);
        assertTrue(waitFor(() -> session() == null));
        assertTrue(waitFor(() -> content(player) instanceof PlayerFrag));
    }

    @Test
    public void playerOpenedDuringSessionCastsStraightAway() throws Exception {
        KoMainActivity main = launch(null);
        // The push comes before any session; the notification it posts carries the intent that
        // opens the player.
        push("00006");
        tapCast(main);
        // The content intent of notification 0 is unwrapped to the Intent it would start, so the
        // player can be built straight from it.
        Intent intent = shadowOf(shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(0).contentIntent).getSavedIntent();
        ActivityController<KoPlayerActivity> controller = Robolectric.buildActivity(KoPlayerActivity.class, intent).setup();
        assertTrue(waitFor(() -> content(controller.get()) instanceof CastFrag));
        RemoteMediaClient device = session().getRemoteMediaClient();
        assertTrue(waitFor(() -> device.getMediaStatus() != null));
        assertEquals("https://www.broadcast.example/live/00006/index.m3u8", device.getMediaInfo().getContentId());

        // Recreating the player while the session lasts must bring back CastFrag, not PlayerFrag.
        controller.recreate();
        assertTrue(waitFor(() -> content(controller.get()) instanceof CastFrag));
    }

    @Test
    public void castContextArrivingAfterPlayerStoppedOrRotatedBuildsItOnReturn() throws Exception {
        launch(null);
        push("00001");
        Intent intent = shadowOf(shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(0).contentIntent).getSavedIntent();
        // The cast context task's listeners run from the main looper: here only once the player is stopped, or rotated.
        ActivityController<KoPlayerActivity> stopped = Robolectric.buildActivity(KoPlayerActivity.class, intent).create().start().resume().pause().stop();
        // The cast context is delivered while this player is stopped; after it starts again it
        // must still show PlayerFrag.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        stopped.start().resume();
        assertTrue(content(stopped.get()) instanceof PlayerFrag);
        stopped.pause().stop().destroy();

        // Here the context reaches the recreated instance, and casting from that instance must
        // switch it to CastFrag.
        ActivityController<KoPlayerActivity> rotated = Robolectric.buildActivity(KoPlayerActivity.class, intent).create().start().resume().recreate();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        tapCast(rotated.get());
        assertTrue(waitFor(() -> content(rotated.get()) instanceof CastFrag));
    }

    /**
     * Goes from the main menu to search, then to the online search and its result list. It taps
     * the audio button of the Noorderkerk row and returns the player once its view is playing.
     */
    private static KoPlayerActivity playNoorderkerkLive() throws Exception {
        KoMainActivity main = launch(null);
        main.findViewById(R.id.button_menu_search).performClick();
        Host.startNext().findViewById(R.id.button_search_online).performClick();
        ListView list = Host.startNext().findViewById(R.id.searchResultList);
        assertTrue(waitFor(() -> list.getChildCount() > 0));
        // Only rows already laid out are checked; if none is Noorderkerk, the wait for a started
        // activity fails.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if ("Noorderkerk".equals(((TextView) row.findViewById(R.id.resultRowText2)).getText().toString()))
                row.findViewById(R.id.button_audio).performClick();
        }
        assertTrue(waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null));
        KoPlayerActivity player = (KoPlayerActivity) Host.startNext();
        StyledPlayerView view = player.findViewById(R.id.player_view);
        assertTrue(waitFor(() -> PushTest.playing(view)));
        return player;
    }

    private static void push(String mountpoint) throws Exception {
        KoFCMMessagingService service = Robolectric.buildService(KoFCMMessagingService.class).create().get();
        // onMessageReceived runs on its own thread, off the main thread, and the join waits at
        // most 10 s for it.
        Thread t = new Thread(() -> service.onMessageReceived(new RemoteMessage.Builder("/topics/live").addData("mountpoint", mountpoint).build()));
        t.start();
        t.join(10000);
    }

    private static void tapCast(Activity activity) {
        // Fires the cast item through the activity's options menu, then idles the main looper so
        // the resulting callbacks run before the test goes on.
        shadowOf(activity).getOptionsMenu().performIdentifierAction(R.id.media_route_menu_item, 0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static CastSession session() {
        // Null while no cast session is current.
        return CastContext.getSharedInstance(RuntimeEnvironment.getApplication()).getSessionManager().getCurrentCastSession();
    }

    private static Fragment content(KoPlayerActivity player) {
        // The fragment in the second container shows which mode the player is in.
        return player.getSupportFragmentManager().findFragmentById(R.id.fragment_content_sr_2);
    }
}
