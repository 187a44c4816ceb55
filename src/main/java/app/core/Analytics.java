package app.core;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import kotlin.jvm.internal.Intrinsics;

public final class Analytics {
    public static final Analytics INSTANCE = new Analytics();
    /**
     * Stays null until initialize runs; events logged before then reach only Crashlytics.
     */
    private static FirebaseAnalytics firebaseAnalytics;

    private Analytics() {
    }

    public static final void logEvent(String strEvent, Bundle bundle) {
        Intrinsics.checkNotNullParameter(strEvent, "strEvent");
        // Analytics and Crashlytics calls are wrapped separately so a failure in one still lets
        // the other run.
        try {
            FirebaseAnalytics firebaseAnalytics2 = firebaseAnalytics;
            if (firebaseAnalytics2 != null) {
                firebaseAnalytics2.a(strEvent, bundle);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            com.google.firebase.crashlytics.a_2 crashlytics = com.google.firebase.crashlytics.a_2.b();
            Intrinsics.checkNotNullExpressionValue(crashlytics, "getInstance(...)");
            crashlytics.e("Event sent: " + strEvent);
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    public static final void setUserProperty(String propertyId, String propertyValue) {
        Intrinsics.checkNotNullParameter(propertyId, "propertyId");
        Intrinsics.checkNotNullParameter(propertyValue, "propertyValue");
        try {
            FirebaseAnalytics firebaseAnalytics2 = firebaseAnalytics;
            if (firebaseAnalytics2 != null) {
                firebaseAnalytics2.b(propertyId, propertyValue);
            }
        } catch (Exception unused) {
        }
        try {
            com.google.firebase.crashlytics.a_2 crashlytics = com.google.firebase.crashlytics.a_2.b();
            Intrinsics.checkNotNullExpressionValue(crashlytics, "getInstance(...)");
            crashlytics.f(propertyId, propertyValue);
            crashlytics.e("User property set: " + propertyId + ", " + propertyValue);
        } catch (Exception unused2) {
        }
    }

    public final void initialize(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    public static void logError$default(String str, Boolean bool, int i, Object obj) {
        // Bit 2 of the mask marks the crash argument as omitted, so it defaults to false.
        if ((i & 2) != 0) {
            bool = Boolean.FALSE;
        }
        logError(str, bool);
    }

    public static final void logError(String description) {
        logError$default(description, null, 2, null);
    }

    public static final void logError(String description, Boolean crash) {
        try {
            // With crash true the description is logged as an analytics event name; otherwise it
            // is only a Crashlytics log line.
            if (Intrinsics.areEqual(crash, Boolean.TRUE)) {
                if (description == null) {
                    description = "Uknown error";
                }
                logEvent(description, null);
            } else {
                com.google.firebase.crashlytics.a_2 crashlytics = com.google.firebase.crashlytics.a_2.b();
                Intrinsics.checkNotNullExpressionValue(crashlytics, "getInstance(...)");
                if (description == null) {
                    description = "Uknown error";
                }
                crashlytics.e(description);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
