// Stands in for com.google.firebase.crashlytics.FirebaseCrashlytics (firebase-crashlytics, minified
// a_2), which sends its log and custom keys to Google's servers with crash reports. This one keeps
// the log lines and custom keys of this process in memory and writes them to the log:
// b() = getInstance, e = log, f = setCustomKey.
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class a_2 {
    private static final String TAG = "FirebaseCrashlytics";
    private static final a_2 instance = new a_2();

    private final List<String> logLines = new ArrayList<>();
    private final Map<String, String> customKeys = new LinkedHashMap<>();

    private a_2() {
    }

    public static a_2 b() {
        return instance;
    }

    public synchronized void e(String message) {
        logLines.add(message);
        Log.d(TAG, message);
    }

    public synchronized void f(String key, String value) {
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
