/*
 * Static logging front end: warn and error calls always reach Android logcat under the given tag,
 * and warn, error and debug calls also go to an SLF4J logger named by that tag, but only while the
 * shared enabled flag is true. With the flag off, debug output is dropped.
 */
package app.util2;

import android.util.Log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AppLog {
    /**
     * Global switch read on every call, so changing it takes effect at once for all callers; it
     * does not affect the logcat output of warn and error.
     */
    public static boolean enabled = false;

    public static void info(String s, String message) {
    }

    public static void warn(String s, String message) {
        Log.w(s, message);
        if (enabled) {
            Logger logger = LoggerFactory.getLogger(s);
            logger.warn(message);
        }
    }

    public static void error(String s, String message) {
        Log.e(s, message);
        if (enabled) {
            Logger logger = LoggerFactory.getLogger(s);
            logger.error(message);
        }
    }

    public static void errorWithException(String s, String message, Exception e) {
        Log.e(s, message, e);
        if (enabled) {
            Logger logger = LoggerFactory.getLogger(s);
            logger.error(message, e);
        }
    }

    public static void debug(String s, String message) {
        if (enabled) {
            Logger logger = LoggerFactory.getLogger(s);
            logger.debug(message);
        }
    }

    public static void debugWithException(String s, String message, Exception e) {
        if (enabled) {
            Logger logger = LoggerFactory.getLogger(s);
            logger.debug(message, e);
        }
    }
}
