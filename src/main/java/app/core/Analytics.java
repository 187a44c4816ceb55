package app.core;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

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
            if (firebaseAnalytics != null) {
                firebaseAnalytics.logEvent(strEvent, bundle);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            FirebaseCrashlytics.getInstance().log("Event sent: " + strEvent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static final void setUserProperty(String propertyId, String propertyValue) {
        Intrinsics.checkNotNullParameter(propertyId, "propertyId");
        Intrinsics.checkNotNullParameter(propertyValue, "propertyValue");
        try {
            if (firebaseAnalytics != null) {
                firebaseAnalytics.setUserProperty(propertyId, propertyValue);
            }
        } catch (Exception ignored) {
        }
        try {
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.setCustomKey(propertyId, propertyValue);
            crashlytics.log("User property set: " + propertyId + ", " + propertyValue);
        } catch (Exception ignored) {
        }
    }

    public final void initialize(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    public static void logError$default(String description, Boolean crash, int mask, Object unused) {
        // Bit 2 of the mask marks the crash argument as omitted, so it defaults to false.
        if ((mask & 2) != 0) {
            crash = Boolean.FALSE;
        }
        logError(description, crash);
    }

    public static final void logError(String description) {
        logError$default(description, null, 2, null);
    }

    public static final void logError(String description, Boolean crash) {
        try {
            // With crash true the description is logged as an analytics event name; otherwise it
            // is only a Crashlytics log line.
            if (Boolean.TRUE.equals(crash)) {
                if (description == null) {
                    description = "Uknown error";
                }
                logEvent(description, null);
            } else {
                FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                if (description == null) {
                    description = "Uknown error";
                }
                crashlytics.log(description);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
