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
    private static final HashMap intCache = new HashMap();
    private static final HashMap longCache = new HashMap();
    private static final HashMap stringCache = new HashMap();

    private static final HashMap boolCache = new HashMap();

    public static final boolean getBoolean(String str, boolean z, Context context) {
        // A cached null is returned as false rather than re-read.
        if (boolCache.containsKey(str)) {
            Object obj = boolCache.get(str);
            if (obj != null) {
                return ((Boolean) obj).booleanValue();
            }
            return false;
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences("RTFPreferences", 0);
        boolCache.put(str, Boolean.valueOf(sharedPreferences.getBoolean(str, z)));
        Object obj2 = boolCache.get(str);
        Intrinsics.checkNotNull(obj2);
        return ((Boolean) obj2).booleanValue();
    }

    public static final int getInt(String name, int i, Context context) {
        if (intCache.containsKey(name)) {
            Object obj = intCache.get(name);
            if (obj != null) {
                return ((Number) obj).intValue();
            }
            return 0;
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences("RTFPreferences", 0);
        // The default given on the first read is cached and returned on every later call, even if
        // those calls pass a different default.
        intCache.put(name, Integer.valueOf(sharedPreferences.getInt(name, i)));
        Object obj2 = intCache.get(name);
        Intrinsics.checkNotNull(obj2);
        return ((Number) obj2).intValue();
    }

    public static final Long getLong(String name, Long l, Context context) {
        if (longCache.containsKey(name)) {
            Object obj = longCache.get(name);
            Intrinsics.checkNotNull(obj);
            return (Long) obj;
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences("RTFPreferences", 0);
        longCache.put(name, Long.valueOf(sharedPreferences.getLong(name, l)));
        Object obj2 = longCache.get(name);
        Intrinsics.checkNotNull(obj2);
        return (Long) obj2;
    }

    public static final String getString(String name, String str, Context context) {
        if (stringCache.containsKey(name)) {
            // A cached null is returned as is, so a missing key keeps returning null.
            return (String) stringCache.get(name);
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences("RTFPreferences", 0);
        stringCache.put(name, sharedPreferences.getString(name, str));
        return (String) stringCache.get(name);
    }

    public static final boolean putBoolean(String name, boolean z, Context context) {
        Object obj = boolCache.get(name);
        // Writing the cached value again skips the disk commit and reports success.
        if (obj != null && ((Boolean) obj).booleanValue() == z) {
            return true;
        }
        SharedPreferences.Editor edit = context.getSharedPreferences("RTFPreferences", 0).edit();
        edit.putBoolean(name, z);
        // The cache is updated before commit, so a failed commit still leaves the new value in
        // memory.
        boolCache.put(name, Boolean.valueOf(z));
        return edit.commit();
    }

    public static final boolean putInt(String name, Integer num, Context context) {
        Object obj = intCache.get(name);
        if (obj != null && ((Number) obj).equals(num)) {
            return true;
        }
        SharedPreferences.Editor edit = context.getSharedPreferences("RTFPreferences", 0).edit();
        // A null num throws here, before either the editor or the cache is changed.
        edit.putInt(name, num.intValue());
        intCache.put(name, num);
        return edit.commit();
    }

    public static final boolean putLong(String name, Long l, Context context) {
        Object obj = longCache.get(name);
        if (obj != null && ((Long) obj).equals(l)) {
            return true;
        }
        SharedPreferences.Editor edit = context.getSharedPreferences("RTFPreferences", 0).edit();
        edit.putLong(name, l.longValue());
        longCache.put(name, l);
        return edit.commit();
    }

    public static final boolean putString(String name, String val, Context context) {
        Object obj = stringCache.get(name);
        if (obj != null && ((String) obj).equals(val)) {
            return true;
        }
        SharedPreferences.Editor edit = context.getSharedPreferences("RTFPreferences", 0).edit();
        edit.putString(name, val);
        stringCache.put(name, val);
        return edit.commit();
    }
}
