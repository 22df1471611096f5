// Stand-in for com.google.android.gms.cast.framework.CastSession (play-services-cast-framework): a
// session with a cast device, with the RemoteMediaClient that plays media on that device.
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

public class CastSession extends Session {

    private final CastDevice castDevice;
    private final RemoteMediaClient remoteMediaClient;

    CastSession(CastDevice castDevice) {
        this.castDevice = castDevice;
        remoteMediaClient = new RemoteMediaClient(this);
    }

    public CastDevice getCastDevice() {
        return castDevice;
    }

    /** Null once the session is no longer connected. */
    public RemoteMediaClient getRemoteMediaClient() {
        return connected ? remoteMediaClient : null;
    }
}
