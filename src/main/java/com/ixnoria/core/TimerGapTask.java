package com.ixnoria.core;

final class TimerGapTask implements Runnable {
  final ALCoreService service;

  TimerGapTask(ALCoreService service) {
    this.service = service;
  }

  public final void run() {
    long currentTime = System.currentTimeMillis();
    // maxGap is ms since createdTime; lastFixTime keeps the largest gap seen and minFixTime the
    // smallest.
    long maxGap = currentTime - service.createdTime;
    if (maxGap > service.lastFixTime) service.lastFixTime = maxGap;
    if (maxGap < service.minFixTime) service.minFixTime = maxGap;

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

    // The location callback fires once the gap reaches 15 s or when forceTick forces it; resetting
    // createdTime starts a new gap.
    if (maxGap >= 15000L || StateFlags.forceTick.get()) {
      String msg = "non-alarm timer task, max gap(s): " + service.lastFixTime / 1000L + ", min gap(s): " + service.minFixTime / 1000L;
      service.locationCallback.run();
      service.createdTime = currentTime;
      StateFlags.forceTick.set(false);
    }
  }
}
