// Stands in for com.google.firebase.analytics.FirebaseAnalytics (firebase-analytics), whose events
// and user properties go to Google's servers. This one hands them, under the origin "app", to the
// process's measurement API (AppMeasurementSdk), which keeps them in memory and writes them to the
// log, and reads them back from there. Names are not checked here.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.measurement.api.AppMeasurementSdk;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class FirebaseAnalytics {
    private static volatile FirebaseAnalytics instance;

    private final AppMeasurementSdk measurementApi;

    private FirebaseAnalytics(AppMeasurementSdk measurementApi) {
        this.measurementApi = measurementApi;
    }

    public static FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            synchronized (FirebaseAnalytics.class) {
                if (instance == null) {
                    instance = new FirebaseAnalytics(AppMeasurementSdk.getInstance(context, null, null, null, null));
                }
            }
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        measurementApi.logEvent("app", name, params);
    }

    /** A null value removes the property. */
    public void setUserProperty(String name, String value) {
        measurementApi.setUserProperty("app", name, value);
    }

    /** The events the app logged, oldest first. */
    public List<AppMeasurementSdk.Event> getLoggedEvents() {
        List<AppMeasurementSdk.Event> result = new ArrayList<>();
        for (AppMeasurementSdk.Event event : measurementApi.getEvents()) {
            if ("app".equals(event.origin)) {
                result.add(event);
            }
        }
        return result;
    }

    /** The user properties the app set. */
    public Map<String, Object> getUserProperties() {
        return measurementApi.getUserProperties("app", null, true);
    }
}
