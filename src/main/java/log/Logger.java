package log;

import android.util.Log;

/**
 * Writes through android.util.Log; messages go out at DEBUG, and only while the level set is at or
 * below it.
 */
public final class Logger {
    /**
     * This is the tag used by the static log(); tag() builds a Logger with any other tag.
     */
    public static final String TAG = "Logger";
    private static int level = Log.VERBOSE;
    private final String tag;

    private Logger(String tag) {
        this.tag = tag;
    }

    public static void setLevel(int logLevel) {
        level = logLevel;
    }

    public static void log(String message) {
        tag(TAG).print(message);
    }

    public static Logger tag(String tag) {
        return new Logger(tag);
    }

    public void print(String message) {
        // With the default VERBOSE level DEBUG messages print; setLevel(Log.INFO) or higher
        // silences every message.
        if (Log.DEBUG >= level) {
            Log.d(tag, message);
        }
    }
}
