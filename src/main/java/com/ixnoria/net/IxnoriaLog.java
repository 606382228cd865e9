package com.ixnoria.net;

import com.ixnoria.util.log.LoggerFactory;

public final class IxnoriaLog {

    /**
     * Every message is sent to the shared logger with the same fixed level and trailing argument.
     */
    public static void log(String tag, String logMsg) {
        LoggerFactory.getLogger().log(1, tag, logMsg, 0);
    }

}
