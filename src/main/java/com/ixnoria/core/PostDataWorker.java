package com.ixnoria.core;

import java.util.concurrent.BlockingQueue;

/**
 * Uploads the stored rows each time a signal arrives.
 */
final class PostDataWorker extends Thread {
  private final BlockingQueue signals;
  private final String deviceId;
  private final RawDataStore store;

  PostDataWorker(BlockingQueue signals, String deviceId, RawDataStore store) {
    super("PostDataWorker");
    setDaemon(true);
    this.signals = signals;
    this.deviceId = deviceId;
    this.store = store;
  }

  @Override
  public void run() {
    RawDataPoster.setStore(store);
    try {
      while (true) {
        signals.take();
        RawDataPoster.postPendingRows();
      }
    } catch (InterruptedException e) {
      // the pipeline is gone
    }
  }
}
