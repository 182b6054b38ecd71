/*
 * Stand-in for Google Play services' AdvertisingIdClient (the ad-id client of Play services, an
 * outside ad service this repository does not ship). It holds only the members that
 * DeviceInfoCollector.fetchAdvertisingId calls by reflection: getAdvertisingIdInfo(Context),
 * Info.getId() and Info.isLimitAdTrackingEnabled(). It answers as a device whose user limited ad
 * tracking: Play services then hands out the all-zero id. Like the real client, it refuses to run
 * on the main thread, where its lookup could block the app.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.os.Looper;

public class AdvertisingIdClient {
    /** The id given once the user limited ad tracking. */
    private static final String LIMITED_ID = "00000000-0000-0000-0000-000000000000";

    public static Info getAdvertisingIdInfo(Context context) {
        if (context == null) {
            throw new NullPointerException("context");
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("getAdvertisingIdInfo must not run on the main thread");
        }
        return new Info(LIMITED_ID, true);
    }

    public static final class Info {
        private final String id;
        private final boolean limitAdTrackingEnabled;

        public Info(String id, boolean limitAdTrackingEnabled) {
            this.id = id;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }
    }
}
