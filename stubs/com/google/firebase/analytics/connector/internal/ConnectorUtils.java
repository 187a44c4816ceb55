// Stands in for the checks and bundle conversions of the Firebase analytics connector
// (firebase-analytics connector internal). Its rules, kept plain:
// - isValidOrigin: not empty and none of the measurement's own "auto", "app" (the app's FirebaseAnalytics
//   calls) and "am"; the connector serves the other Firebase SDKs ("fiam", "clx", "fcm", ...).
// - isValidEventName: 1 to 40 letters, digits or underscores, first a letter or an underscore (for the
//   SDKs' internal events), not starting with "firebase_", "google_" or "ga_"; params may not hold
//   "_r" or "_dbg", which the measurement sets itself.
// - isValidEventForOrigin: the campaign event "_cmp" only from the SDKs campaigns come from, "fcm",
//   "fdl" and "fiam".
// - prepareParams, before logging: a "_cmp" event gets "_cis" = origin + "_integration", its source.
// - isValidUserProperty: 1 to 24 letters, digits or underscores, first a letter, without the reserved
//   prefixes; besides, "_ln" (last notification) from "fcm" or "fiam".
// - isValidConditionalUserProperty: valid origin and name, a value that is null, a String, Long or
//   Double, a trigger event name that is null, empty or a valid event name.
// - fromBundle, toBundle: from and to the measurement's bundle keys "origin", "name", "value",
//   "trigger_event_name" and "active".
package com.google.firebase.analytics.connector.internal;

import android.os.Bundle;

import app.analytics.AnalyticsConnector;

import java.util.Arrays;
import java.util.List;

public final class ConnectorUtils {
    private static final List<String> MEASUREMENT_ORIGINS = Arrays.asList("auto", "app", "am");
    private static final List<String> CAMPAIGN_ORIGINS = Arrays.asList("fcm", "fdl", "fiam");
    private static final List<String> RESERVED_PREFIXES = Arrays.asList("firebase_", "google_", "ga_");

    private ConnectorUtils() {
    }

    public static boolean isValidOrigin(String origin) {
        return origin != null && !origin.isEmpty() && !MEASUREMENT_ORIGINS.contains(origin);
    }

    public static boolean isValidEventName(String name, Bundle params) {
        return isName(name, "[A-Za-z_][A-Za-z0-9_]{0,39}")
                && (params == null || (!params.containsKey("_r") && !params.containsKey("_dbg")));
    }

    public static boolean isValidEventForOrigin(String origin, String name, Bundle params) {
        return !"_cmp".equals(name) || CAMPAIGN_ORIGINS.contains(origin);
    }

    public static void prepareParams(String origin, String name, Bundle params) {
        if ("_cmp".equals(name)) {
            params.putString("_cis", origin + "_integration");
        }
    }

    public static boolean isValidUserProperty(String origin, String name) {
        if ("_ln".equals(name)) {
            return "fcm".equals(origin) || "fiam".equals(origin);
        }
        return isName(name, "[A-Za-z][A-Za-z0-9_]{0,23}");
    }

    public static boolean isValidConditionalUserProperty(AnalyticsConnector.ConditionalUserProperty property) {
        if (property == null || !isValidOrigin(property.origin) || !isValidUserProperty(property.origin, property.name)) {
            return false;
        }
        Object value = property.value;
        String trigger = property.triggerEventName;
        return (value == null || value instanceof String || value instanceof Long || value instanceof Double)
                && (trigger == null || trigger.isEmpty() || isValidEventName(trigger, null));
    }

    public static AnalyticsConnector.ConditionalUserProperty fromBundle(Bundle bundle) {
        AnalyticsConnector.ConditionalUserProperty property = new AnalyticsConnector.ConditionalUserProperty();
        property.origin = bundle.getString("origin");
        property.name = bundle.getString("name");
        property.value = bundle.get("value");
        property.triggerEventName = bundle.getString("trigger_event_name");
        property.active = bundle.getBoolean("active");
        return property;
    }

    public static Bundle toBundle(AnalyticsConnector.ConditionalUserProperty property) {
        Bundle bundle = new Bundle();
        bundle.putString("origin", property.origin);
        bundle.putString("name", property.name);
        if (property.value instanceof Long) {
            bundle.putLong("value", (Long) property.value);
        } else if (property.value instanceof Double) {
            bundle.putDouble("value", (Double) property.value);
        } else if (property.value != null) {
            bundle.putString("value", property.value.toString());
        }
        bundle.putString("trigger_event_name", property.triggerEventName);
        bundle.putBoolean("active", property.active);
        return bundle;
    }

    private static boolean isName(String name, String pattern) {
        if (name == null || !name.matches(pattern)) {
            return false;
        }
        for (String prefix : RESERVED_PREFIXES) {
            if (name.startsWith(prefix)) {
                return false;
            }
        }
        return true;
    }
}
