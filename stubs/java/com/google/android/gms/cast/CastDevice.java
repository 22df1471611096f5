// Stand-in for com.google.android.gms.cast.CastDevice (play-services-cast): the cast device of a
// session, of which the app reads only the friendly name.
package com.google.android.gms.cast;

public class CastDevice {

    private final String friendlyName;

    public CastDevice(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    public String getFriendlyName() {
        return friendlyName;
    }
}
