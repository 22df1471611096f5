/*
 * Robolectric tests of the player activity as it is opened from a church page's broadcast rows.
 * open taps a row's audio or video button, and startPlayer from the base class builds the player
 * from the intent the tap asked for. The tests check the intent's type extra for recorded and live
 * broadcasts, that playback starts, and the info texts shown. They also cover the full-screen
 * toggle, leaving by Back from the time bar, the messages for a missing URL or a failing stream,
 * and the notification posted while audio plays in the background.
 */
package corp.csnet.nl.kerkomroep;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.google.android.exoplayer2.ui.StyledPlayerView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The player, opened from a church page's broadcasts. */
public class PlayerTest extends MediaTestBase {

    @Test
    public void recordedAudioAndVideoPlay() throws Exception {
        // A recorded broadcast at 14:30 of church 00002; its audio button asks for player type 2,
        // and its video button (below) for type 1.
        KoPlayerActivity audio = open(churchRow("00002", "14:30"), R.id.button_audio);
        assertEquals(2, audio.getIntent().getIntExtra("type", 0));
        assertPlays(audio);
        assertEquals("Ontmoetingskerk", text(audio, R.id.KiInfoKerkText));
        assertEquals("Hemelvaart", text(audio, R.id.themaText));
        StyledPlayerView view = audio.findViewById(R.id.player_view);
        // For audio the player shows artwork in place of the video surface, so artwork display is
        // on and the artwork view is visible.
        assertNotEquals(StyledPlayerView.ARTWORK_DISPLAY_MODE_OFF, view.getArtworkDisplayMode());
        assertEquals(View.VISIBLE, audio.findViewById(R.id.exo_artwork).getVisibility());

        KoPlayerActivity video = open(churchRow("00002", "14:30"), R.id.button_video);
        assertEquals(1, video.getIntent().getIntExtra("type", 0));
        assertPlays(video);
    }

    @Test
    public void liveAudioAndHlsVideoPlay() throws Exception {
        // The live row of church 00006: audio asks for type 5 and video for type 3.
        KoPlayerActivity audio = open(churchRow("00006", "Live"), R.id.button_audio);
        assertEquals(5, audio.getIntent().getIntExtra("type", 0));
        assertPlays(audio);
        assertEquals("Live uitzending", text(audio, R.id.KiInfoDatumText));

        KoPlayerActivity video = open(churchRow("00006", "Live"), R.id.button_video);
        assertEquals(3, video.getIntent().getIntExtra("type", 0));
        assertPlays(video);
    }

    @Test
    public void broadcastWithoutUrlShowsMessage() throws Exception {
        // Bethelkerk is besloten: its broadcasts come without URLs.
        open(churchRow("00003", "16:00"), R.id.button_audio);
        assertEquals("Unable to set media URL.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void liveStreamThatFailsClosesPlayerWithMessage() throws Exception {
        // The row is fetched while the server still runs, because building the church page needs
        // it. Stopping the server afterwards makes only the stream fail.
        View row = churchRow("00006", "Live");
        StandInServer.stop();
        KoPlayerActivity player = open(row, R.id.button_audio);
        // The player finishes itself once its stream fails; run from the base class waits for
        // that.
        assertTrue(run(() -> player.isFinishing()));
        assertEquals("Kan uitzending niet afspelen (error=0). Mogelijk is de uitzending afgelopen.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fullScreenButtonToggles() throws Exception {
        // A video on a small screen starts in full screen; the controller's button leaves it and enters it again.
        KoPlayerActivity player = open(churchRow("00002", "14:30"), R.id.button_video);
        ImageButton button = player.findViewById(R.id.exo_fullscreen_button);
        assertFullScreen(player, true);
        // The controller's full-screen button clears the flag and swaps its icon, and the info
        // layout comes back into view.
        button.performClick();
        assertFullScreen(player, false);
        assertEquals(View.VISIBLE, player.findViewById(R.id.KiInfoLayout).getVisibility());
        button.performClick();
        assertFullScreen(player, true);
    }

    @Test
    public void backLeavesThePlayerFromTheTimeBar() throws Exception {
        KoPlayerActivity player = open(churchRow("00002", "14:30"), R.id.button_audio);
        ((StyledPlayerView) player.findViewById(R.id.player_view)).showController();
        shadowOf(Looper.getMainLooper()).idle();
        // requestFocus must succeed, otherwise the Back key would not start from the time bar.
        assertTrue(player.findViewById(R.id.exo_progress).requestFocus());
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(player.isFinishing());
    }

    @Test
    public void audioInBackgroundPostsNotificationToReturn() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // With this flag set, leaving the player while it plays audio posts a notification leading
        // back to it.
        KoApplication.KoSharedPrefs.setAudioInBackgroundFlag(app, true);
        churchRow("00001", "Live").findViewById(R.id.button_audio).performClick();
        // Keeps the ActivityController so the test can drive the player's lifecycle by hand.
        ActivityController<KoPlayerActivity> player = startPlayer();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification channel already exists once the player has started, before any
        // notification is posted.
        assertNotNull(nm.getNotificationChannel("KO_CH_ID"));

        // Pausing and stopping the activity counts as going to the background, which posts
        // notification id 1.
        player.pause().stop();
        Notification back = shadowOf(nm).getNotification(1);
        assertEquals("KO_CH_ID", back.getChannelId());
        assertEquals("Terug naar Kerkomroep", shadowOf(back).getContentText());
        // Tapping the notification reopens the player activity.
        assertEquals(KoPlayerActivity.class.getName(), shadowOf(back.contentIntent).getSavedIntent().getComponent().getClassName());
        // Bringing the player back to the front removes the notification, leaving none.
        player.start().resume();
        assertEquals(0, shadowOf(nm).size());
    }

    private KoPlayerActivity open(View row, int button) {
        // The tap only asks for the player; startPlayer then builds it, and open returns the built
        // activity.
        row.findViewById(button).performClick();
        return startPlayer().get();
    }

    private static void assertFullScreen(KoPlayerActivity player, boolean full) {
        // Full screen is read from the window's FLAG_FULLSCREEN bit.
        assertEquals(full, (player.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        ImageButton button = player.findViewById(R.id.exo_fullscreen_button);
        // The button's icon must match the state: the exit icon while full, the enter icon
        // otherwise.
        assertEquals(full ? R.drawable.ic_fullscreen_exit_white : R.drawable.ic_fullscreen_white, shadowOf(button.getDrawable()).getCreatedFromResId());
    }
}
