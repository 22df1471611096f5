/*
 * Plays one broadcast or one downloaded recording inside the player activity, choosing the source
 * from the launching intent's type extra and from the broadcast and church data held in
 * KoApplication. onCreateView resolves mediaUrl, live, video and isDownload, builds the return
 * notification and finds the views. setupVideo then creates the ExoPlayer through initilizePlayer
 * and buildMediaSource, from onStart on API levels above M and from onResume otherwise. The
 * matching onStop or onPause releases the player, unless it is audio that may keep playing in the
 * background. The fragment listens to its own player for state, error and video size, which drive
 * the buffering toast, the progress bar and adjustAspectRatio. Fullscreen is a flag shared with
 * KoPlayerActivity; toggleFullScreen applies or undoes it by zeroing and restoring the padding and
 * margins recorded in viewMeasures snapshots.
 */
package corp.csnet.nl.kerkomroep.fragment;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.ui.DefaultTimeBar;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoSize;

import corp.csnet.nl.kerkomroep.KoApplication;
import corp.csnet.nl.kerkomroep.KoKiActivity;
import corp.csnet.nl.kerkomroep.KoPlayerActivity;
import corp.csnet.nl.kerkomroep.R;
import corp.csnet.nl.kosharedlibrary.KoStatics;
import corp.csnet.nl.kosharedlibrary.helpers.MediaPlayerState;
import corp.csnet.nl.kosharedlibrary.xml.KoXmlMessage;

import java.io.File;
import java.util.Map;

public class PlayerFrag extends Fragment implements View.OnKeyListener, Player.Listener {

    /**
     * Created in onCreateView only when isDownload is false, so local files never take it;
     * setupVideo also releases it when player setup throws.
     */
    private WifiManager.WifiLock wifiLock;

    private MediaPlayerState currentState;
    /**
     * Set by the type switch in onCreateView. A live source hides position, duration and time bar,
     * ignores mediaPosition and, together with video, selects the HLS source.
     */
    private boolean live;
    /**
     * False means audio: the player shows the default artwork, fullscreen is forced off at start,
     * and stopping may leave the player running behind a notification.
     */
    private boolean video;
    /**
     * Stays "" when the type switch finds no usable URL, and setupVideo then shows a toast instead
     * of creating a player. For downloads it holds a file path, not a URL.
     */
    private String mediaUrl = "";
    private boolean mIsVideoReadyToBePlayed = false;
    private LinearLayout playerContainer;
    private RelativeLayout surfaceFrame;
    private FrameLayout surfaceImgHolder;
    private TextView KiInfoDatumText;
    private TextView KiInfoKerkText;
    private TextView KiInfoPlaatsText;
    private boolean adjusting = false;
    private boolean stopped = false;
    private boolean taskActive = false;
    private boolean fromNotification = false;
    /**
     * Set for types 8 and 9; routes buildMediaSource to the local-file branch and skips the wifi
     * lock.
     */
    private boolean isDownload = false;
    /**
     * Toggled by DPAD center on the time bar; while true, left and right reach the time bar and
     * seek instead of moving focus.
     */
    private boolean isScrubbing = false;
    /**
     * True from the first STATE_READY until STATE_ENDED; once set, later buffering only shows the
     * progress bar instead of starting the delayed toast.
     */
    private boolean isPlaying = false;
    private TextView exoDuration;
    private TextView exoPosition;
    private ProgressBar mProgressBar;
    private ImageButton exoPlay;
    private ImageButton exoPause;
    private DefaultTimeBar exoProgressBar;
    private StyledPlayerView playerView;
    private ExoPlayer exoPlayer;
    private ImageButton exoFullscreen;
    private FragmentManager fManager;

    /**
     * Whether the fullscreen layout is currently applied, as opposed to fullScreen, which is the
     * requested mode. toggleFullScreen acts only when the two differ, so a repeated call with the
     * same request changes nothing.
     */
    private boolean videoFsFlag = false;

    /**
     * screenWidth and screenHeight are surfaceFrame's size as last seen by the global layout
     * listener, and adjustAspectRatio fits the video into them outside fullscreen. The FullScreen
     * pair holds the display size taken in updateFsSize.
     */
    private int screenWidth;
    private int screenWidthFullScreen;
    private int screenHeight;
    private int screenHeightFullScreen;

    /**
     * Recorded in onStart and used by toggleFullScreen to undo the zeroing that fullscreen
     * applies.
     */
    private viewMeasures playerContainerMeasures;
    private viewMeasures surfaceFrameMeasures;
    private viewMeasures surfaceImgHolderMeasures;
    private viewMeasures fragmentCont2Measures;

    private int bufferingPerc = 0;

    /**
     * True on first creation. releaseExoPlayer copies the player's value back, so a re-created
     * player starts paused if the user had paused it.
     */
    private boolean playWhenReady;
    /**
     * Created by the buffering timer but shown only when the timer finishes; ready, end and
     * release cancel and clear it, so it never appears after playback has started.
     */
    private Toast bufferMsg = null;

    private static final String TAG = "PlayerFrag";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        playerLog("EVENT: onCreate()");
        super.onCreate(savedInstanceState);

        // The position restarts at 0 here; onCreateView later takes the activity's stored position
        // for non-live media.
        mediaPosition = 0;
        // The initial fullscreen request comes from KoApplication.startFs and is mirrored into the
        // activity so both agree; onCreateView may override it by media type.
        fullScreen = KoApplication.startFs;
        ((KoPlayerActivity)requireActivity()).fullScreen = fullScreen;
        playWhenReady = true;
    }

    private boolean activityPaused;
    private Notification newNotify;
    private KoStatics.KoXmlMessageKi kiXmlMessage;
    private KoStatics.KoXmlMessageUitzending koUitzending;
    private Bundle extras;
    private int imgPortraitMode;
    private int imgYPor;
    private int imgXPor;
    private boolean imgFsFlag;
    private int errorCount = 0;

    private FrameLayout fragmentCont2;
    private int currentOrientation;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        playerLog("EVENT: onCreateView()");
        // Stays true until onStart, so global-layout callbacks during the first layout do not
        // redecode the artwork.
        activityPaused = true;
        View rootView = inflater.inflate(R.layout.frag_player, container, false);

        // Built once per fragment instance. It is posted with id 1 when audio keeps playing in the
        // background, and tapping it brings the existing KoPlayerActivity to the front because of
        // CLEAR_TOP and SINGLE_TOP.
        if (newNotify == null) {
            NotificationCompat.Builder mBuilder =new NotificationCompat.Builder(requireActivity(),"KO_CH_ID")
                    .setSmallIcon(R.drawable.ic_stat_embleem)
                    .setContentTitle("Kerkomroep")
                    .setContentText("Terug naar Kerkomroep");

            Intent resultIntent = new Intent(getActivity(), KoPlayerActivity.class);
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            PendingIntent contentIntent = PendingIntent.getActivity(
                    getActivity(), 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            mBuilder.setContentIntent(contentIntent);
            newNotify = mBuilder.build();
        }

        if(KoApplication.koMessage!=null) {
            // koMessage must be a KoXmlMessageKi here, or the cast throws; types 7, 8 and 9 later
            // replace this value.
            kiXmlMessage = (KoStatics.KoXmlMessageKi) KoApplication.koMessage;
        }

        if(KoApplication.koUitzending!=null) {
            koUitzending = KoApplication.koUitzending;
        }

        if(KoApplication.account == null)
        {
            KoApplication application = (KoApplication) getActivity().getApplication();
            application.refreshAccount();
        }

        extras =  getActivity().getIntent().getExtras();

        isDownload = false;
        // A source is chosen only when the intent carries both type and a non-null mountpoint;
        // otherwise mediaUrl stays "". Cases that depend on koUitzending leave every field
        // unchanged when it is null, and unknown types fall through to default.
        if(extras!= null && extras.containsKey("type") && extras.containsKey("mountpoint") && extras.getString("mountpoint") != null) {

            switch (extras.getInt("type")) {
                // Type 2 clears live and video as soon as koUitzending exists, even when audio_url
                // is null and mediaUrl therefore stays "".
                case 2:
                    if (koUitzending != null) {
                        this.live = false;
                        this.video = false;
                        if (koUitzending.audio_url != null) {
                            mediaUrl = koUitzending.audio_url;
                        }
                    }
                    break;
                // Type 3 changes nothing unless video_url is present, so a missing URL leaves live
                // and video at their defaults.
                case 3:
                    if (koUitzending != null && koUitzending.video_url != null) {
                        live = true;
                        video = true;
                        mediaUrl = koUitzending.video_url;
                    }
                    break;
                case 1:
                    if (koUitzending != null) {
                        this.live = false;
                        this.video = true;
                        if (koUitzending.video_url != null) {
                            mediaUrl = koUitzending.video_url;
                        }
                    }
                    break;
                // Type 5 mirrors type 3 for audio: live and video are set only together with a
                // non-null audio_url.
                case 5:
                    if (koUitzending != null && koUitzending.audio_url != null) {
                        live = true;
                        video = false;
                        mediaUrl = koUitzending.audio_url;
                    }
                    break;
                // Types 8 and 9 play a file already downloaded. The church name and place come
                // from the broadcast itself, and isDownload routes buildMediaSource to the
                // local-file branch.
                case 8:
                    if (koUitzending != null) {
                        kiXmlMessage = new KoStatics.KoXmlMessageKi();
                        kiXmlMessage.naam = koUitzending.naam;
                        kiXmlMessage.plaats = koUitzending.plaats;

                        live = false;
                        video = false;
                        this.isDownload = true;
                        mediaUrl = koUitzending.downloaded_file;
                    }
                    break;
                case 9:
                    if (koUitzending != null) {
                        kiXmlMessage = new KoStatics.KoXmlMessageKi();
                        kiXmlMessage.naam = koUitzending.naam;
                        kiXmlMessage.plaats = koUitzending.plaats;
                        live = false;
                        video = true;
                        this.isDownload = true;
                        mediaUrl = koUitzending.downloaded_file;
                    }
                    break;
                // Type 7 starts from a notification about the church whose id equals mountpoint.
                // Name and place are looked up in mijnKerken; without a match both stay "". When
                // mijnKerken is null, kiXmlMessage keeps the value taken from koMessage.
                case 7:
                    fromNotification = true;
                    KoStatics.KoXmlMessageKi tmpKerk = new KoStatics.KoXmlMessageKi();
                    tmpKerk.naam = "";
                    tmpKerk.plaats = "";

                    if (KoApplication.mijnKerken != null) {
                        for (Map.Entry<String, KoXmlMessage> entry : KoApplication.mijnKerken.entrySet()) {
                            KoStatics.KoXmlMessageKerken thisKerk = (KoStatics.KoXmlMessageKerken) entry.getValue();
                            if (thisKerk.id != null && thisKerk.id.equals(extras.getString("mountpoint"))) {
                                if (thisKerk.kerknaam != null) {
                                    tmpKerk.naam = thisKerk.kerknaam;
                                }

                                if (thisKerk.plaats != null) {
                                    tmpKerk.plaats = thisKerk.plaats;
                                }
                            }
                        }

                        kiXmlMessage = tmpKerk;
                    }

                    String videoUrl;
                    String audioUrl;

                    // Live video wins over live audio. A church that is not live, or has no
                    // non-empty URL, opens KoKiActivity for that id instead. In that branch
                    // mediaUrl stays "", so setupVideo later shows the cannot-play toast, because
                    // fromNotification is true.
                    if(isKerkLive( extras.getString("mountpoint")) && (videoUrl = getVideoUrl(extras.getString("mountpoint"))) != null && !videoUrl.isEmpty()) {
                        live = true;
                        video = true;
                        mediaUrl = videoUrl;
                    }
                    else if(isKerkLive( extras.getString("mountpoint")) && (audioUrl = getAudioUrl(extras.getString("mountpoint"))) != null && !audioUrl.isEmpty()) {
                        live = true;
                        video = false;
                        mediaUrl = audioUrl;
                    } else {

                        Intent resultIntent = new Intent(getActivity(), KoKiActivity.class);
                        resultIntent.putExtra("id", extras.getString("mountpoint"));
                        resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(resultIntent);
                    }
                    break;
                default:
            }
        }

        // Streams keep the wifi up while they play: acquired in onResume, released in onDestroyView.
        if (wifiLock == null && !isDownload) {
            WifiManager wifiManager = (WifiManager) requireContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, TAG);
        }

        if (!live) {
            // The activity keeps the position that onPause stores, so a re-created fragment
            // resumes a recording where it stopped.
            mediaPosition = ((KoPlayerActivity) getActivity()).mediaPosition;
        }

        // 1: nauw en lang
        // 2: breed en kort
        updateFsSize();
        // Recorded so the global layout listener can detect a rotation.
        currentOrientation = getActivity().getResources().getConfiguration().orientation;

        mProgressBar = rootView.findViewById(R.id.mc_ProgressBar);
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.VISIBLE);
        }

        playerView = rootView.findViewById(R.id.player_view);
        // Focusable with this fragment as key listener, so any key pressed on the player view
        // brings up the controller.
        playerView.setFocusable(true);
        playerView.setOnKeyListener(this);
        exoDuration = playerView.findViewById(R.id.exo_duration);
        exoPosition = playerView.findViewById(R.id.exo_position);
        exoPlay = playerView.findViewById(R.id.exo_play);
        exoPause = playerView.findViewById(R.id.exo_pause);
        exoProgressBar = playerView.findViewById(R.id.exo_progress);
        exoFullscreen = playerView.findViewById(R.id.exo_fullscreen_button);
        exoFullscreen.setOnClickListener(v -> OnFullScreenToggleClicked());

        exoProgressBar.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only center, left and right belong to the time bar; back, up and down go on.
                if (keyCode != KeyEvent.KEYCODE_DPAD_CENTER && keyCode != KeyEvent.KEYCODE_DPAD_LEFT && keyCode != KeyEvent.KEYCODE_DPAD_RIGHT)
                    return false;

                if (event.getAction() == KeyEvent.ACTION_DOWN) {

                    switch (keyCode) {
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                            isScrubbing = !isScrubbing;
                            break;
                        case KeyEvent.KEYCODE_DPAD_RIGHT:
                            if (!isScrubbing && exoFullscreen != null) {
                                exoFullscreen.requestFocus();
                            }
                            break;
                        case KeyEvent.KEYCODE_DPAD_LEFT:
                            if (!isScrubbing) {
                                if (exoPlay != null && exoPlayer != null && !exoPlayer.getPlayWhenReady()) {
                                    exoPlay.requestFocus();
                                } else if (exoPause != null && exoPlayer != null && exoPlayer.getPlayWhenReady()) {
                                    exoPause.requestFocus();
                                }
                            }
                            break;
                    }
                    // Consumes the key while not scrubbing, so left and right move focus instead
                    // of seeking. While scrubbing it returns false, so the time bar seeks. Their
                    // key-up and other actions are always consumed.
                    return !isScrubbing;
                }
                return true;
            }
        });

        surfaceFrame = rootView.findViewById(R.id.surfaceFrame);
        // Each viewMeasures reads its view's layout params at once, so the view must already have
        // margin-type params.
        surfaceFrameMeasures = new viewMeasures(surfaceFrame);
        // 0xFFFFFF has alpha 0, so the frame is transparent. Fullscreen switches it to opaque
        // black.
        surfaceFrame.setBackgroundColor(0xFFFFFF);

        surfaceImgHolder = rootView.findViewById(R.id.surfaceImgHolder);
        surfaceImgHolderMeasures = new viewMeasures(surfaceImgHolder);

        // Looked up in the activity rather than in rootView; it must exist there, since
        // viewMeasures reads its layout params immediately.
        fragmentCont2 = getActivity().findViewById(R.id.fragment_content_sr_2);
        fragmentCont2Measures = new viewMeasures(fragmentCont2);


        playerContainer = rootView.findViewById(R.id.playerContainer);
        playerContainerMeasures = new viewMeasures(playerContainer);

        // Audio never starts fullscreen, and video on a screen that is not large always does; on
        // large screens the startFs value from onCreate stays. setupVideo applies the choice once
        // the player exists.
        if (!video) {
            fullScreen = false;
            ((KoPlayerActivity)getActivity()).fullScreen = fullScreen;
        } else if(!KoApplication.largeScreen) {
            fullScreen = true;
            ((KoPlayerActivity) getActivity()).fullScreen = fullScreen;
        }

        // Runs on every layout pass but acts only when the video frame's size changes, when the
        // orientation changes, or, for audio, when the artwork's fullscreen state no longer
        // matches fullScreen. It then stores the new sizes, refits the video through updateFsSize
        // and, once started, redecodes the audio artwork.
        surfaceImgHolder.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                playerLog("EVENT: onGlobalLayout()");

                if (
                        (video && (screenHeight != surfaceFrame.getHeight() || screenWidth != surfaceFrame.getWidth()))
                        ||
                        (getActivity() != null && currentOrientation != getActivity().getResources().getConfiguration().orientation)
                        ||
                        (imgFsFlag != fullScreen && !video)
                ) {
                    currentOrientation = getActivity().getResources().getConfiguration().orientation;

                    screenHeight = surfaceFrame.getHeight();
                    screenWidth = surfaceFrame.getWidth();
                    updateFsSize();

                    if (!activityPaused) {
                        if (!video) {
                            adjustImage();
                        }
                    }
                }
            }
        });

        // Artwork is decoded at 320x480 on large screens and 212x317 otherwise; landscape swaps
        // the two, so a large screen decodes at 480x320.
        if (!video && playerView != null) {
            imgXPor = 320;
            imgYPor = 480;
            imgFsFlag = false;

            if (!KoApplication.largeScreen) {
                imgXPor = 212;
                imgYPor = 317;
            }

            Bitmap rawBitmap;
            // Records which orientation the artwork was decoded for, so adjustImage can skip
            // redecoding while neither orientation nor fullscreen changes.
            imgPortraitMode = currentOrientation;

            if (imgPortraitMode == Configuration.ORIENTATION_PORTRAIT) {
                rawBitmap = KoStatics.decodeSampledBitmapFromResource(getResources(), R.drawable.defaultportrait, imgXPor, imgYPor);
            } else {
                rawBitmap = KoStatics.decodeSampledBitmapFromResource(getResources(), R.drawable.defaultlandscape, imgYPor, imgXPor);
            }
            playerView.setDefaultArtwork(getDrawableFromBitmap(rawBitmap));
        }


        // Info texts are filled only when church data exists. A live source shows a fixed label,
        // and a recording shows the broadcast title.
        if (kiXmlMessage != null) {
            KiInfoDatumText = rootView.findViewById(R.id.KiInfoDatumText);
            KiInfoKerkText = rootView.findViewById(R.id.KiInfoKerkText);
            KiInfoPlaatsText = rootView.findViewById(R.id.KiInfoPlaatsText);

            KiInfoKerkText.setText(kiXmlMessage.naam);
            KiInfoPlaatsText.setText(kiXmlMessage.plaats);

            if (live) {
                KiInfoDatumText.setText("Live uitzending");
            } else if (koUitzending != null) {
                KiInfoDatumText.setText(koUitzending.title);
            }

            // Each optional detail row stays hidden unless its text is non-null and non-empty;
            // live sources show none of them.
            if (koUitzending != null && !live) {

                if (koUitzending.voorganger != null && !koUitzending.voorganger.isEmpty()) {
                    TextView voorgangerLabel = rootView.findViewById(R.id.voorgangerLabel);
                    TextView voorgangerText = rootView.findViewById(R.id.voorgangerText);
                    voorgangerLabel.setVisibility(View.VISIBLE);
                    voorgangerText.setVisibility(View.VISIBLE);
                    voorgangerText.setText(koUitzending.voorganger);
                }

                if (koUitzending.thema != null && !koUitzending.thema.isEmpty()) {
                    TextView themaLabel = rootView.findViewById(R.id.themaLabel);
                    TextView themaText = rootView.findViewById(R.id.themaText);
                    themaLabel.setVisibility(View.VISIBLE);
                    themaText.setVisibility(View.VISIBLE);
                    themaText.setText(koUitzending.thema);
                }

                if (koUitzending.schriftlezing != null && !koUitzending.schriftlezing.isEmpty()) {
                    TextView schriftlezingLabel = rootView.findViewById(R.id.schriftlezingLabel);
                    TextView schriftlezingText = rootView.findViewById(R.id.schriftlezingText);
                    schriftlezingLabel.setVisibility(View.VISIBLE);
                    schriftlezingText.setVisibility(View.VISIBLE);
                    schriftlezingText.setText(koUitzending.schriftlezing);
                }

                if (koUitzending.samenvatting != null && !koUitzending.samenvatting.isEmpty()) {
                    TextView samenvattingLabel = rootView.findViewById(R.id.samenvattingLabel);
                    TextView samenvattingText = rootView.findViewById(R.id.samenvattingText);
                    samenvattingLabel.setVisibility(View.VISIBLE);
                    samenvattingText.setVisibility(View.VISIBLE);
                    samenvattingText.setText(koUitzending.samenvatting);
                }
            }
        }

        if (KoApplication.useDpad) {
            // Making the info block non-focusable keeps d-pad focus on the player controls.
            rootView.findViewById(R.id.KiInfoLayout).setFocusable(false);
        }

        return rootView;
    }

    @Override
    public void onStart() {
        playerLog("EVENT: onStart()");
        super.onStart();

        // After a stop the fullscreen layout may still be applied; its zeros are not recorded.
        if (!videoFsFlag) {
            playerContainerMeasures.calc();
            surfaceFrameMeasures.calc();
            surfaceImgHolderMeasures.calc();
            fragmentCont2Measures.calc();
        }
        // From here on, the global layout listener may redecode the audio artwork.
        activityPaused = false;

        // Above API level M the player lives from onStart to onStop, so it exists while the
        // fragment is started but not resumed; on M and below it lives from onResume to onPause.
        if (Util.SDK_INT > Build.VERSION_CODES.M) {
            setupVideo();
        }
    }

    @Override
    public void onResume() {
        playerLog("EVENT: onResume()");
        super.onResume();

        NotificationManager notifyManager =  (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels every notification of the app, including the background-playback one with id 1,
        // since the player is in front again.
        notifyManager.cancelAll();

        // The isHeld check keeps a second resume from acquiring the lock again.
        if (wifiLock != null && !wifiLock.isHeld()) {
            wifiLock.acquire();
        }

        activityPaused = false;

        if (Util.SDK_INT <= Build.VERSION_CODES.M) {
            setupVideo();
        }

        // The display size may have changed while paused, so the fullscreen size is read again and
        // the video refitted.
        updateFsSize();
    }

    @Override
    public void onPause() {
        playerLog("EVENT: onPause()");
        // Set before super so layout passes during the pause do not redecode the artwork.
        activityPaused = true;
        super.onPause();



        if (exoPlayer != null) {
            // Copied into the activity so that a re-created fragment can resume from it in
            // onCreateView.
            mediaPosition = (int)exoPlayer.getCurrentPosition();
            ((KoPlayerActivity)getActivity()).mediaPosition = mediaPosition;
        }

        if (Util.SDK_INT <= Build.VERSION_CODES.M) {
            // On API level M and below, audio allowed in the background keeps its player and posts
            // the return notification; everything else is released here.
            if (!video && KoApplication.audioInBackground) {
                NotificationManager notifyManager =  (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                notifyManager.notify(1, newNotify);
            } else {
                doCleanUp();
                releaseExoPlayer();
            }
        }
    }

    @Override
    public void onStop() {
        playerLog("EVENT: onStop()");

        super.onStop();

        // The same keep-or-release decision as onPause, for API levels above M, where the player
        // was created in onStart.
        if (Util.SDK_INT > Build.VERSION_CODES.M) {
            if (!video && KoApplication.audioInBackground) {
                NotificationManager notifyManager =  (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                notifyManager.notify(1, newNotify);
            } else {
                doCleanUp();
                releaseExoPlayer();
            }
        }
    }

    @Override
    public void onDestroyView() {
        playerLog("EVENT: onDestroyView()");
        // Leave fullscreen mode
        if (fullScreen) {
            // Clearing fullScreen first makes toggleFullScreen take its exit branch, which
            // restores the action bar, window flags and recorded padding in the activity that
            // outlives this view.
            fullScreen = false;
            toggleFullScreen();
        }

        super.onDestroyView();

        // Any exception here, such as a missing activity, is swallowed so that the player below is
        // still released.
        try {
            NotificationManager notifyManager =  (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
            notifyManager.cancelAll();

            if (wifiLock != null) {
                // The lock is set to null only when it was held; an unheld lock keeps its
                // reference.
                if (wifiLock.isHeld()) {
                    wifiLock.release();
                    wifiLock = null;
                }
            }
        } catch (Exception ignored){ }

        if(mProgressBar != null) {
            mProgressBar.setVisibility(View.INVISIBLE);
        }

        // When the view is destroyed release the player
        doCleanUp();
        releaseExoPlayer();
        playerLog("onDestroyView done");
    }

    @Override
    public void onDestroy() {
        playerLog("EVENT: onDestroy()");
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        playerLog("EVENT: onDetach()");

        super.onDetach();
    }


    /**
     * Waits on a background thread, then calls setupVideo on the main thread. The wait is 6000 -
     * errorCount * 1000 ms: 6000 ms with errorCount at 0 and 4000 ms with 2. Any exception from
     * setupVideo becomes a long toast.
     */
    private class startVideoDelayed extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            try {
                Thread.sleep(6000 - (errorCount*1000));
            } catch (InterruptedException e) {
                // Never mind, it's just the sleep
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                setupVideo();
            }catch (Exception ex) {
                Toast.makeText(getActivity(), ex.toString(), Toast.LENGTH_LONG).show();
            }
        }
    }


    /**
     * Creates a player only when none exists, so calls from both onStart and onResume never build
     * a second one. On any exception it hides the progress bar, releases the wifi lock, shows a
     * toast and finishes the activity.
     */
    private void setupVideo() {
        playerLog("setupVideo :PlayerFrag  id="+getId());

        try {
            // An empty mediaUrl means the type switch found nothing to play; a start from a
            // notification gets its own message.
            if(mediaUrl.isEmpty()) {
                if(fromNotification) {
                    Toast.makeText(getActivity(), "De uitzending kan niet afgespeeld worden.", Toast.LENGTH_LONG).show();
                }
                else
                {
                    Toast.makeText(getActivity(), "Unable to set media URL.", Toast.LENGTH_LONG).show();
                }
            } else if(exoPlayer == null) {
                initilizePlayer();

                // The fullscreen request made in onCreateView is applied only now, after the
                // measures were recorded in onStart and the player exists.
                if (fullScreen)
                    toggleFullScreen();
            }
        } catch (Exception e) {
            if(mProgressBar != null) {
                mProgressBar.setVisibility(View.INVISIBLE);
            }

            if(wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }

            Log.e(TAG, "error: " + e.getMessage(), e);

            Toast.makeText(getActivity(),"Er is een fout opgetreden tijdens het laden van de uitzending",Toast.LENGTH_LONG).show();
            getActivity().finish();
        }
    }

    /**
     * Any key on the player view shows the controller; returning false lets the view handle the
     * key as usual.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if(playerView != null) {
            playerView.showController();
        }

        return false;
    }


    /**
     * Snapshot of a view's padding and margins. calc records them, setToZero clears them for
     * fullscreen, and restore puts the recorded values back. calc runs in onStart, before
     * setupVideo can enter fullscreen, and not while the fullscreen layout is applied, so restore
     * never brings back zeros.
     */
    private class viewMeasures
    {
        private ViewGroup mViewGroup;
        private ViewGroup.MarginLayoutParams mMarginLp;

        private int pLeft = 0;
        private int pRight = 0;
        private int pTop = 0;
        private int pBottom = 0;

        private int mLeft = 0;
        private int mRight = 0;
        private int mTop = 0;
        private int mBottom = 0;

        /**
         * 1 normally and 0 after setToZero, so the height and width adjustments count padding only
         * outside fullscreen.
         */
        int fsModifier = 1;

        public viewMeasures(ViewGroup targetView)
        {
            mViewGroup = targetView;
            // Keeps the view's own LayoutParams object, so setMargins changes the view's margins
            // directly; the cast requires margin-type params.
            mMarginLp = (ViewGroup.MarginLayoutParams) targetView.getLayoutParams();
        }

        public void calc()
        {
            mLeft = mMarginLp.leftMargin;
            mRight = mMarginLp.rightMargin;
            mTop = mMarginLp.topMargin;
            mBottom = mMarginLp.bottomMargin;

            pLeft = mViewGroup.getPaddingLeft();
            pRight = mViewGroup.getPaddingRight();
            pTop = mViewGroup.getPaddingTop();
            pBottom = mViewGroup.getPaddingBottom();
        }

        public void restore()
        {
            fsModifier = 1;
            mViewGroup.setPadding(pLeft,pTop,pRight,pBottom);
            mMarginLp.setMargins(mLeft, mTop, mRight, mBottom);
        }

        public void setToZero()
        {
            fsModifier = 0;
            mViewGroup.setPadding(0, 0, 0, 0);
            mMarginLp.setMargins(0, 0, 0, 0);
        }

        /**
         * With a top padding of 16 and a bottom padding of 8 this returns 24, and 0 while
         * fullscreen is applied.
         */
        public int getHeightAdjustment()
        {
            return (pTop + pBottom) * fsModifier;
        }

        public int getWidthAdjustment()
        {
            return (pLeft + pRight) * fsModifier;
        }
    }

    /**
     * Only resets mIsVideoReadyToBePlayed; every caller here pairs it with releaseExoPlayer.
     */
    private void doCleanUp() {
        mIsVideoReadyToBePlayed = false;
    }


    /**
     * Applies the same fullscreen layout as the enter branch of toggleFullScreen, but without
     * videoFsFlag, the button icon or the menu container, and with KiInfoLayout looked up in the
     * given root view. It acts only when fullScreen is true, and nothing in it undoes the change.
     */
    private void setFullScreenSmallDevice(View rootView) {
        ViewGroup.LayoutParams params = surfaceImgHolder.getLayoutParams();
        if(fullScreen) {
            if(!video) {
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            }

            ((KoPlayerActivity)getActivity()).getSupportActionBar().hide();

            surfaceFrame.setBackgroundColor(Color.BLACK);

            playerContainerMeasures.setToZero();
            surfaceFrameMeasures.setToZero();
            surfaceImgHolderMeasures.setToZero();

            fragmentCont2Measures.setToZero();
            rootView.findViewById(R.id.KiInfoLayout).setVisibility(View.GONE);
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        }
    }


    /**
     * Brings the layout in line with fullScreen. Entering hides the action bar, side menu and info
     * block, blackens the frame, zeroes padding and margins and sets the window fullscreen.
     * Leaving reverses each step and restores the recorded measures. videoFsFlag makes both
     * branches run only on a real change.
     */
    private void toggleFullScreen() {

        View menuContainer = getActivity().findViewById(R.id.fragment_content_sr_1);
        // Set layout visibility
        ViewGroup.LayoutParams params = surfaceImgHolder.getLayoutParams();
        if(fullScreen) {
            // Show exit fullscreen button
            if (exoFullscreen != null) {
                exoFullscreen.setImageResource(R.drawable.ic_fullscreen_exit_white);
            }

            if (!videoFsFlag) {
                videoFsFlag = true;

                // Only the audio artwork holder is stretched to the parent; for video,
                // adjustAspectRatio sizes playerView instead.
                if (!video) {
                    params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                }


                ((KoPlayerActivity) getActivity()).getSupportActionBar().hide();
                // Show fullscreen video window with black background
                surfaceFrame.setBackgroundColor(Color.BLACK);

                playerContainerMeasures.setToZero();
                surfaceFrameMeasures.setToZero();
                surfaceImgHolderMeasures.setToZero();

                fragmentCont2Measures.setToZero();

                if (menuContainer != null) {
                    menuContainer.setVisibility(View.GONE);
                }

                // Looked up in the activity; unlike the exit branch, this one needs the view to
                // exist.
                getActivity().findViewById(R.id.KiInfoLayout).setVisibility(View.GONE);
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

            }
        } else {
            if (videoFsFlag) {
                // Show Full screen button
                if (exoFullscreen != null) {
                    exoFullscreen.setImageResource(R.drawable.ic_fullscreen_white);
                }

                videoFsFlag = false;
                if (!video) {
                    params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                }

                ((KoPlayerActivity) getActivity()).getSupportActionBar().show();
                surfaceFrame.setBackgroundColor(0xFFFFFF);


                // The side menu is made visible again only in landscape; in portrait it keeps its
                // current visibility.
                if (menuContainer != null && currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                    menuContainer.setVisibility(View.VISIBLE);
                }

                View kiInfoLayout = getActivity().findViewById(R.id.KiInfoLayout);
                if (kiInfoLayout != null) {
                    kiInfoLayout.setVisibility(View.VISIBLE);
                }

                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

                // restore also sets fsModifier back to 1, so adjustAspectRatio again subtracts the
                // recorded padding.
                surfaceFrameMeasures.restore();
                surfaceImgHolderMeasures.restore();
                fragmentCont2Measures.restore();
                playerContainerMeasures.restore();
            }
        }

        if (!video) {
            // Setting the params again makes the audio holder lay out with its new size.
            surfaceImgHolder.setLayoutParams(params);
        }
    }

    /**
     * Redecodes the default artwork only when orientation or fullscreen changed since the last
     * decode. Fullscreen decodes at the display size; otherwise the fixed sizes are used, swapped
     * for landscape.
     */
    private void adjustImage() {
        if (!video) {
            if (imgPortraitMode != currentOrientation || imgFsFlag != fullScreen) {
                imgPortraitMode = currentOrientation;
                imgFsFlag = fullScreen;
                Bitmap rawBitmap;
                if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
                    if (fullScreen) {
                        rawBitmap = KoStatics.decodeSampledBitmapFromResource(getResources(), R.drawable.defaultportrait, screenWidthFullScreen, screenHeightFullScreen);
                    } else {
                        rawBitmap = KoStatics.decodeSampledBitmapFromResource(getResources(), R.drawable.defaultportrait, imgXPor, imgYPor);
                    }
                } else {
                    if (fullScreen) {
                        rawBitmap = KoStatics.decodeSampledBitmapFromResource(getResources(), R.drawable.defaultlandscape, screenWidthFullScreen, screenHeightFullScreen);
                    } else {
                        rawBitmap = KoStatics.decodeSampledBitmapFromResource(getResources(), R.drawable.defaultlandscape, imgYPor, imgXPor);
                    }
                }
                playerView.setDefaultArtwork(getDrawableFromBitmap(rawBitmap));
            }
        }
    }

    /**
     * Playback position in milliseconds, read from the activity in onCreateView and written back
     * in onPause; initilizePlayer seeks to it for non-live media.
     */
    public int mediaPosition;
    /**
     * The requested mode, mirrored into KoPlayerActivity.fullScreen at each change.
     */
    private boolean fullScreen;

    /**
     * Fits playerView inside the available area at the video's aspect ratio. Outside fullscreen, a
     * 1080x640 frame with 16 + 16 vertical padding leaves 1080x608. For a 1920x1080 video
     * widthRatio is 0.5625 and heightRatio 0.563, so width limits it: 1080 x 607.
     */
    private void adjustAspectRatio(int videoWidth, int videoHeight) {
        playerLog("adjustAspectRatio() called");

        int viewHeight;
        int viewWidth;

        if (fullScreen) {
            viewHeight = screenHeightFullScreen;
            viewWidth = screenWidthFullScreen;
        }
        else {
            viewHeight = screenHeight - surfaceFrameMeasures.getHeightAdjustment() - surfaceImgHolderMeasures.getHeightAdjustment();
            viewWidth = screenWidth - surfaceFrameMeasures.getWidthAdjustment() - surfaceImgHolderMeasures.getWidthAdjustment();
        }

        float widthRatio = (float) viewWidth / videoWidth;
        float heightRatio = (float) viewHeight / videoHeight;
        float aspectRatio = (float) videoWidth / videoHeight;

        ViewGroup.LayoutParams layoutParams = playerView.getLayoutParams();
        // For a 1080x500 area and a 1920x1080 video, widthRatio 0.5625 exceeds heightRatio 0.463,
        // so height limits it: width 500 x 1.778 = 888, height 500.
        if (widthRatio > heightRatio) {
            // limit by available height
            layoutParams.width = (int) (viewHeight * aspectRatio);
            layoutParams.height = viewHeight;
        } else if (widthRatio <= heightRatio) {
            // limit by available width
            layoutParams.width = viewWidth;
            layoutParams.height = (int) (viewWidth / aspectRatio);
        }
        playerView.setLayoutParams(layoutParams);
        adjusting = false;
    }

    /**
     * Flips the requested mode, mirrors it into the activity and applies the layout at once.
     */
    public void OnFullScreenToggleClicked() {
        playerLog("EVENT: OnFullScreenToggleClicked()");
        fullScreen = !fullScreen;
        ((KoPlayerActivity)getActivity()).fullScreen = fullScreen;
        toggleFullScreen();
    }

    /**
     * Stores the display size for fullscreen use and, when the player already reports a positive
     * video size, refits the video. requireActivity throws IllegalStateException when the fragment
     * is detached; that case is only logged.
     */
    private void updateFsSize() {
        playerLog("updateFsSize()");

        try {
            Point size = new Point();

            requireActivity().getWindowManager().getDefaultDisplay().getSize(size);

            screenWidthFullScreen = size.x;
            screenHeightFullScreen = size.y;

            playerLog("screen_width=" + screenWidthFullScreen + " , screen_height=" + screenHeightFullScreen);

            if(exoPlayer != null) {
                VideoSize videoSize = exoPlayer.getVideoSize();

                if(videoSize.width>0 && videoSize.height>0) {
                    playerLog("video_width=" + videoSize.width + " , video_height=" + videoSize.height);
                    adjustAspectRatio(videoSize.width, videoSize.height);
                }
            }
        } catch (IllegalStateException e) {
            playerLog("Exception in updateFsSize()" + e.getMessage());
        }
    }

    private void playerLog(String log) {
        Log.d(TAG, this.getId() + ": " + log);
    }

    /**
     * Returns "" when the map is missing or lacks the id; a present id may still map to null,
     * which the caller's null check covers.
     */
    private String getVideoUrl(String serverId) {
        if(KoApplication.video_urls != null && KoApplication.video_urls.containsKey(serverId)) {
            return KoApplication.video_urls.get(serverId);
        } else {
            return "";
        }
    }

    private String getAudioUrl(String serverId) {
        if(KoApplication.audio_urls != null && KoApplication.audio_urls.containsKey(serverId)) {
            return KoApplication.audio_urls.get(serverId);
        } else {
            return "";
        }
    }

    /**
     * A present id must map to a non-null Boolean, since the return unboxes it; a missing map or
     * id counts as not live.
     */
    private boolean isKerkLive(String serverId) {
        if(KoApplication.kerken_live != null && KoApplication.kerken_live.containsKey(serverId)) {
            return KoApplication.kerken_live.get(serverId);
        } else {
            return false;
        }
    }

    private void initilizePlayer() {

        // Listening to its own player lets this fragment handle state changes, errors and video
        // size changes.
        exoPlayer = new ExoPlayer.Builder(playerView.getContext(), new DefaultRenderersFactory(getActivity())).build();
        exoPlayer.addListener(this);

        if (playerView != null) {
            playerView.setPlayer(exoPlayer);

            // Live sources have no meaningful position or duration, so the time display and time
            // bar are hidden.
            if (live) {
                if (exoPosition != null) {
                    exoPosition.setVisibility(View.INVISIBLE);
                }

                if (exoDuration != null) {
                    exoDuration.setVisibility(View.INVISIBLE);
                }


                if (exoProgressBar != null) {
                    exoProgressBar.setVisibility(View.INVISIBLE);
                }
            }

            // Audio shows the default artwork fitted to the view; video turns artwork off.
            playerView.setArtworkDisplayMode(video ? StyledPlayerView.ARTWORK_DISPLAY_MODE_OFF : StyledPlayerView.ARTWORK_DISPLAY_MODE_FIT);
        }

        boolean resetPosition = true;

        // Start autoplay
        exoPlayer.setPlayWhenReady(playWhenReady);

        // Start the media player with given offset
        if(mediaPosition > 0 && !live) {
            // The seek is made before setMediaSource, and resetPosition false makes that call keep
            // it; a mediaPosition of 90000 starts playback at 90 s. With 0 or a live source,
            // resetPosition stays true and playback starts at the default position.
            exoPlayer.seekTo(mediaPosition);
            resetPosition = false;
        }

        MediaSource vidSource = buildMediaSource();

        // A null source means a download whose file no longer exists; the user gets a toast and
        // the activity finishes.
        if (vidSource != null) {
            exoPlayer.setMediaSource(vidSource, resetPosition);
            exoPlayer.setPlayWhenReady(playWhenReady);
            exoPlayer.prepare();

            if(exoFullscreen != null){
                // Focus starts on the fullscreen button, so d-pad navigation begins from the
                // controls.
                exoFullscreen.requestFocus();
            }
        } else {
            try{
                Toast.makeText(getActivity(), "Uitzending kan niet worden afgespeeld.", Toast.LENGTH_LONG).show();
                getActivity().finish();
            }catch (Exception e){
                e.printStackTrace();
                Log.e(TAG, "Failed to finnish activity, error: " + e.getMessage());
            }
        }
    }

    /**
     * Network streams go through an HTTP data source with the app's user agent; only live video is
     * read as HLS, and every other stream is read progressively. A download is read from its path
     * as a file URI, and a missing file yields null.
     */
    private MediaSource buildMediaSource() {
        BaseMediaSource result = null;

        if(!isDownload) {
            Uri uri = Uri.parse(mediaUrl);

            MediaItem.Builder currItem = new MediaItem.Builder();
            currItem.setUri(uri);
            MediaItem media = currItem.build();

            DefaultHttpDataSource.Factory dataSourceFactory = new DefaultHttpDataSource.Factory();
            dataSourceFactory.setUserAgent(KoApplication.getUserAgent());

            if(live && video){
                result = new HlsMediaSource.Factory(dataSourceFactory)
                        .createMediaSource(media);
            }else {
                result = new ProgressiveMediaSource.Factory(dataSourceFactory)
                        .createMediaSource(media);
            }

        } else if(new File(mediaUrl).exists()) {
            Uri uri = Uri.parse("file://" + mediaUrl);

            MediaItem.Builder currItem = new MediaItem.Builder();
            currItem.setUri(uri);
            MediaItem media = currItem.build();

            DefaultDataSource.Factory dataSourceFactory = new DefaultDataSource.Factory(requireContext());
            result = new ProgressiveMediaSource.Factory(dataSourceFactory)
                    .createMediaSource(media);
        }

        return result;
    }



    /**
     * Saves playWhenReady for the next player, releases the player and clears the field, so
     * setupVideo builds a new one later. It also cancels any pending buffering toast and timer; a
     * second call finds everything null and does nothing.
     */
    private void releaseExoPlayer() {

        playerLog("Release exoplayer");

        if (exoPlayer != null) {
            playWhenReady = exoPlayer.getPlayWhenReady();

            exoPlayer.release();
            exoPlayer = null;
        }

        if(bufferMsg != null) {
            bufferMsg.cancel();
            bufferMsg = null;
        }

        if(bufferTimer != null){
            bufferTimer.cancel();
            bufferTimer = null;
        }
    }

    private CountDownTimer bufferTimer = null;

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

    }

    @Override
    public void onPlaybackStateChanged(int playbackState) {
        switch (playbackState) {
            case ExoPlayer.STATE_ENDED:
                playerLog("ExoPlayer.STATE_ENDED");

                // The end of playback clears the buffering toast and timer, then closes the
                // activity with a message.
                isPlaying = false;
                if(bufferMsg != null) {
                    bufferMsg.cancel();
                    bufferMsg = null;
                }

                if(bufferTimer != null){
                    bufferTimer.cancel();
                    bufferTimer = null;
                }

                try{
                    Toast.makeText(getActivity(), "Uitzending afgelopen", Toast.LENGTH_LONG).show();
                    requireActivity().finish();
                }catch (Exception e){
                    e.printStackTrace();
                    Log.e(TAG, "Failed to finnish activity, error: " + e.getMessage());
                }
                break;

            case ExoPlayer.STATE_BUFFERING:
                playerLog("ExoPlayer.STATE_BUFFERING");

                // Show toast when the player is buffering
                if(isPlaying || bufferMsg != null || bufferTimer != null) {
                    mProgressBar.setVisibility(View.VISIBLE);
                } else {
                    isBuffering();
                }
                break;

            case ExoPlayer.STATE_IDLE:
                playerLog("ExoPlayer.STATE_IDLE");
                break;

            case ExoPlayer.STATE_READY:
                playerLog("ExoPlayer.STATE_READY");
                // Reaching ready cancels the pending toast and timer, so the wait message never
                // appears once playback has begun.
                isPlaying = true;

                if(bufferMsg != null) {
                    bufferMsg.cancel();
                    bufferMsg = null;
                }

                if(bufferTimer != null){
                    bufferTimer.cancel();
                    bufferTimer = null;
                }

                if (mProgressBar != null) {
                    mProgressBar.setVisibility(View.INVISIBLE);
                }

                break;
            default:
                playerLog("ExoPlayer.UNKNOWN_STATE");
                break;
        }
    }

    @Override
    public void onPlayerError(PlaybackException error) {

        // Only ExoPlaybackException gets a toast with its type number. An HTTP data-source cause
        // on a live source adds that the broadcast may have ended. Every error finishes the
        // activity.
        if(error instanceof ExoPlaybackException) {
            ExoPlaybackException exoError = (ExoPlaybackException) error;

            switch (exoError.type) {
                case ExoPlaybackException.TYPE_SOURCE:
                    playerLog("ExoPlaybackException.TYPE_SOURCE");
                    break;
                case ExoPlaybackException.TYPE_RENDERER:
                    playerLog("ExoPlaybackException.TYPE_RENDERER");
                    break;
                case ExoPlaybackException.TYPE_UNEXPECTED:
                    playerLog("ExoPlaybackException.TYPE_UNEXPECTED");
                    break;
                case ExoPlaybackException.TYPE_REMOTE:
                    playerLog("ExoPlaybackException.TYPE_REMOTE");
                    break;
            }

            if(error.getCause() instanceof HttpDataSource.HttpDataSourceException && live)
            {
                Toast.makeText(getActivity(), "Kan uitzending niet afspelen (error=" + exoError.type + "). Mogelijk is de uitzending afgelopen.", Toast.LENGTH_LONG).show();
            }
            else
            {
                Toast.makeText(getActivity(), "Kan uitzending niet afspelen (error=" + exoError.type + ")", Toast.LENGTH_LONG).show();
            }
        }

        if(mProgressBar != null) {
            mProgressBar.setVisibility(View.INVISIBLE);
        }

        getActivity().finish();
    }

    @Override
    public void onRenderedFirstFrame() {

    }

    /**
     * Starts a 120000 ms timer ticking each second. Once fewer than 118000 ms remain, about two
     * seconds in, the first tick creates the wait toast without showing it. Only onFinish, after
     * about 120 s, shows it, unless ready, end or release cancelled the timer first.
     */
    public void isBuffering() {

        try {
            bufferTimer = new CountDownTimer(120000, 1000) {
                public void onTick(long millisUntilFinished) {
                    Log.i(TAG, "onTick: " + millisUntilFinished);
                    if (millisUntilFinished < 118000 && bufferMsg == null) {
                        bufferMsg = Toast.makeText(getActivity(), "Afspelen wordt gestart. Een ogenblik geduld a.u.b.", Toast.LENGTH_LONG);
                    }
                }

                public void onFinish() {
                    if (bufferMsg != null) {
                        bufferMsg.show();
                    }
                }
            }.start();


        } catch (IllegalStateException ex) {

            Log.e(TAG, "IllegalStateException: " + ex.getMessage());
        }
    }

    @Override
    public void onVideoSizeChanged(VideoSize videoSize) {

        playerLog("onVideoSizeChanged");
        // Each new size reported by the player refits playerView at once.
        adjustAspectRatio(videoSize.width, videoSize.height);
    }

    private Drawable getDrawableFromBitmap(Bitmap bitmap)
    {
        // Wrapping with the fragment's resources lets the drawable use the display density.
        return new BitmapDrawable(getResources(), bitmap);
    }
}
