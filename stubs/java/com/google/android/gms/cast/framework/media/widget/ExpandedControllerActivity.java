// Stand-in for com.google.android.gms.cast.framework.media.widget.ExpandedControllerActivity
// (play-services-cast-framework): the full-screen controller of the media playing on the cast
// device. It shows that media's title and subtitle, and closes when there is no media or the cast
// session ends.
package com.google.android.gms.cast.framework.media.widget;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;

public class ExpandedControllerActivity extends AppCompatActivity {

    private SessionManager sessionManager;

    private final SessionManagerListener<Session> sessionManagerListener = new SessionManagerListener<Session>() {
        @Override public void onSessionStarting(Session session) {}
        @Override public void onSessionStarted(Session session, String sessionId) {}
        @Override public void onSessionStartFailed(Session session, int error) {}
        @Override public void onSessionEnding(Session session) {}
        @Override public void onSessionResuming(Session session, String sessionId) {}
        @Override public void onSessionResumed(Session session, boolean wasSuspended) {}
        @Override public void onSessionResumeFailed(Session session, int error) {}
        @Override public void onSessionSuspended(Session session, int reason) {}

        @Override
        public void onSessionEnded(Session session, int error) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sessionManager = CastContext.getSharedInstance(this).getSessionManager();
        CastSession session = sessionManager.getCurrentCastSession();
        MediaInfo mediaInfo = session != null ? session.getRemoteMediaClient().getMediaInfo() : null;
        if (mediaInfo == null || mediaInfo.getMetadata() == null) {
            finish();
            return;
        }
        // This stub shows only a centred title and subtitle, where the library's activity also
        // gives playback buttons, a seek bar and the media's image.
        TextView textView = new TextView(this);
        textView.setGravity(Gravity.CENTER);
        textView.setText(mediaInfo.getMetadata().getString(MediaMetadata.KEY_TITLE) + "\n"
                + mediaInfo.getMetadata().getString(MediaMetadata.KEY_SUBTITLE));
        setContentView(textView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        sessionManager.addSessionManagerListener(sessionManagerListener);
        if (sessionManager.getCurrentCastSession() == null)
            finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        sessionManager.removeSessionManagerListener(sessionManagerListener);
    }
}
