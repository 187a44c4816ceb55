// Stands in for the Google Analytics measurement API (AppMeasurementSdk of
// play-services-measurement-api). The real one hands its work to the measurement service of Google
// Play services, which queues events and user properties for Google's servers; this one, one per
// process, keeps those of this process in memory, writes each to the log and tells the registered
// listeners of each event. While measurement is disabled, events and user properties are dropped.
package com.google.android.gms.measurement.api;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class AppMeasurementSdk {

    /** Hears of every event logged while measurement is enabled. */
    public interface OnEventListener {
        void onEvent(String origin, String name, Bundle params, long timestampInMillis);
    }

    /** One logged event, as kept for reading back. */
    public static final class Event {
        public final String origin;
        public final String name;
        public final Bundle params;

        Event(String origin, String name, Bundle params) {
            this.origin = origin;
            this.name = name;
            this.params = params;
        }
    }

    private static final String TAG = "FA";
    private static AppMeasurementSdk instance;
    private volatile boolean enabled;
    private final List<Event> events = new CopyOnWriteArrayList<>();
    private final List<OnEventListener> listeners = new CopyOnWriteArrayList<>();
    private final Map<String, Object> userProperties = new LinkedHashMap<>();
    private final Map<String, String> userPropertyOrigins = new HashMap<>();
    /** Bundles with the keys "origin", "name", "value", "trigger_event_name" and "active". */
    private final List<Bundle> conditionalUserProperties = new ArrayList<>();

    private AppMeasurementSdk(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Built by the first call from that caller's settings. The callers pass null for logTag, origin
     * and appId (log under "FA", for this app); params may hold "dataCollectionDefaultEnabled",
     * whether measurement starts enabled (true when absent).
     */
    public static synchronized AppMeasurementSdk getInstance(Context context, String logTag, String origin, String appId, Bundle params) {
        if (instance == null) {
            instance = new AppMeasurementSdk(params == null || params.getBoolean("dataCollectionDefaultEnabled", true));
        }
        return instance;
    }

    public void setMeasurementEnabled(boolean enabled) {
        this.enabled = enabled;
        Log.i(TAG, "Measurement enabled: " + enabled);
    }

    public void registerOnMeasurementEventListener(OnEventListener listener) {
        listeners.add(listener);
    }

    /** The events logged so far, oldest first. */
    public List<Event> getEvents() {
        return new ArrayList<>(events);
    }

    /** Keeps the event, sets the conditional user properties it triggers, tells the listeners. */
    public void logEvent(String origin, String name, Bundle params) {
        if (!enabled) {
            Log.i(TAG, "Measurement disabled, event dropped: " + name);
            return;
        }
        long now = System.currentTimeMillis();
        Bundle copy = params == null ? new Bundle() : new Bundle(params);
        events.add(new Event(origin, name, copy));
        Log.i(TAG, "Logging event: origin=" + origin + ", name=" + name + ", params=" + copy);
        synchronized (this) {
            for (Bundle property : conditionalUserProperties) {
                if (!property.getBoolean("active") && name.equals(property.getString("trigger_event_name"))) {
                    activate(property);
                }
            }
        }
        for (OnEventListener listener : listeners) {
            listener.onEvent(origin, name, copy, now);
        }
    }

    /** A null value removes the property; a new one beyond the limit is dropped. */
    public synchronized void setUserProperty(String origin, String name, Object value) {
        if (!enabled) {
            Log.i(TAG, "Measurement disabled, user property dropped: " + name);
        } else if (value == null) {
            userProperties.remove(name);
            userPropertyOrigins.remove(name);
            Log.i(TAG, "Removing user property: " + name);
        } else if (!userProperties.containsKey(name) && userProperties.size() >= getMaxUserProperties(null)) {
            Log.w(TAG, "Too many user properties, dropped: " + name);
        } else {
            userProperties.put(name, value);
            userPropertyOrigins.put(name, origin);
            Log.i(TAG, "Setting user property: origin=" + origin + ", " + name + "=" + value);
        }
    }

    /**
     * Those set by origin (any when null) whose names start with prefix (any when
     * null); names starting with "_" are internal and left out unless includeInternal.
     */
    public synchronized Map<String, Object> getUserProperties(String origin, String prefix, boolean includeInternal) {
        Map<String, Object> result = new HashMap<>();
        for (Map.Entry<String, Object> entry : userProperties.entrySet()) {
            String name = entry.getKey();
            if ((origin == null || origin.equals(userPropertyOrigins.get(name)))
                    && (prefix == null || name.startsWith(prefix))
                    && (includeInternal || !name.startsWith("_"))) {
                result.put(name, entry.getValue());
            }
        }
        return result;
    }

    /** The documented Firebase limit of user properties per app. */
    public int getMaxUserProperties(String appId) {
        return 25;
    }

    /**
     * Replaces the one of the same name; without a trigger event name
     * it becomes active, setting the user property, at once.
     */
    public synchronized void setConditionalUserProperty(Bundle property) {
        if (!enabled) {
            Log.i(TAG, "Measurement disabled, conditional user property dropped");
            return;
        }
        Bundle copy = new Bundle(property);
        removeConditional(copy.getString("name"));
        copy.putBoolean("active", false);
        conditionalUserProperties.add(copy);
        String trigger = copy.getString("trigger_event_name");
        if (trigger == null || trigger.isEmpty()) {
            activate(copy);
        }
    }

    /**
     * Removes it, and the user property it set; when one was removed
     * and clearEventName is given, logs that event with its origin.
     */
    public void clearConditionalUserProperty(String userPropertyName, String clearEventName, Bundle clearEventParams) {
        Bundle removed;
        synchronized (this) {
            removed = removeConditional(userPropertyName);
        }
        if (removed != null && clearEventName != null) {
            logEvent(removed.getString("origin"), clearEventName, clearEventParams);
        }
    }

    /** Copies of those set by origin (any when null) whose names start with prefix. */
    public synchronized List<Bundle> getConditionalUserProperties(String origin, String prefix) {
        List<Bundle> result = new ArrayList<>();
        for (Bundle property : conditionalUserProperties) {
            String name = property.getString("name");
            if ((origin == null || origin.equals(property.getString("origin")))
                    && (prefix == null || (name != null && name.startsWith(prefix)))) {
                result.add(new Bundle(property));
            }
        }
        return result;
    }

    private void activate(Bundle property) {
        property.putBoolean("active", true);
        setUserProperty(property.getString("origin"), property.getString("name"), property.get("value"));
    }

    private Bundle removeConditional(String name) {
        for (Iterator<Bundle> it = conditionalUserProperties.iterator(); it.hasNext(); ) {
            Bundle property = it.next();
            if (property.getString("name", "").equals(name)) {
                it.remove();
                if (property.getBoolean("active")) {
                    setUserProperty(property.getString("origin"), name, null);
                }
                return property;
            }
        }
        return null;
    }
}
