package com.ixnoria.core;

import com.ixnoria.core.cell.WifiScanner;

public final class GpsPollingTask extends TimedTask {

  private int tickCount2 = 0;
  /**
   * Wifi lock cadence in ticks: acquired on ticks 30, 60 and so on, never on tick 0.
   */
  private final int flushEvery = 30;
  private WifiScanner collector;
  private ALCoreService service2;

  public GpsPollingTask(ALCoreService service) {
    super(service, IntervalConfig.fastInterval);

    collector = WifiScanner.getInstance(service.appContext);
    this.service2 = service;
  }

  public final void run() {
    if (this.shouldRun()) {

      if (service2.getGpsState() != 15) {
        if (tickCount2 != 0 && (tickCount2 % flushEvery) == 0) {
          collector.acquireWifiLock();
        }

        // The lock is released after every scan, whether or not it was acquired on this tick.
        collector.scan(service2.getGpsState());
        collector.releaseWifiLock();

        String str = "alarm task: " + tag + " started";
        tickCount2++;
        return;
      }
      // In state 15 no scan runs. Cached results are dropped and the tick cadence restarts.
      WifiScanner.lastScanResults = null;
      WifiScanner.scanHistory.reset();
      tickCount2 = 0;
    }
  }

  @Override
  public final void stop() {
    collector.releaseWifiLock();
  }
}
