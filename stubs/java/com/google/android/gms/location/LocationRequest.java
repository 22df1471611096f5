// Stand-in for Google Play services' LocationRequest (play-services-location): the request's
// fastest update interval, built by its Builder.
package com.google.android.gms.location;

public class LocationRequest {
    final long minUpdateIntervalMillis;

    private LocationRequest(long minUpdateIntervalMillis) {
        this.minUpdateIntervalMillis = minUpdateIntervalMillis;
    }

    public static class Builder {
        private long minUpdateIntervalMillis;

        /**
         * Until setMinUpdateIntervalMillis, updates may come as often as the interval.
         */
        public Builder(long intervalMillis) {
            minUpdateIntervalMillis = intervalMillis;
        }

        /**
         * Every enabled provider of the LocationManager is asked whatever the priority, so it is
         * not kept.
         */
        public Builder setPriority(int priority) {
            return this;
        }

        public Builder setMinUpdateIntervalMillis(long minUpdateIntervalMillis) {
            this.minUpdateIntervalMillis = minUpdateIntervalMillis;
            return this;
        }

        public LocationRequest build() {
            return new LocationRequest(minUpdateIntervalMillis);
        }
    }
}
