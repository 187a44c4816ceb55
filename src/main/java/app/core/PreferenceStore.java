package app.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;

import kotlin.jvm.internal.Intrinsics;

/**
 * Each value is read from "RTFPreferences" once per process and then served from a static map.
 * Writes made outside this class are not seen afterwards. The maps are plain HashMaps with no
 * locking.
 */
public abstract class PreferenceStore {
    private static final HashMap<String, Integer> intCache = new HashMap<>();
    private static final HashMap<String, Long> longCache = new HashMap<>();
    private static final HashMap<String, String> stringCache = new HashMap<>();

    private static final HashMap<String, Boolean> boolCache = new HashMap<>();

    public static final boolean getBoolean(String name, boolean defaultValue, Context context) {
        // A cached null is returned as false rather than re-read.
        if (boolCache.containsKey(name)) {
            Boolean cached = boolCache.get(name);
            if (cached != null) {
                return cached;
            }
            return false;
        }
        boolCache.put(name, context.getSharedPreferences("RTFPreferences", Context.MODE_PRIVATE).getBoolean(name, defaultValue));
        Boolean stored = boolCache.get(name);
        Intrinsics.checkNotNull(stored);
        return stored;
    }

    public static final int getInt(String name, int defaultValue, Context context) {
        if (intCache.containsKey(name)) {
            Integer cached = intCache.get(name);
            if (cached != null) {
                return cached;
            }
            return 0;
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences("RTFPreferences", Context.MODE_PRIVATE);
        // The default given on the first read is cached and returned on every later call, even if
        // those calls pass a different default.
        intCache.put(name, sharedPreferences.getInt(name, defaultValue));
        Integer stored = intCache.get(name);
        Intrinsics.checkNotNull(stored);
        return stored;
    }

    public static final Long getLong(String name, Long defaultValue, Context context) {
        if (longCache.containsKey(name)) {
            Long cached = longCache.get(name);
            Intrinsics.checkNotNull(cached);
            return cached;
        }
        longCache.put(name, context.getSharedPreferences("RTFPreferences", Context.MODE_PRIVATE).getLong(name, defaultValue));
        Long stored = longCache.get(name);
        Intrinsics.checkNotNull(stored);
        return stored;
    }

    public static final String getString(String name, String defaultValue, Context context) {
        if (stringCache.containsKey(name)) {
            // A cached null is returned as is, so a missing key keeps returning null.
            return stringCache.get(name);
        }
        stringCache.put(name, context.getSharedPreferences("RTFPreferences", Context.MODE_PRIVATE).getString(name, defaultValue));
        return stringCache.get(name);
    }

    public static final boolean putBoolean(String name, boolean value, Context context) {
        Boolean cached = boolCache.get(name);
        // Writing the cached value again skips the disk commit and reports success.
        if (cached != null && cached == value) {
            return true;
        }
        SharedPreferences.Editor edit = context.getSharedPreferences("RTFPreferences", Context.MODE_PRIVATE).edit();
        edit.putBoolean(name, value);
        // The cache is updated before commit, so a failed commit still leaves the new value in
        // memory.
        boolCache.put(name, value);
        return edit.commit();
    }

    public static final boolean putInt(String name, Integer value, Context context) {
        Integer cached = intCache.get(name);
        if (cached != null && cached.equals(value)) {
            return true;
        }
        SharedPreferences.Editor edit = context.getSharedPreferences("RTFPreferences", Context.MODE_PRIVATE).edit();
        // A null value throws here, before either the editor or the cache is changed.
        edit.putInt(name, value);
        intCache.put(name, value);
        return edit.commit();
    }

    public static final boolean putLong(String name, Long value, Context context) {
        Long cached = longCache.get(name);
        if (cached != null && cached.equals(value)) {
            return true;
        }
        SharedPreferences.Editor edit = context.getSharedPreferences("RTFPreferences", Context.MODE_PRIVATE).edit();
        edit.putLong(name, value);
        longCache.put(name, value);
        return edit.commit();
    }

    public static final boolean putString(String name, String val, Context context) {
        String cached = stringCache.get(name);
        if (cached != null && cached.equals(val)) {
            return true;
        }
        SharedPreferences.Editor edit = context.getSharedPreferences("RTFPreferences", Context.MODE_PRIVATE).edit();
        edit.putString(name, val);
        stringCache.put(name, val);
        return edit.commit();
    }
}
