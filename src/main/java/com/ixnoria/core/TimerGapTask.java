package com.ixnoria.core;

final class TimerGapTask implements Runnable {
  final ALCoreService service;

  TimerGapTask(ALCoreService service) {
    this.service = service;
  }

  public final void run() {
    long currentTime = System.currentTimeMillis();
    // gap is ms since lastTickTime.
    long gap = currentTime - service.lastTickTime;

    // When networkListeningOn is set, the GPS timeout is posted after 30 s; otherwise a
    // PostRunnableTask wrapping this task goes on the heartbeat timer.
    if (StateFlags.networkListeningOn.get()) {
      IntervalConfig.pollInterval = 30000;

      if (!service.networkListening) service.startNetworkListening();
      service.gpsHandler.postDelayed(service.gpsTimeoutTask, IntervalConfig.pollInterval);

    } else {
      IntervalConfig.pollInterval = 30000;
      if (service.networkListening) service.removeNetworkUpdates();
      service.heartbeatTimer.schedule(new PostRunnableTask(this), IntervalConfig.pollInterval);
    }

    // The task scheduler runs once the gap reaches 15 s or when forceTick forces it; resetting
    // lastTickTime starts a new gap.
    if (gap >= 15000L || StateFlags.forceTick.get()) {
      service.taskScheduler.run();
      service.lastTickTime = currentTime;
      StateFlags.forceTick.set(false);
    }
  }
}
