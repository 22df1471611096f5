// Stand-in for com.google.android.gms.cast.framework.Session (play-services-cast-framework): a
// session with a receiver device; SessionManager marks it connected from its start to its end.
package com.google.android.gms.cast.framework;

public abstract class Session {

    boolean connected;

    public boolean isConnected() {
        return connected;
    }
}
