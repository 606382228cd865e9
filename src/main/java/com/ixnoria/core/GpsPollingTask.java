package com.ixnoria.core;

import com.ixnoria.core.cell.WifiScanner;

public final class GpsPollingTask extends TimedTask {

  private int scanTickCount = 0;
  /**
   * Wifi lock cadence in ticks: acquired on ticks 30, 60 and so on, never on tick 0.
   */
  private final int flushEvery = 30;
  private WifiScanner collector;

  public GpsPollingTask(ALCoreService service) {
    super(service, IntervalConfig.fastInterval);

    collector = WifiScanner.getInstance(service.appContext);
  }

  public final void run() {
    if (this.shouldRun()) {

      if (service.getGpsState() != 15) {
        if (scanTickCount != 0 && (scanTickCount % flushEvery) == 0) {
          collector.acquireWifiLock();
        }

        // The lock is released after every scan, whether or not it was acquired on this tick.
        collector.scan(service.getGpsState());
        collector.releaseWifiLock();

        scanTickCount++;
        return;
      }
      // In state 15 no scan runs. Cached results are dropped and the tick cadence restarts.
      WifiScanner.lastScanResults = null;
      WifiScanner.scanHistory.reset();
      scanTickCount = 0;
    }
  }

  @Override
  public final void stop() {
    collector.releaseWifiLock();
  }
}
