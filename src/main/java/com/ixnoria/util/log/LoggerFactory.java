package com.ixnoria.util.log;

import android.util.Log;

/**
 * Hands out the SDK's shared logger, which writes to android.util.Log.
 */
public final class LoggerFactory {
    private static final Logger logger = new Logger();

    public static Logger getLogger() {
        return logger;
    }

    /**
     * Levels 0 to 5 stand for Log.VERBOSE to Log.ASSERT.
     */
    public static final class Logger {
        public void log(int level, String tag, String msg, int flags) {
            Log.println(Math.min(Log.VERBOSE + level, Log.ASSERT), tag, String.valueOf(msg));
        }

        public void logException(int level, String tag, Exception e, String msg) {
            log(level, tag, msg + "\n" + Log.getStackTraceString(e), 0);
        }
    }
}
