package com.ixnoria.core;

final class ServiceTickTask implements Runnable {
  private ALCoreService service;

  ServiceTickTask(ALCoreService service) {
    this.service = service;
  }

  /**
   * Only releases the service wake lock; this task holds no other state.
   */
  public final void run() {
    service.releaseWakeLock();
  }
}
