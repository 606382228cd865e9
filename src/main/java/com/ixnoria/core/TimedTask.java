package com.ixnoria.core;

import com.ixnoria.net.IxnoriaLog;

public abstract class TimedTask implements Runnable {
  protected ALCoreService service;
  private long interval;
  protected final String tag = getClass().getSimpleName();

  private int tickCount = 0;
  /**
   * Static and read once from pollInterval at class load.
   */
  private static long tickInterval = IntervalConfig.pollInterval;
  private long lastRunTime = 0;
  private final boolean enabled = true;

  public TimedTask(ALCoreService service, long interval) {
    this.service = service;
    this.interval = interval;
  }

  /**
   * With Integer.MAX_VALUE, shouldRun fires about once every 71,583 ticks.
   */
  public TimedTask(ALCoreService service) {
    this.service = service;
    this.interval = Integer.MAX_VALUE;
  }

  /**
   * Counts every call and returns true on every Nth call, where N = round(interval /
   * tickInterval); e.g. 60000/30000 means every 2nd call.
   */
  protected final boolean shouldRun() {
    tickCount++;

    if (tickInterval == 0) {
      IxnoriaLog.log(tag, "Error: tickInterval is 0");
      return false;
    }
    else {
      int numTicks = Math.round(1.0f * interval / tickInterval);

      // avoid mod by 0
      if (numTicks <= 0) numTicks = 1;
      return (tickCount % numTicks == 0);
    }
  }

  public void stop() {

  }
}
