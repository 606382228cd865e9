package com.ixnoria.core;

/**
 * Syncs the device config; syncConfig itself keeps it to once a day.
 */
public final class PeriodicSyncTask extends TimedTask {

  public PeriodicSyncTask(ALCoreService service) {
    super(service, IntervalConfig.pollInterval);
  }

  public final void run() {
    if (!shouldRun()) return;

    Ixnoria ixnoria = Ixnoria.getInstance();
    ixnoria.getDevice().syncConfig(ixnoria.getCredential().userId, false);
  }
}
