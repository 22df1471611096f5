// Stand-in for com.google.android.gms.cast.framework.SessionManager (play-services-cast-framework):
// holds the current cast session with the one stand-in cast device and tells its listeners, as a
// real session would, when the session is starting and started, ending and ended.
package com.google.android.gms.cast.framework;

import android.util.Log;

import com.google.android.gms.cast.CastDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class SessionManager {

    private static final String TAG = "SessionManager";

    /** The one cast device on the network. */
    private final CastDevice castDevice = new CastDevice("Woonkamer-tv");
    private final List<SessionManagerListener<Session>> listeners = new ArrayList<>();
    private final String receiverApplicationId;
    private CastSession currentSession;

    SessionManager(String receiverApplicationId) {
        this.receiverApplicationId = receiverApplicationId;
    }

    public CastSession getCurrentCastSession() {
        return currentSession;
    }

    public void addSessionManagerListener(SessionManagerListener<Session> listener) {
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    public void removeSessionManagerListener(SessionManagerListener<Session> listener) {
        listeners.remove(listener);
    }

    /** Starts a session with the stand-in device, as choosing it in the cast dialog does. */
    void startSession() {
        CastSession session = new CastSession(castDevice);
        Log.i(TAG, "Starting receiver " + receiverApplicationId + " on " + castDevice.getFriendlyName());
        for (SessionManagerListener<Session> listener : new ArrayList<>(listeners))
            listener.onSessionStarting(session);
        session.connected = true;
        currentSession = session;
        String sessionId = UUID.randomUUID().toString();
        for (SessionManagerListener<Session> listener : new ArrayList<>(listeners))
            listener.onSessionStarted(session, sessionId);
    }

    /** Ends the current session; the stand-in device stops playing either way. */
    public void endCurrentSession(boolean stopCasting) {
        CastSession session = currentSession;
        if (session == null)
            return;
        for (SessionManagerListener<Session> listener : new ArrayList<>(listeners))
            listener.onSessionEnding(session);
        session.connected = false;
        currentSession = null;
        for (SessionManagerListener<Session> listener : new ArrayList<>(listeners))
            listener.onSessionEnded(session, 0);
    }
}
