package com.ixnoria.core;

import org.json.JSONException;

import com.ixnoria.net.IxnoriaLog;

public final class HeartbeatTask extends TimedTask {
    public HeartbeatTask(ALCoreService context) {
        super(context, IntervalConfig.idleInterval);
    }

    /**
     * JSON errors raised while processing the last network fix are logged, not rethrown, so later
     * runs continue.
     */
    public final void run() {
        if (shouldRun()) {
            try {
                service.getLastNetworkLocation();
            } catch (JSONException e) {
                IxnoriaLog.log(tag, "error in nw heartbeat: " + e.toString());
            }
        }
    }
}
