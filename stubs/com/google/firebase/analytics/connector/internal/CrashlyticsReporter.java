// Stands in for the Crashlytics reporter of the analytics connector (firebase-analytics connector
// internal): registers with the measurement API and tells the "clx" listener of each
// event logged by anyone but Crashlytics itself, for crash reports to carry as breadcrumbs, as
// onMessageTriggered(3, {"name", "params", "timestampInMillis"}).
package com.google.firebase.analytics.connector.internal;

import android.os.Bundle;

import com.google.android.gms.measurement.api.AppMeasurementSdk;

import app.analytics.AnalyticsConnector;

public class CrashlyticsReporter {

    public CrashlyticsReporter(AppMeasurementSdk measurementApi, AnalyticsConnector.AnalyticsListener listener) {
        measurementApi.registerOnMeasurementEventListener((origin, name, params, timestampInMillis) -> {
            if (!"clx".equals(origin)) {
                Bundle extras = new Bundle();
                extras.putString("name", name);
                extras.putBundle("params", params);
                extras.putLong("timestampInMillis", timestampInMillis);
                listener.onMessageTriggered(3, extras);
            }
        });
    }
}
