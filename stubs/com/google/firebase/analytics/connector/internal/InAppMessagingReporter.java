// Stands in for the Firebase In-App Messaging reporter of the analytics connector
// (firebase-analytics connector internal): registers with the measurement API and
// tells the "fiam" listener of each event the app logs (origin "app"), the events in-app messages
// are triggered by, as onMessageTriggered(2, {"events": name}).
package com.google.firebase.analytics.connector.internal;

import android.os.Bundle;

import com.google.android.gms.measurement.api.AppMeasurementSdk;

import app.analytics.AnalyticsConnector;

public class InAppMessagingReporter {

    public InAppMessagingReporter(AppMeasurementSdk measurementApi, AnalyticsConnector.AnalyticsListener listener) {
        measurementApi.registerOnMeasurementEventListener((origin, name, params, timestampInMillis) -> {
            if ("app".equals(origin)) {
                Bundle extras = new Bundle();
                extras.putString("events", name);
                listener.onMessageTriggered(2, extras);
            }
        });
    }
}
