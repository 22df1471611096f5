/*
 * Robolectric tests of push notifications. The first part covers how the followed churches are
 * registered with StandInServer under the device's Firebase token. The rest covers how
 * KoFCMMessagingService handles an incoming push: the notification text, the intent it carries,
 * auto-start of the player while the app is in front, and the fallbacks when a church has no live
 * stream. The helpers deliver a push on a background thread, read notification id 0, wait for
 * playback and choose items from a row's options menu.
 */
package corp.csnet.nl.kerkomroep;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import corp.csnet.nl.kerkomroep.notifications.DeviceClient;
import corp.csnet.nl.kerkomroep.notifications.KoFCMInstanceIDService;
import corp.csnet.nl.kerkomroep.notifications.KoFCMMessagingService;
import standin.Host;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushTest extends AppTestBase {

    private static String registered() {
        // The registration JSON the server holds for the device's current token, or null if
        // nothing is registered under it.
        return StandInServer.registrations().get(FirebaseMessaging.getInstance().getToken().getResult());
    }

    @Test
    public void launchAndRowMenuRegisterFollowedChurches() throws Exception {
        // A followed mountpoint is stored before launch, so starting the app registers it straight
        // away.
        RuntimeEnvironment.getApplication().getSharedPreferences("ko_not_prefs", 0).edit().putStringSet("prefs_mountpoints", Set.of("00004")).commit();
        KoMainActivity main = launch(null);
        assertTrue(waitFor(() -> "{\"mountpoints\":[\"00004\"],\"type\":2}".equals(registered())));

        main.findViewById(R.id.button_menu_search).performClick();
        Host.startNext().findViewById(R.id.button_search_loc).performClick();
        Activity search = Host.startNext();
        ((EditText) search.findViewById(R.id.searchText)).setText("Groningen");
        search.findViewById(R.id.searchButton).performClick();
        Activity results = Host.startNext();
        ListView list = results.findViewById(R.id.searchResultList);
        // Waits for both Groningen rows to be laid out, because rowMenu clicks the row views on
        // screen.
        assertTrue(waitFor(() -> list.getAdapter() != null && list.getChildCount() == 2));
        rowMenu(list, "Noorderkerk", "Toevoegen aan Mijn kerken");
        // Enabling notifications for Noorderkerk adds 00001 to the followed set and triggers a new
        // registration.
        rowMenu(list, "Noorderkerk", "Notificaties inschakelen");
        // The regular expression accepts 00001 and 00004 in either order, since the followed set
        // has no fixed order.
        assertTrue(waitFor(() -> registered().matches("\\{\"mountpoints\":\\[\"0000[14]\",\"0000[14]\"],\"type\":2}")));

        // A new token makes the service register the same list again under "nieuw-token", so both
        // entries are equal.
        new KoFCMInstanceIDService().onNewToken("nieuw-token");
        assertTrue(waitFor(() -> registered().equals(StandInServer.registrations().get("nieuw-token"))));
    }

    @Test
    public void pushForLiveChurchPostsNotificationThatPlaysItsStream() throws Exception {
        launch(null);
        push("00001");
        Notification n = notification();
        // The notification's text is the body of the push built in push().
        assertEquals("Noorderkerk is live", n.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(shadowOf(n.contentIntent).isImmutable());     // targetSdk 34 refuses it otherwise (Robolectric doesn't check)
        Intent intent = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(KoPlayerActivity.class.getName(), intent.getComponent().getClassName());
        // The notification opens the player with type 7, and a player built from that intent must
        // reach a playing state on the church's live URL.
        assertEquals(7, intent.getIntExtra("type", 0));
        KoPlayerActivity player = Robolectric.buildActivity(KoPlayerActivity.class, intent).setup().get();
        StyledPlayerView view = player.findViewById(R.id.player_view);
        assertTrue(waitFor(() -> playing(view)));
        assertEquals("https://www.broadcast.example/live/00001.wav", view.getPlayer().getCurrentMediaItem().localConfiguration.uri.toString());
    }

    @Test
    public void pushForAutoStartChurchStartsPlayerWhileAppInFront() throws Exception {
        // Marks 00006 as the church that starts automatically.
        RuntimeEnvironment.getApplication().getSharedPreferences("ko_prefs", 0).edit().putString("prefs_fav_kerk", "00006").commit();
        launch(null);
        push("00006");
        // With the app in front, a push for the auto-start church opens the player at once, and no
        // notification 0 is posted.
        Activity player = Host.startNext();
        assertTrue(player instanceof KoPlayerActivity);
        assertEquals("00006", player.getIntent().getStringExtra("mountpoint"));
        assertNull(shadowOf(notificationManager()).getNotification(0));
        StyledPlayerView view = player.findViewById(R.id.player_view);
        assertTrue(waitFor(() -> playing(view)));
        assertEquals("https://www.broadcast.example/live/00006/index.m3u8", view.getPlayer().getCurrentMediaItem().localConfiguration.uri.toString());

        // While a player is on, the same push only posts a notification.
        push("00006");
        // The second push starts no activity.
        assertNull(Host.startNext());
        assertEquals("00006", shadowOf(notification().contentIntent).getSavedIntent().getStringExtra("mountpoint"));
    }

    @Test
    public void pushWithoutLiveStreamOpensMainScreenOrChurchPage() throws Exception {
        launch(null);
        // A push without a mountpoint posts a notification that opens the main screen.
        push(null);
        assertEquals(KoMainActivity.class.getName(), shadowOf(notification().contentIntent).getSavedIntent().getComponent().getClassName());

        push("00002");      // not on air
        // The notification's player intent is started for a church that is not on air. The player
        // shows a toast and opens that church's page instead.
        Robolectric.buildActivity(KoPlayerActivity.class, shadowOf(notification().contentIntent).getSavedIntent()).setup();
        assertTrue(waitFor(() -> "De uitzending kan niet afgespeeld worden.".equals(ShadowToast.getTextOfLatestToast())));
        Activity page = Host.startNext();
        assertTrue(page instanceof KoKiActivity);
        assertEquals("00002", page.getIntent().getStringExtra("id"));

        // Notification id 0 is reused, so the newer push replaces the unused one and now carries
        // 00001.
        push("00001");      // another church while the notification for 00002 is still unused
        assertEquals("00001", shadowOf(notification().contentIntent).getSavedIntent().getStringExtra("mountpoint"));
    }

    @Test
    public void deviceJsonHoldsFollowedMountpointsAndType() {
        // createJson keeps the list's order and writes DeviceClient.ANDROID as type 2.
        assertEquals("{\"mountpoints\":[\"00001\",\"00005\"],\"type\":2}",
                DeviceClient.createJson(new ArrayList<>(List.of("00001", "00005")), DeviceClient.ANDROID));
        // With mpSet null, getMijnKerken yields no mountpoints, so the JSON holds an empty array.
        KoApplication.mpSet = null;
        assertEquals("{\"mountpoints\":[],\"type\":2}", DeviceClient.createJson(DeviceClient.getMijnKerken(), 2));
    }

    /** Delivers a push the way the host does: on a background thread, to a new service. */
    private static void push(String mountpoint) throws Exception {
        // The body "Noorderkerk is live" becomes the notification's EXTRA_TEXT; the mountpoint
        // goes in the data payload only when given.
        RemoteMessage.Builder b = new RemoteMessage.Builder("/topics/live").setNotification("Kerk live", "Noorderkerk is live", null);
        if (mountpoint != null) b.addData("mountpoint", mountpoint);
        // Each push gets a freshly created service.
        KoFCMMessagingService service = Robolectric.buildService(KoFCMMessagingService.class).create().get();
        Thread t = new Thread(() -> service.onMessageReceived(b.build()));
        t.start();
        // Waits up to 10 s for the handler. The main looper is then idled so that any activity
        // start or notification it posted takes effect.
        t.join(10000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static NotificationManager notificationManager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static Notification notification() {
        Notification n = shadowOf(notificationManager()).getNotification(0);
        assertNotNull(n);
        return n;
    }

    /** Lets the player's clock run (its thread times its work by it) until it plays. */
    static boolean playing(StyledPlayerView view) {
        // Advances the main looper's clock by 20 ms on each call. Called repeatedly from waitFor,
        // this lets the player thread's timed work progress until playback starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        return view.getPlayer() != null && view.getPlayer().isPlaying();
    }

    /** Opens the row's options menu and chooses the item. */
    private static void rowMenu(ListView list, String church, String item) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Clicks the option button of every on-screen row whose second text matches the church
            // name.
            if (church.equals(text(row, R.id.resultRowText2))) row.findViewById(R.id.option_button).performClick();
        }
        AlertDialog menu = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++)
            if (items.getAdapter().getItem(i).toString().equals(item)) items.performItemClick(null, i, i);
    }

    private static String text(View row, int id) {
        return ((android.widget.TextView) row.findViewById(id)).getText().toString();
    }
}
