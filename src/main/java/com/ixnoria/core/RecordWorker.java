package com.ixnoria.core;

import com.ixnoria.core.model.DbRecord;

import java.util.concurrent.BlockingQueue;

/**
 * Stores each queued record, adds it to the in-memory samples, and signals the uploader after
 * every full batch.
 */
final class RecordWorker extends Thread {
  /** RawDataPoster's batch size. */
  private static final int BATCH_ROWS = 200;
  private final BlockingQueue samples;
  private final BlockingQueue signals;
  private final PostDataWorker uploader;
  private final RawDataStore store;
  private int storedRows = 0;

  RecordWorker(BlockingQueue samples, BlockingQueue signals, PostDataWorker uploader, RawDataStore store) {
    super("RecordWorker");
    setDaemon(true);
    this.samples = samples;
    this.signals = signals;
    this.uploader = uploader;
    this.store = store;
  }

  @Override
  public void run() {
    try {
      while (true) {
        DbRecord record = (DbRecord) samples.take();
        if (store.insertRow(record) >= 0 && ++storedRows % BATCH_ROWS == 0) {
          signals.put(new Integer(1));
        }
        store.addSample(record.latE6, record.lngE6, record.timestamp, record.speedE3, record.accuracyE3,
            record.gpsState, record.locType);
      }
    } catch (InterruptedException e) {
      // the pipeline is gone
    }
  }
}
