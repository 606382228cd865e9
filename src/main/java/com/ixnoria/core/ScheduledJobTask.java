package com.ixnoria.core;

public final class ScheduledJobTask extends TimedTask {

  public ScheduledJobTask(ALCoreService service) {
    super(service, IntervalConfig.jobInterval);
  }

  public final void run() {
    // Gated by shouldRun, so the retry is scheduled once per jobInterval.
    if (!shouldRun()) return;

    service.scheduleGpsRetry();
  }
}
