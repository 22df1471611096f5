/*
 * Handles incoming push messages. The title, body and sound start from defaults and are replaced
 * by any that the notification part carries. A mountpoint in the data payload first refreshes that
 * mountpoint's cached stream URLs, photo and live flag in KoApplication's static maps. The player
 * then opens directly if the app is active, the mountpoint is the favourite and no player is
 * running. Otherwise a notification is posted whose tap opens the player for the mountpoint, or
 * the main activity when there is none.
 */
package corp.csnet.nl.kerkomroep.notifications;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import corp.csnet.nl.kerkomroep.KoApplication;
import corp.csnet.nl.kerkomroep.KoMainActivity;
import corp.csnet.nl.kerkomroep.KoPlayerActivity;
import corp.csnet.nl.kerkomroep.R;
import corp.csnet.nl.kerkomroep.xml.XmlParser;
import corp.csnet.nl.kosharedlibrary.KoStatics;
import corp.csnet.nl.kosharedlibrary.helpers.KoPrefs;
import corp.csnet.nl.kosharedlibrary.xml.KoXmlMessage;

import java.util.HashMap;
import java.util.Map;

public class KoFCMMessagingService extends FirebaseMessagingService {
    private static final String TAG = "KoFirebaseMsgService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Defaults used when this push's notification part has no title, body or sound.
        String title = "Streamly";
        String message = "Er is een kerk live";
        String sound = "bells2";

        Log.d(TAG, "From: " + remoteMessage.getFrom());

        if (remoteMessage.getNotification() != null) {

            if (remoteMessage.getNotification().getTitle() != null) {

                Log.d(TAG, "Message Notification Title: " + remoteMessage.getNotification().getTitle());

                title = remoteMessage.getNotification().getTitle();
            }

            if (remoteMessage.getNotification().getBody() != null) {

                Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());

                message = remoteMessage.getNotification().getBody();
            }

            if (remoteMessage.getNotification().getSound() != null) {

                Log.d(TAG, "Message Notification Sound: " + remoteMessage.getNotification().getSound());

                sound = remoteMessage.getNotification().getSound();
            }
        }

        // This stays empty unless the data payload has a mountpoint key, and an empty value takes
        // the main-activity paths below.
        String mountpoint = "";
        if (remoteMessage.getData().size() > 0) {

            Log.d(TAG, "Message data payload: " + remoteMessage.getData());

            if (remoteMessage.getData().containsKey("mountpoint")) {
                mountpoint = remoteMessage.getData().get("mountpoint");

                // The caches are refreshed before the open-or-notify decision below.
                getLiveStream(mountpoint);
            }
        }

        // The direct player start needs all of: app active, a favourite set, a non-empty
        // mountpoint equal to it, and no active player.
        if(KoApplication.appIsActive && KoApplication.favKerk != null && !mountpoint.isEmpty() && KoApplication.favKerk.equals(mountpoint)){
            if(!KoApplication.isActivePlayer){
                Intent intent = new Intent(this, KoPlayerActivity.class);
                intent.putExtra("mountpoint", mountpoint);
                // These are the same extras the notification path puts on its player intent.
                intent.putExtra("type", 7);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } else {
                Intent intent;

                intent = new Intent(this, KoPlayerActivity.class);
                // In this branch the mountpoint is already known to be non-empty, so the player
                // intent is always kept.
                if (mountpoint != null && !mountpoint.equals("")) {
                    intent.putExtra("mountpoint", mountpoint);
                    intent.putExtra("type", 7);
                } else
                    intent = new Intent(this, KoMainActivity.class);

                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                sendNotification(title, message, sound, intent);
            }
        } else {
            Intent intent;

            intent = new Intent(this, KoPlayerActivity.class);
            // Here the mountpoint may be empty; the intent then falls back to the main activity
            // with no extras.
            if (mountpoint != null && !mountpoint.equals("")) {
                intent.putExtra("mountpoint", mountpoint);
                intent.putExtra("type", 7);
            } else
                intent = new Intent(this, KoMainActivity.class);

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            sendNotification(title, message, sound, intent);
        }
    }

    private void sendNotification(String title, String messageBody, String fcm_sound, Intent intent) {
        // Request code 0 with FLAG_ONE_SHOT means the intent can be sent only once.
        // FLAG_UPDATE_CURRENT gives an earlier push's unused pending intent this push's extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The system notification sound is used unless the sound name is bells2, which maps to the
        // bundled raw resource.
        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        if(fcm_sound.equals("bells2"))
            defaultSoundUri = Uri.parse("android.resource://" + this.getPackageName() + "/" + R.raw.bells2);

        // Posted on channel KO_CH_ID with default lights and vibration; auto-cancel removes it
        // when tapped.
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, "KO_CH_ID")
                        .setSmallIcon(R.drawable.ic_stat_embleem)
                        .setContentTitle(title)
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setContentIntent(pendingIntent)
                        .setDefaults(NotificationCompat.DEFAULT_LIGHTS | NotificationCompat.DEFAULT_VIBRATE);

        // No sound is set while a player is active.
        if(!KoApplication.isActivePlayer)
            notificationBuilder.setSound(defaultSoundUri);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // A fixed ID of 0 replaces any earlier notification from this service instead of adding
        // another.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }

    /**
     * Removes the mountpoint's entries from the four KoApplication maps, creating any map that is
     * null, then requests broadcast data with command 11 and the session string.
     */
    private void getLiveStream(String mountpoint){
        if(KoApplication.video_urls == null)
            KoApplication.video_urls = new HashMap<String, String>();
        else {
            if(KoApplication.video_urls.containsKey(mountpoint))
                KoApplication.video_urls.remove(mountpoint);
        }
        if(KoApplication.audio_urls == null)
            KoApplication.audio_urls = new HashMap<String, String>();
        else {
            if(KoApplication.audio_urls.containsKey(mountpoint))
                KoApplication.audio_urls.remove(mountpoint);
        }
        if(KoApplication.kerk_fotos == null)
            KoApplication.kerk_fotos = new HashMap<String, String>();
        else {
            if(KoApplication.kerk_fotos.containsKey(mountpoint))
                KoApplication.kerk_fotos.remove(mountpoint);
        }
        if(KoApplication.kerken_live == null)
            KoApplication.kerken_live = new HashMap<String, Boolean>();
        else {
            if(KoApplication.kerken_live.containsKey(mountpoint))
                KoApplication.kerken_live.remove(mountpoint);
        }

        Map<String, String> arguments = new HashMap<>();
        arguments.put("id", mountpoint);
        arguments.put("sessionparms", getSessionStr(mountpoint));
        KoStatics.WebRequest wReq = new KoStatics.WebRequest();
        wReq.target = KoStatics.RequestType.notification;
        wReq.command = 11;
        wReq.arguments = arguments;
        // When resultSet is null, nothing is written, so the mountpoint stays absent from all four
        // maps.
        Map<String, KoXmlMessage> sets = new XmlParser(wReq).webResponse.resultSet;

        if(sets != null) {
            boolean hasVideo = false;
            for (Map.Entry<String, KoXmlMessage> entry : sets.entrySet()) {
                // Each result value is cast to KoXmlMessageUitzending.
                KoStatics.KoXmlMessageUitzending uitzending = (KoStatics.KoXmlMessageUitzending) entry.getValue();

                // A live entry with a video URL stores video, photo and the live flag. A live
                // audio entry is stored only if no video entry came earlier in the iteration, so
                // an audio entry seen before a video entry is kept as well.
                if (uitzending.live && uitzending.video_url != null && !uitzending.video_url.isEmpty()) {
                    hasVideo = true;
                    KoApplication.video_urls.put(mountpoint, uitzending.video_url);
                    KoApplication.kerk_fotos.put(mountpoint, uitzending.image_url);
                    KoApplication.kerken_live.put(mountpoint, true);
                } else if (uitzending.live && uitzending.audio_url != null && !uitzending.audio_url.isEmpty() && !hasVideo) {
                    KoApplication.audio_urls.put(mountpoint, uitzending.audio_url);
                    KoApplication.kerk_fotos.put(mountpoint, uitzending.image_url);
                    KoApplication.kerken_live.put(mountpoint, true);
                }
            }
        }
    }

    /**
     * Refreshes the account if it is null, then builds a session with KoPrefs.createSession only
     * when account and accountExt are both non-empty; otherwise it returns an empty string.
     */
    private String getSessionStr(String mountpoint){
        if(KoApplication.account == null)
            ((KoApplication)getApplication()).refreshAccount();

        return (KoApplication.account != null && !KoApplication.account.isEmpty() &&
                KoApplication.accountExt != null && !KoApplication.accountExt.isEmpty()) ?
                KoPrefs.createSession(mountpoint, KoApplication.account, KoApplication.accountExt) :
                "";
    }
}
