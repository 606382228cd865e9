package com.ixnoria.core;

public final class MotionTask extends TimedTask {
    public MotionTask(ALCoreService context) {
        // 1800000 ms is a 30-minute period for TimedTask.
        super(context, 1800000L);
    }

    public final void run() {

        if (shouldRun()) {
            service.networkManager.signal();
        }
    }
}
