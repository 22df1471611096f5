// Stand-in for Google Play services' Priority (play-services-location): the request priority the
// app uses.
package com.google.android.gms.location;

public final class Priority {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
}
