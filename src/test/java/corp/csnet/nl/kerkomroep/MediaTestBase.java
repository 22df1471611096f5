package corp.csnet.nl.kerkomroep;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioTrack;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.ui.StyledPlayerView;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Base of the player and download tests: church pages, their broadcasts, and playback on a running clock. */
@Config(shadows = MediaTestBase.ClockedAudioTrack.class)
public abstract class MediaTestBase extends AppTestBase {

    /** Robolectric's AudioTrack takes written frames as played at once; this one plays them at the track's rate on the test clock. */
    @Implements(AudioTrack.class)
    public static class ClockedAudioTrack extends ShadowAudioTrack {
        @RealObject
        private AudioTrack track;
        private long frames;
        private long last = -1;

        @Implementation
        @Override
        protected int getPlaybackHeadPosition() {
            long now = SystemClock.uptimeMillis();
            if (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING && last >= 0)
                frames += (now - last) * track.getSampleRate() / 1000;
            last = now;
            frames = Math.min(frames, super.getPlaybackHeadPosition());
            return (int) frames;
        }
    }

    private final List<ActivityController<KoPlayerActivity>> players = new ArrayList<>();

    /** Starts the player the app asked for, as Android would. */
    protected ActivityController<KoPlayerActivity> startPlayer() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(KoPlayerActivity.class.getName(), intent.getComponent().getClassName());
        players.add(Robolectric.buildActivity(KoPlayerActivity.class, intent).setup());
        return players.get(players.size() - 1);
    }

    /** Closes the players, so that none goes on loading in later tests. */
    @After
    public void closePlayers() {
        players.forEach(p -> p.pause().stop().destroy());
    }

    /** Opens a church page as KoKiActivity and returns the row of the broadcast whose title holds title. */
    protected static View churchRow(String church, String title) throws Exception {
        Activity ki = Robolectric.buildActivity(KoKiActivity.class, new Intent().putExtra("id", church)).setup().get();
        return row(ki.findViewById(R.id.kiResultList), title);
    }

    /** The list's row whose first text holds title, once the list shows rows. */
    protected static View row(ListView list, String title) throws Exception {
        assertTrue(run(() -> list.getAdapter() != null && list.getChildCount() > list.getHeaderViewsCount()));
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.resultRowText1);
            if (text != null && text.getText().toString().contains(title))
                return list.getChildAt(i);
        }
        throw new AssertionError("no row " + title);
    }

    /** Asserts that the player gets READY, hides its progress bar and plays on: the position in the stream advances. */
    protected static void assertPlays(Activity player) throws InterruptedException {
        Player exo = ((StyledPlayerView) player.findViewById(R.id.player_view)).getPlayer();
        assertTrue(run(() -> exo.getPlaybackState() == Player.STATE_READY));
        assertEquals(View.INVISIBLE, player.findViewById(R.id.mc_ProgressBar).getVisibility());
        long start = position(exo);
        assertTrue(run(() -> position(exo) > start + 1000));
        assertEquals(Player.STATE_READY, exo.getPlaybackState());
    }

    // A live HLS window moves on along the stream: the position counts from the stream's start.
    private static long position(Player exo) {
        return exo.getCurrentTimeline().getWindow(exo.getCurrentMediaItemIndex(), new Timeline.Window()).getPositionInFirstPeriodMs() + exo.getCurrentPosition();
    }

    /** Runs the app with its clock going until the condition holds (at most 20 s). */
    protected static boolean run(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                return false;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
        }
        return true;
    }
}
