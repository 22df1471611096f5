/*
 * Shows that a church broadcast is playing on a Cast receiver and starts that playback. When the
 * view is created, it reads a player type and church id from the host activity's intent extras. It
 * then picks a media URL, a live flag and a video flag, either from the current broadcast in
 * KoApplication or, for notification launches, from KoApplication's per-id maps. loadRemoteMedia
 * turns these fields into Cast metadata, gets the shared CastContext asynchronously and loads the
 * media into the current session. A status callback then opens the expanded controls once playback
 * starts, or ends the session on a receiver error. onCreateView must set the fields before it
 * calls loadRemoteMedia, which only reads them.
 */
package corp.csnet.nl.kerkomroep.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.images.WebImage;

import corp.csnet.nl.kerkomroep.KoApplication;
import corp.csnet.nl.kerkomroep.KoKiActivity;
import corp.csnet.nl.kerkomroep.KoPlayerActivity;
import corp.csnet.nl.kerkomroep.R;
import corp.csnet.nl.kerkomroep.chromecast.ExpandedControlsActivity;
import corp.csnet.nl.kosharedlibrary.KoStatics;
import corp.csnet.nl.kosharedlibrary.helpers.KoPrefs;
import corp.csnet.nl.kosharedlibrary.xml.KoXmlMessage;

import java.util.Map;

/**
 * Has no arguments of its own: all input comes from the host activity's intent and static fields
 * of KoApplication. The host must be a KoPlayerActivity, because onCreateView casts it to read
 * mediaPosition.
 */
public class CastFrag extends Fragment {

    private static final String TAG = "CastFrag";

    /**
     * Inflated layout, kept so the status text can be set; onCreateView returns it.
     */
    private View view;

    /**
     * Church details that give the subtitle and image in loadRemoteMedia, taken from
     * KoApplication.koMessage or rebuilt from mijnKerken when launched from a notification.
     */
    private KoStatics.KoXmlMessageKi kiXmlMessage;
    /**
     * Current broadcast from KoApplication; it supplies the stream URLs for types 1, 2, 3 and 5,
     * and the title and duration of non-live loads.
     */
    private KoStatics.KoXmlMessageUitzending koUitzending;

    private Bundle extras = null;

    /**
     * Playback choices made in onCreateView and read by loadRemoteMedia; mediaUrl stays empty when
     * no case of the switch finds a URL, and then nothing is loaded.
     */
    private String mediaUrl           = "";
    private String imageUrl           = "";
    private boolean live              = false;
    private boolean video             = false;
    private boolean fromNotification  = false;

    /**
     * Assigned only inside the CastContext success listener in loadRemoteMedia, so they stay null
     * until a load attempt has resolved.
     */
    private CastContext        mCastContext;
    private CastSession        mCastSession;
    private SessionManager     mSessionManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // deviceName starts empty so the text without a device name is shown whenever no session
        // or name is known.
        int playerType = 0;
        TextView textView = null;
        String deviceName = "";

        view = inflater.inflate(R.layout.frag_cast, container, false);

        // mCastSession is only assigned in loadRemoteMedia's asynchronous listener, which runs
        // after this point, so on a freshly created fragment this branch is skipped.
        if(mCastSession != null)
            deviceName = mCastSession.getCastDevice().getFriendlyName();

        textView = view.findViewById(R.id.castTextView);
        if(textView != null){
            if((deviceName != null) && !deviceName.isEmpty())
                textView.setText("Uitzending wordt afgespeeld op '" + deviceName + "'");
            else
                textView.setText("Uitzending wordt afgespeeld");
        }

        // The cast assumes koMessage is a KoXmlMessageKi; a message of another type would throw
        // ClassCastException here.
        if(KoApplication.koMessage != null)
            kiXmlMessage = (KoStatics.KoXmlMessageKi)KoApplication.koMessage;

        if(KoApplication.koUitzending != null)
            koUitzending = KoApplication.koUitzending;

        // Extras, a "type" key and a non-null "mountpoint" string must all be present; otherwise
        // nothing is cast, and the failure text and a toast are shown instead.
        extras = getActivity().getIntent().getExtras();
        if(extras != null &&
                extras.containsKey("type") &&
                extras.containsKey("mountpoint") &&
                    extras.getString("mountpoint") != null){

                // When no account is loaded yet, this call asks the application to refresh it.
                getSessionStr(extras.getString("mountpoint"));

                // getInt returns 0 when the key holds no int; types without a case here, such as
                // 0, 4 or 6, leave mediaUrl empty, so loadRemoteMedia loads nothing.
                playerType = extras.getInt("type");
                switch (playerType){
                    // The recorded types set the flags even when the broadcast has no URL, keeping
                    // mediaUrl unchanged, whereas the live types 3 and 5 leave everything
                    // untouched in that case.
                    case 1: //KI video
                        if(koUitzending != null){
                            video = true;
                            if(koUitzending.video_url != null)
                                mediaUrl = koUitzending.video_url;
                            live = false;
                        }
                        break;
                    case 2: //KI audio
                        if(koUitzending != null){
                            video = false;
                            if(koUitzending.audio_url != null)
                                mediaUrl = koUitzending.audio_url;
                            live = false;
                        }
                        break;
                    case 3: //Live Video
                        if((koUitzending != null) && (koUitzending.video_url != null)){
                            video = true;
                            mediaUrl = koUitzending.video_url;
                            live = true;
                        }
                        break;
                    case 5: //Live audio
                        if((koUitzending != null) && (koUitzending.audio_url != null)){
                            video = false;
                            mediaUrl = koUitzending.audio_url;
                            live = true;
                        }
                        break;
                    // Type 7 brings only an id, so church name, place, live flag, stream URLs and
                    // image are looked up in KoApplication's per-id maps instead of koUitzending.
                    case 7:
                        if(extras.containsKey("mountpoint")){
                            fromNotification = true;

                            //find kerk details
                            KoStatics.KoXmlMessageKi _kiXmlMessage = new KoStatics.KoXmlMessageKi();
                            _kiXmlMessage.naam = "";
                            _kiXmlMessage.plaats = "";
                            if(KoApplication.mijnKerken != null) {
                                // Each entry whose id matches overwrites name and place, so the
                                // last match wins; with no match both stay empty. kiXmlMessage is
                                // replaced only when mijnKerken exists.
                                for(Map.Entry<String,KoXmlMessage> entry : KoApplication.mijnKerken.entrySet()) {
                                    // The cast assumes every value in mijnKerken is a
                                    // KoXmlMessageKerken.
                                    KoStatics.KoXmlMessageKerken kerk = (KoStatics.KoXmlMessageKerken)entry.getValue();
                                    if((kerk.id != null) && kerk.id.equals(extras.getString("mountpoint"))){
                                        if(kerk.kerknaam != null)
                                            _kiXmlMessage.naam = kerk.kerknaam;
                                        if(kerk.plaats != null)
                                            _kiXmlMessage.plaats = kerk.plaats;
                                    }
                                }
                                kiXmlMessage = _kiXmlMessage;
                            }

                            // The lookup helpers give false or "" for an unknown id, so an unknown
                            // church falls through to the last branch.
                            boolean kerkLive = isKerkLive(extras.getString("mountpoint"));
                            String videoUrl = getVideoUrl(extras.getString("mountpoint"));
                            String audioUrl = getAudioUrl(extras.getString("mountpoint"));
                            imageUrl  = getImageUrl(extras.getString("mountpoint"));
                            // Video is preferred over audio when the church is live and both URLs
                            // exist.
                            if(kerkLive && (videoUrl != null) && !videoUrl.isEmpty()){
                                live =  true;
                                video = true;
                                mediaUrl = videoUrl;

                                // rebuild the url, making the sp parameter url-safe
                                Uri uri = Uri.parse(videoUrl);
                                String query = "";
                                boolean first = true;
                                for(String name : uri.getQueryParameterNames()){
                                    String value = uri.getQueryParameter(name);
                                    if(name.equals("sp"))
                                        value = uri.getQueryParameter(name).replace("+", "-")
                                                .replace("/", "_").replace("=", ".");
                                    if(!first)
                                        query = query + "&";
                                    query = query + Uri.encode(name) + "=" + Uri.encode(value);
                                    first = false;
                                }
                                // Only scheme, host, port and path are copied, so user info and
                                // any fragment of the original URL are dropped; getPort returns -1
                                // when no port is given, hence the check for greater than zero.
                                mediaUrl = uri.getScheme() + "://" + uri.getHost();
                                if(uri.getPort() > 0)
                                    mediaUrl = mediaUrl + ":" + String.valueOf(uri.getPort());
                                mediaUrl = mediaUrl + uri.getPath();
                                if(!query.isEmpty())
                                    mediaUrl = mediaUrl + "?" + query;
                            }else if(kerkLive && (audioUrl != null) && !audioUrl.isEmpty()){
                                mediaUrl  = audioUrl;
                                live =  true;
                                video = false;
                            }else{
                                // If the church is not live or has no stream URL, its page is
                                // opened instead. mediaUrl stays empty here, so loadRemoteMedia
                                // below loads nothing.
                                Intent targetIntent = new Intent(getActivity(), KoKiActivity.class);
                                targetIntent.putExtra("id", extras.getString("mountpoint"));
                                targetIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(targetIntent);
                            }
                        }
                        break;
                }

                // Recorded broadcasts resume from the host player's mediaPosition, while live
                // streams always start at 0.
                int mediaPos = ((KoPlayerActivity)getActivity()).mediaPosition;
                loadRemoteMedia(true, (live ? 0 : mediaPos));
        }else{
            if(textView != null)
                textView.setText("Kan uitzending niet afspelen.");
            Toast.makeText(getActivity(), "Kan uitzending niet afspelen.", Toast.LENGTH_LONG).show();
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Builds a session string with KoPrefs.createSession only when both account and accountExt are
     * non-empty, otherwise returns "". A refresh is tried once when account is null, and the
     * fields are read again afterwards.
     */
    private String getSessionStr(String id){
        if(KoApplication.account == null)
            ((KoApplication)getActivity().getApplication()).refreshAccount();

        if((KoApplication.account != null) && !KoApplication.account.isEmpty() &&
                (KoApplication.accountExt != null) && !KoApplication.accountExt.isEmpty())
            return KoPrefs.createSession(id, KoApplication.account, KoApplication.accountExt);

        return "";
    }

    /**
     * Gives "" when the map is missing or has no entry for the id; the same pattern is used for
     * audio URLs and images.
     */
    private String getVideoUrl(String id){
        if(KoApplication.video_urls != null){
            if(KoApplication.video_urls.containsKey(id))
                return KoApplication.video_urls.get(id);
        }
        return "";
    }

    private String getAudioUrl(String id){
        if(KoApplication.audio_urls != null){
            if(KoApplication.audio_urls.containsKey(id))
                return KoApplication.audio_urls.get(id);
        }
        return "";
    }

    private String getImageUrl(String id){
        if(KoApplication.kerk_fotos != null){
            if(KoApplication.kerk_fotos.containsKey(id))
                return KoApplication.kerk_fotos.get(id);
        }
        return "";
    }

    /**
     * A missing map or an unknown id counts as not live.
     */
    private boolean isKerkLive(String id){
        if(KoApplication.kerken_live != null){
            if(KoApplication.kerken_live.containsKey(id))
                return KoApplication.kerken_live.get(id);
        }
        return false;
    }

    /*
     * Start media playback on the Cast device.
     */
    private void loadRemoteMedia(boolean autoplay, int position) {

        // Local copies are taken so the later listener uses the values from this call.
        String _mediaUrl  = mediaUrl;
        String _imageUrl  = imageUrl;
        String _title     = "";
        String _subtitle  = "Kerkomroep";
        int _streamType   = MediaInfo.STREAM_TYPE_NONE;
        // The duration defaults to 1000 ms for recorded streams of unknown length and is set to 0
        // for live streams.
        int _streamDuration = 1000;
		String _contentType = "";

        // A church photo from kiXmlMessage overrides the image URL looked up for notifications.
        if((kiXmlMessage != null) && (kiXmlMessage.foto != null) && !kiXmlMessage.foto.isEmpty())
            _imageUrl = kiXmlMessage.foto;

        if(kiXmlMessage != null)
            _subtitle  = kiXmlMessage.naam;

        if(live) {
            _title          = "Live uitzending";
            _streamType     = com.google.android.gms.cast.MediaInfo.STREAM_TYPE_LIVE;
            _streamDuration = 0;
        }
        else {
            if(video)
                _title      = "Video uitzending";
            else
                _title      = "Audio uitzending";
            _streamType     = com.google.android.gms.cast.MediaInfo.STREAM_TYPE_BUFFERED;
        }

        // Recorded broadcasts take their title and length from koUitzending, with tijdsduur
        // treated as seconds: 5400 gives 5,400,000 ms.
        if((koUitzending != null) && !live) {
            int millisPerSecond = 1000;
            _title = koUitzending.title;
            if(koUitzending.tijdsduur > 0)
                _streamDuration = millisPerSecond*(int)koUitzending.tijdsduur;
        }

        // MEDIA_TYPE_MOVIE is used for audio as well; the content type set below is what separates
        // audio from video.
        MediaMetadata mediaMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);

        if(video)
			_contentType = "video/mp4";
        else
			_contentType = "audio/*";

        mediaMetadata.putString(MediaMetadata.KEY_TITLE, _title);
        mediaMetadata.putString(MediaMetadata.KEY_SUBTITLE, _subtitle);
        mediaMetadata.addImage(new WebImage(Uri.parse(_imageUrl)));

        try {
            // The lambda can only capture effectively final locals, and these three are reassigned
            // above, so final copies are made.
            final int streamType = _streamType;
            final String contentType = _contentType;
            final int streamDuration = _streamDuration;
            // getSharedInstance with an executor returns a Task, and the session is looked up only
            // once that task succeeds. requireContext throws IllegalStateException when the
            // fragment is detached, which is caught below.
            CastContext.getSharedInstance(
                    requireContext(),
                    AsyncTask.THREAD_POOL_EXECUTOR
            ).addOnSuccessListener(castContext -> {
                mCastContext = castContext;
                mSessionManager = mCastContext.getSessionManager();
                mCastSession = mSessionManager.getCurrentCastSession();
                // Without a connected session nothing is loaded and nothing is reported.
                if (mCastSession != null) {
                    RemoteMediaClient remoteMediaClient = mCastSession.getRemoteMediaClient();
                    // Without a URL nothing is loaded, so no status callback is registered either.
                    if (remoteMediaClient != null && (_mediaUrl != null) && !_mediaUrl.isEmpty()) {
                        remoteMediaClient.registerCallback(new RemoteMediaClient.Callback() {
                            @Override
                            public void onStatusUpdated() {
                                // getMediaStatus may be null before any status arrives; then
                                // nothing is logged.
                                MediaStatus mediaStatus = remoteMediaClient.getMediaStatus();
                                String playerState = "Unkown";
                                if (mediaStatus != null) {
                                    switch (mediaStatus.getPlayerState()) {
                                        case MediaStatus.PLAYER_STATE_IDLE:
                                            String idleReason = "Unkown";
                                            switch (mediaStatus.getIdleReason()) {
                                                case MediaStatus.IDLE_REASON_CANCELED:
                                                    idleReason = "Canceled";
                                                    break;
                                                // On a receiver error the callback is removed and
                                                // the session is ended with stopCasting true, so the
                                                // receiver application stops as well.
                                                case MediaStatus.IDLE_REASON_ERROR:
                                                    idleReason = "Error";
                                                    remoteMediaClient.unregisterCallback(this);
                                                    mCastContext.getSessionManager().endCurrentSession(true);
                                                    break;
                                                case MediaStatus.IDLE_REASON_FINISHED:
                                                    idleReason = "Finished";
                                                    break;
                                                case MediaStatus.IDLE_REASON_INTERRUPTED:
                                                    idleReason = "Interrupted";
                                                    break;
                                            }

                                            playerState = "Idle";
                                            Log.i("remoteMediaClient",
                                                    String.format("RemoteMediaClient status updated, status=%s, idle reason=%s",
                                                            playerState,
                                                            idleReason));
                                            break;
                                        case MediaStatus.PLAYER_STATE_BUFFERING:
                                            playerState = "Buffering";
                                            break;
                                        case MediaStatus.PLAYER_STATE_PAUSED:
                                            playerState = "Paused";
                                            break;
                                        case MediaStatus.PLAYER_STATE_PLAYING:
                                            playerState = "Playing";
                                            // Opens the expanded controls once the receiver
                                            // reports playing, and removes the callback so later
                                            // playing updates do not open them again. When the
                                            // fragment is detached or hosted elsewhere, the
                                            // callback stays registered.
                                            if (getActivity() != null && getActivity() instanceof KoPlayerActivity) {
                                                final Intent expandedControlsIntent =
                                                        new Intent(getActivity(), ExpandedControlsActivity.class);
                                                startActivity(expandedControlsIntent);
                                                remoteMediaClient.unregisterCallback(this);
                                            }
                                            break;
                                    }

                                    // Idle states are logged twice: once above with their reason
                                    // and once here.
                                    Log.i("remoteMediaClient",
                                            String.format("RemoteMediaClient status updated, status=%s",
                                                    playerState));
                                }
                            }

                            @Override
                            public void onMetadataUpdated() {
                                Log.i("remoteMediaClient", "RemoteMediaClient metedata updated");
                            }

                            @Override
                            public void onQueueStatusUpdated() {
                            }

                            @Override
                            public void onPreloadStatusUpdated() {
                            }

                            @Override
                            public void onSendingRemoteMediaRequest() {
                            }

                            @Override
                            public void onAdBreakStatusUpdated() {
                            }
                        });

                        if ((_mediaUrl != null) && !_mediaUrl.isEmpty()) {

                            // Stream type, content type and duration come from the final copies
                            // made before the asynchronous call.
                            MediaInfo mediaInfo = new MediaInfo.Builder(_mediaUrl)
                                    .setStreamType(streamType)
                                    .setContentType(contentType)
                                    .setMetadata(mediaMetadata)
                                    .setStreamDuration(streamDuration)
                                    .build();

                            // Load the media
                            MediaLoadRequestData mediaLoadRequestData = new MediaLoadRequestData.Builder()
                                    .setMediaInfo(mediaInfo)
                                    .setAutoplay(autoplay)
                                    .setCurrentTime(position)
                                    .build();

                            // onCreateView always passes autoplay true, so playback starts at the
                            // given position without further action on the device.
                            remoteMediaClient.load(mediaLoadRequestData);
                        }
                    }
                }

            }).addOnFailureListener(exception -> Log.e(TAG, "Exception: " + exception.getMessage(), exception));
        } catch (IllegalStateException ise) {
			// Only logged; the view keeps its playing text although nothing was loaded.
			Log.e(TAG, "Exception: " + ise.getMessage(), ise);
        }
    }
}
