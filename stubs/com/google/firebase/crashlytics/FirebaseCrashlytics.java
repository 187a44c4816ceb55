// Stands in for com.google.firebase.crashlytics.FirebaseCrashlytics (firebase-crashlytics), which
// sends its log and custom keys to Google's servers with crash reports. This one keeps the log
// lines and custom keys of this process in memory and writes them to the log.
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseCrashlytics {
    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    private final List<String> logLines = new ArrayList<>();
    private final Map<String, String> customKeys = new LinkedHashMap<>();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public synchronized void log(String message) {
        logLines.add(message);
        Log.d(TAG, message);
    }

    public synchronized void setCustomKey(String key, String value) {
        customKeys.put(key, value);
        Log.d(TAG, "Custom key: " + key + "=" + value);
    }

    /** The log lines so far, oldest first. */
    public synchronized List<String> getLogLines() {
        return new ArrayList<>(logLines);
    }

    public synchronized Map<String, String> getCustomKeys() {
        return new LinkedHashMap<>(customKeys);
    }
}
