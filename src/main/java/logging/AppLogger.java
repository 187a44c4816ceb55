package logging;

import android.util.Log;

/**
 * The app's log: messages take String.format arguments (%s) and go to android.util.Log under the
 * tag "RDM", or under the tag given to {@link #tag(String)}.
 */
public final class AppLogger {
    public static final AppLogger INSTANCE = new AppLogger();

    private static final String TAG = "RDM";

    /** Logs under its own tag. */
    public static final class Tagged {
        private final String tagName;

        private Tagged(String tagName) {
            this.tagName = tagName;
        }

        public void debug(String message, Object... args) {
            Log.d(tagName, format(message, args));
        }

        public void info(String message, Object... args) {
            Log.i(tagName, format(message, args));
        }

        public void warn(String message, Object... args) {
            Log.w(tagName, format(message, args));
        }

        public void error(String message, Object... args) {
            Log.e(tagName, format(message, args));
        }
    }

    private static final Tagged DEFAULT = new Tagged(TAG);

    private AppLogger() {
    }

    public static Tagged tag(String name) {
        return new Tagged(name);
    }

    private static String format(String message, Object... args) {
        return args == null || args.length == 0 ? String.valueOf(message) : String.format(message, args);
    }

    public void logMessage(String message) {
        Log.i(TAG, message);
    }

    public static void log(String message, Object... args) {
        DEFAULT.info(message, args);
    }

    public static void debug(String message, Object... args) {
        DEFAULT.debug(message, args);
    }

    public static void info(String message, Object... args) {
        DEFAULT.info(message, args);
    }

    public static void error(String message, Object... args) {
        DEFAULT.error(message, args);
    }

    public static void error(Throwable throwable) {
        Log.e(TAG, String.valueOf(throwable.getMessage()), throwable);
    }

    public static void exception(Throwable throwable) {
        error(throwable);
    }

    public static void logException(Throwable throwable) {
        error(throwable);
    }
}
