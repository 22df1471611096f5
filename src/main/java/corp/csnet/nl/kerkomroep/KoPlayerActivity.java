/*
 * Hosts playback and switches it between local play and a cast device. onCreate starts loading the
 * shared cast context on a one-thread executor. Only when that task succeeds are the session
 * manager and current session stored and the menu and player slots filled: a PlayerFrag for local
 * play, or a CastFrag while a cast session is connected and the media is not a download. A session
 * listener, registered only while the screen is resumed, swaps the player slot as sessions start
 * and end and refreshes the action bar. The static KoApplication.isActivePlayer flag is raised in
 * onCreate and cleared in onPause.
 */
package corp.csnet.nl.kerkomroep;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;

import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import corp.csnet.nl.kerkomroep.actionBarComp.ActionBarActivity;
import corp.csnet.nl.kerkomroep.fragment.CastFrag;
import corp.csnet.nl.kerkomroep.fragment.MainMenuFrag;
import corp.csnet.nl.kerkomroep.fragment.PlayerFrag;
import corp.csnet.nl.kosharedlibrary.helpers.KoTypefaceSpan;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class KoPlayerActivity extends ActionBarActivity {

    private static final String TAG = "KoPlayerActivity";

    /**
     * Assigned in the task callback; null before that, and also when the layout has no menu slot.
     */
    private FrameLayout menuContainer;
    public boolean isStatusbarVisible = false;
    /**
     * Read by onConfigurationChanged: while true, turning to landscape leaves the menu slot
     * hidden.
     */
    public boolean fullScreen = false;
    /**
     * Approximate position of the remote stream in milliseconds, saved as a cast session ends; it
     * stays 0 until that happens.
     */
    public int mediaPosition = 0;

    /**
     * Comes from the launching intent's "isDownload" extra and is false when that extra is absent.
     * When true, the task callback always puts a fresh PlayerFrag in the player slot, and
     * onSessionStarted leaves the slot alone.
     */
    private boolean isDownload=false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ko_player);

        Typeface ourCustomFont = Typeface.createFromAsset(getAssets(), "fonts/Abel-Regular.ttf");
        KoTypefaceSpan koTypefaceSpan = new KoTypefaceSpan("", ourCustomFont);
        SpannableString s = new SpannableString(getString(R.string.title_activity_ko_player));
        s.setSpan(koTypefaceSpan, 0, s.length(), 0);
        setTitle(s);

        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            if(extras.containsKey("isDownload")) {
                isDownload = extras.getBoolean("isDownload");
            }
        }

        KoApplication.isActivePlayer = true;

        // The cast context loads on this executor, shut down once the task is done. All fragment
        // setup waits for the task, so on failure the containers stay empty and only an error is
        // logged.
        final ExecutorService castExecutor = Executors.newSingleThreadExecutor();
        Task<CastContext> task = CastContext.getSharedInstance(getApplicationContext(), castExecutor);

        // Task listeners added without an executor run on the main thread, so this callback can
        // touch views and fragments directly.
        task.addOnSuccessListener(new OnSuccessListener<CastContext>() {
            @Override
            public void onSuccess(CastContext castContext) {
                // The executor serves only this one load, so both listeners shut it down.
                castExecutor.shutdown();
                mCastContext = castContext;
                mSessionManager = mCastContext.getSessionManager();
                mCastSession = mSessionManager.getCurrentCastSession();
                // Only while resumed; otherwise onResume registers it, and a stopped or destroyed
                // player would commit its fragment swaps after its state was saved.
                if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED))
                    mSessionManager.addSessionManagerListener(mSessionManagerListener);

                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction transaction = fm.beginTransaction();
                boolean commit = false;
                int orientation = getResources().getConfiguration().orientation;

                MainMenuFrag frag1 = (MainMenuFrag) fm.findFragmentByTag("menu_res");

                menuContainer = findViewById(R.id.fragment_content_sr_1);
                if (menuContainer != null) {
                    if (frag1 == null) {
                        commit = true;
                        frag1 = new MainMenuFrag();
                        frag1.hasfocus = true;
                        transaction.replace(R.id.fragment_content_sr_1, frag1, "menu_res");
                    }
                    // Portrait hides the menu slot and any other orientation shows it; the menu
                    // fragment is added even while its slot is hidden.
                    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                        menuContainer.setVisibility(View.GONE);
                    } else {
                        menuContainer.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (frag1 != null) {
                        commit = true;
                        transaction.remove(frag1);
                    }
                }
                if (findViewById(R.id.fragment_content_sr_2) != null) {
                    PlayerFrag frag = null;
                    CastFrag castFrag = null;
                    // the "player_res" tag may hold either a PlayerFrag or a CastFrag
                    try { frag = (PlayerFrag) fm.findFragmentByTag("player_res"); }catch(ClassCastException cce){}
                    // A fragment of the other type makes the cast throw ClassCastException; it is
                    // caught and leaves that variable null, so at most one of the two is set.
                    try { castFrag = (CastFrag) fm.findFragmentByTag("player_res"); }catch(ClassCastException cce){}
                    // Cases: a first launch with no fragment and no connected session reaches the
                    // else branch and gets a PlayerFrag. A restored PlayerFrag with isDownload set
                    // is replaced by a new PlayerFrag. A restored CastFrag with a connected
                    // session commits nothing for this slot. A restored CastFrag without a
                    // connected session leaves frag null, so it is swapped for a PlayerFrag.
                    if (frag != null || (mCastSession != null && mCastSession.isConnected()) ) {
                        if (isDownload) {
                            commit = true;
                            transaction.replace(R.id.fragment_content_sr_2,   new PlayerFrag(), "player_res");
                        } else {
                            // Switches to casting only when no CastFrag is already there; a
                            // restored PlayerFrag with no connected session is kept as it is.
                            if (castFrag == null && mCastSession != null && mCastSession.isConnected()) {
                                commit=true;
                                transaction.replace(R.id.fragment_content_sr_2,  new CastFrag(), "player_res");
                            }
                        }
                    } else {
                        commit = true;
                        transaction.replace(R.id.fragment_content_sr_2,   new PlayerFrag(), "player_res");
                    }
                }
                // The task may complete after the state was saved (player stopped or rotated
                // away); a recreated player builds its own screen again in this callback.
                if (commit) {
                    transaction.commitAllowingStateLoss();
                }
            }
        });
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                castExecutor.shutdown();
                // mCastContext and mSessionManager then stay null, so onResume and onPause skip
                // their listener work.
                Log.e(TAG, "Exception: " + e.getLocalizedMessage(), e);
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Android calls this instead of recreating the screen only for changes the activity
        // handles itself. The slot is looked up again here, so this works even before the task
        // callback has set the field.
        FrameLayout menuContainer = findViewById(R.id.fragment_content_sr_1);
        if (menuContainer != null) {
            if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                menuContainer.setVisibility(View.GONE);
            } else {
                // Landscape shows the menu slot again only outside full screen; portrait hides it
                // either way.
                if (!fullScreen) {
                    menuContainer.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        overridePendingTransition(0, 0);
        // Cleared on every pause; only onCreate sets it back to true.
        KoApplication.isActivePlayer = false;
        if (mCastContext != null) {
            // Pairs with the registration in onResume or in the task callback, so the listener
            // stays registered only between resume and pause.
            mCastContext.getSessionManager().removeSessionManagerListener(mSessionManagerListener);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onResume() {
        // mSessionManager is set only by the task callback, which registers the listener itself
        // when it runs while resumed. The session is re-read because it may have changed while
        // paused. The listener is removed again in onPause.
        if (mSessionManager != null) {
            mCastSession = mSessionManager.getCurrentCastSession();
            mCastContext.getSessionManager().addSessionManagerListener(mSessionManagerListener);
        }
        super.onResume();
    }

    public CastContext mCastContext;
    public SessionManager mSessionManager;
    private CastSession mCastSession;

    /**
     * Drives the player slot from cast session events. Its swaps use plain commit, which depends
     * on the listener being registered only while the screen is resumed.
     */
    private SessionManagerListener mSessionManagerListener = new SessionManagerListener() {

        @Override
        public void onSessionStarting(Session session) {
            Log.i("SessionManagerListener", "onSessionStarting");
        }

        @Override
        public void onSessionStarted(Session session, String sessionId) {
            Log.i("SessionManagerListener", "onSessionStarted");

            // A download keeps local playback, so neither the slot nor the menu changes.
            if(!isDownload) {
                CastFrag frag = new CastFrag();

                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction transaction = fm.beginTransaction();

                transaction.replace(R.id.fragment_content_sr_2, frag);
                transaction.commit();

                // Rebuilds the action bar menu, which runs onCreateOptionsMenu again and sets up
                // the cast button anew.
                invalidateOptionsMenu();
            }
        }

        @Override
        public void onSessionStartFailed(Session session, int error) {
            Log.i("SessionManagerListener", "onSessionStartFailed");
        }

        @Override
        public void onSessionEnding(Session session) {
            Log.i("SessionManagerListener", "onSessionEnding");

            // The session is saved before the connection closes; without a remote media client,
            // mediaPosition keeps its last value.
            CastSession s = (CastSession) session;
            if (s != null) {
                RemoteMediaClient remoteMediaClient = s.getRemoteMediaClient();
                if (remoteMediaClient != null) {
                    mediaPosition = (int) remoteMediaClient.getApproximateStreamPosition();
                }
            }

            // Local playback comes back whether or not isDownload is set.
            PlayerFrag frag = new PlayerFrag();

            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();

            transaction.replace(R.id.fragment_content_sr_2, frag);
            transaction.commit();
        }

        @Override
        public void onSessionEnded(Session session, int error) {
            Log.i("SessionManagerListener", "onSessionEnded");
            // Refreshes the action bar once the session is fully gone.
            invalidateOptionsMenu();
        }

        @Override
        public void onSessionResuming(Session session, String sessionId) {
            Log.i("SessionManagerListener", "onSessionResuming");
        }

        @Override
        public void onSessionResumed(Session session, boolean wasSuspended) {
            Log.i("SessionManagerListener", "onSessionResumed");
            invalidateOptionsMenu();
        }

        @Override
        public void onSessionResumeFailed(Session session, int error) {
            Log.i("SessionManagerListener", "onSessionResumeFailed");
        }

        @Override
        public void onSessionSuspended(Session session, int reason) {
            Log.i("SessionManagerListener", "onSessionSuspended");
        }

    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_ko_player, menu);
        // Binds the media route item to the cast framework as the cast button.
        CastButtonFactory.setUpMediaRouteButton(getApplicationContext(), menu, R.id.media_route_menu_item);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                Intent i = new Intent(this, KoMainActivity.class);
                // CLEAR_TOP returns to an existing main screen and finishes this player along with
                // anything else above it in the task.
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(i);
                return true;
            case R.id.menu_settings:
                Intent intent = new Intent(getBaseContext(), KoPrefActivity.class);
                startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        // Volume up and down take the same path as every other key, so the result is always what
        // the superclass dispatch returns.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                break;
            default:
                return super.dispatchKeyEvent(event);
        }
        return super.dispatchKeyEvent(event);
    }
}
