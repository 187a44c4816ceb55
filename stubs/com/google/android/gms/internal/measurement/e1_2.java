// Stands in for the Google Analytics measurement client (play-services-measurement-sdk-api,
// minified com.google.android.gms.internal.measurement.e1_2), which in the real SDK hands its work
// to the measurement service of Google Play services. One per process, built by the first call to
// f from that caller's settings; w() gives its measurement API (H1.a_2), which keeps the process's
// events and user properties.
package com.google.android.gms.internal.measurement;

import android.content.Context;
import android.os.Bundle;

public class e1_2 {
    private static e1_2 instance;

    private final H1.a_2 measurementApi;

    private e1_2(H1.a_2 measurementApi) {
        this.measurementApi = measurementApi;
    }

    /**
     * The callers pass null for logTag, origin and appId (log under "FA", for this app); params may
     * hold "dataCollectionDefaultEnabled", whether measurement starts enabled (true when absent).
     */
    public static synchronized e1_2 f(Context context, String logTag, String origin, String appId, Bundle params) {
        if (instance == null) {
            instance = new e1_2(new H1.a_2(params == null || params.getBoolean("dataCollectionDefaultEnabled", true)));
        }
        return instance;
    }

    public H1.a_2 w() {
        return measurementApi;
    }
}
