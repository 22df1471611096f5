/*
 * Robolectric tests of downloading broadcasts from a church page row. They follow audio and video
 * downloads through their notifications, tagged by file name with id 0, and through the files in
 * the app's private KoDownloads directory. They also check the Downloads screen's rows for
 * playing, stopping and deleting. Rows and players come from MediaTestBase helpers. One test holds
 * back the AsyncTask work so the running downloads can be seen, and another stops the server to
 * make a download fail.
 */
package corp.csnet.nl.kerkomroep;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import standin.Host;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Downloads from a church page, and the Downloads screen. */
public class DownloadsTest extends MediaTestBase {

    /**
     * Each file name is also its notification tag, so notificationText and the file checks use the
     * same constant.
     */
    private static final String AUDIO = "audio-3-00002-00002-202405121430.wav";
    private static final String VIDEO = "video-3-00002-00002-202405121430.wav";
    /**
     * That is 160044 bytes; a stopped download must leave a shorter file.
     */
    private static final long WAV_LENGTH = 44 + 10 * 8000 * 2;       // the stand-in's whole 10 s WAV
    private static final String TITLE = "Ontmoetingskerk: zondag 12 mei 2024 14:30";

    private final Context app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Test
    public void downloadSavesFileThenListsPlaysAndDeletes() throws Exception {
        View row = churchRow("00002", "14:30");
        row.findViewById(R.id.button_video_download).performClick();
        assertTrue(run(() -> "Download voltooid".equals(notificationText(VIDEO))));
        assertEquals("KO_CH_ID", shadowOf(nm).getNotification(VIDEO, 0).getChannelId());
        // The finished file must be exactly the full length, so a cut-off copy fails here.
        File file = new File(app.getDir("KoDownloads", Context.MODE_PRIVATE), VIDEO);
        assertEquals(WAV_LENGTH, file.length());
        // A second tap on a finished download is refused with a toast instead of fetching again.
        row.findViewById(R.id.button_video_download).performClick();
        assertEquals("De uitzending is al gedownload.", ShadowToast.getTextOfLatestToast());

        // The list is read back from its file, as after a restart; the progress notification opens the screen.
        KoApplication.downloads = null;
        // The screen is built while KoApplication.downloads is null, so its rows can only come
        // from the saved list.
        Activity downloads = Robolectric.buildActivity(KoDownloadsActivity.class,
                shadowOf(shadowOf(nm).getNotification(VIDEO, 0).contentIntent).getSavedIntent()).setup().get();
        ListView list = downloads.findViewById(R.id.downloadsList);
        View item = row(list, TITLE);
        // The row of a finished download turns its download button into the delete button.
        assertEquals("Verwijderen", ((TextView) item.findViewById(R.id.button_video_download)).getText().toString());

        item.findViewById(R.id.button_video).performClick();
        Activity player = startPlayer().get();
        // The video play of this row must start the player with type 9; the audio play in the stop
        // test passes 8.
        assertEquals(9, player.getIntent().getIntExtra("type", 0));
        assertPlays(player);

        // Deleting confirms in a dialog and removes the file; the list then holds only its header
        // views.
        item.findViewById(R.id.button_video_download).performClick();
        assertEquals("Gedownloade uitzending '" + TITLE + "' is succesvol verwijderd.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(file.exists());
        assertTrue(run(() -> list.getChildCount() == list.getHeaderViewsCount()));
    }

    @Test
    public void rowOfRecordedBroadcastReusedForLiveOneOffersNoDownload() throws Exception {
        View row = churchRow("00006", "12 mei");
        ListView list = (ListView) row.getParent();
        assertEquals(View.VISIBLE, row.findViewById(R.id.button_audio_download).getVisibility());
        // The adapter binds the live row into the view last used for a recorded broadcast, as
        // ListView recycling does. Both download buttons must then be hidden rather than left
        // visible from the earlier bind.
        list.getAdapter().getView(list.getPositionForView(row(list, "Live")), row, list);
        assertEquals(View.GONE, row.findViewById(R.id.button_audio_download).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.button_video_download).getVisibility());
    }

    @Test
    public void runningDownloadsAreListedStoppedAndFinished() throws Exception {
        View row = churchRow("00002", "14:30");
        List<Runnable> held = new ArrayList<>();
        // Each download task is caught in held instead of running, so both are still in progress
        // when the Downloads screen opens.
        ShadowPausedAsyncTask.overrideExecutor(held::add);       // the downloads wait until the list shows them
        row.findViewById(R.id.button_audio_download).performClick();
        row.findViewById(R.id.button_video_download).performClick();
        ((Activity) row.getContext()).findViewById(R.id.button_menu_downloaded).performClick();
        Activity downloads = Host.startNext();
        ListView list = downloads.findViewById(R.id.downloadsList);
        // The audio and video downloads show as adjacent rows, with audio first.
        View audio = row(list, TITLE), video = list.getChildAt(list.indexOfChild(audio) + 1);
        assertEquals("Wordt gedownload…", ((TextView) audio.findViewById(R.id.resultRowText2)).getText().toString());
        assertEquals(View.VISIBLE, video.findViewById(R.id.button_stop_download).getVisibility());

        // The video is stopped before any work has run; then the normal executor is restored and
        // the held tasks run on the pool.
        video.findViewById(R.id.button_stop_download).performClick();
        ShadowPausedAsyncTask.overrideExecutor(null);
        held.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
        assertTrue(run(() -> "Download voltooid".equals(notificationText(AUDIO)) && "Download gestopt.".equals(notificationText(VIDEO))));
        // The stopped download keeps its file, but shorter than the full length.
        assertTrue(new File(app.getDir("KoDownloads", Context.MODE_PRIVATE), VIDEO).length() < WAV_LENGTH);
        // Both rows now show finished downloads: no stop button; the finished one plays from its file.
        assertTrue(run(() -> audio.findViewById(R.id.button_stop_download).getVisibility() == View.GONE));
        assertEquals(View.GONE, video.findViewById(R.id.button_stop_download).getVisibility());
        audio.findViewById(R.id.button_audio).performClick();
        Activity player = startPlayer().get();
        // Playing a finished audio row passes type 8.
        assertEquals(8, player.getIntent().getIntExtra("type", 0));
        assertPlays(player);
    }

    @Test
    public void failedDownloadAndMissingFile() throws Exception {
        View row = churchRow("00002", "14:30");
        // With the server stopped, the download fails: the running set empties, the notification
        // reports the failure, and neither a file nor a downloads entry is left.
        StandInServer.stop();
        row.findViewById(R.id.button_audio_download).performClick();
        assertTrue(run(() -> KoApplication.downloadingUitzendingen.isEmpty()));
        assertEquals("Download mislukt", notificationText(AUDIO));
        File file = new File(app.getDir("KoDownloads", Context.MODE_PRIVATE), AUDIO);
        assertFalse(file.exists());
        assertFalse(KoApplication.downloads.containsKey(AUDIO));

        // A retry succeeds; a file removed behind the app's back is reported instead of played.
        StandInServer.start();
        row.findViewById(R.id.button_audio_download).performClick();
        assertTrue(run(() -> "Download voltooid".equals(notificationText(AUDIO)) && KoApplication.downloadingUitzendingen.isEmpty()));
        // The file is deleted straight from disk while the downloads list still names it.
        assertTrue(file.delete());
        ((Activity) row.getContext()).findViewById(R.id.button_menu_downloaded).performClick();
        Activity downloads = Host.startNext();
        // Playing that row must show the not-found toast and start no activity.
        row(downloads.findViewById(R.id.downloadsList), TITLE).findViewById(R.id.button_audio).performClick();
        assertEquals("Gedownloade uitzending kan niet gevonden worden, afspelen mislukt.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    private String notificationText(String tag) {
        // Null when no notification with this tag and id 0 exists.
        Notification n = shadowOf(nm).getNotification(tag, 0);
        return n == null ? null : shadowOf(n).getContentText().toString();
    }
}
