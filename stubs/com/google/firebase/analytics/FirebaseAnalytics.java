// Stands in for com.google.firebase.analytics.FirebaseAnalytics (firebase-analytics), whose events
// and user properties go to Google's servers. This one hands them, under the origin "app", to the
// process's measurement API (H1.a_2), which keeps them in memory and writes them to the log, and
// reads them back from there. a = logEvent, b = setUserProperty. Names are not checked here.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.internal.measurement.e1_2;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class FirebaseAnalytics {
    private static volatile FirebaseAnalytics instance;

    private final H1.a_2 measurementApi;

    private FirebaseAnalytics(H1.a_2 measurementApi) {
        this.measurementApi = measurementApi;
    }

    public static FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            synchronized (FirebaseAnalytics.class) {
                if (instance == null) {
                    instance = new FirebaseAnalytics(e1_2.f(context, null, null, null, null).w());
                }
            }
        }
        return instance;
    }

    public void a(String name, Bundle params) {
        measurementApi.e("app", name, params);
    }

    /** A null value removes the property. */
    public void b(String name, String value) {
        measurementApi.h("app", name, value);
    }

    /** The events the app logged, oldest first. */
    public List<H1.a_2.Event> getLoggedEvents() {
        List<H1.a_2.Event> result = new ArrayList<>();
        for (H1.a_2.Event event : measurementApi.getEvents()) {
            if ("app".equals(event.origin)) {
                result.add(event);
            }
        }
        return result;
    }

    /** The user properties the app set. */
    public Map<String, Object> getUserProperties() {
        return measurementApi.d("app", null, true);
    }
}
