package com.ixnoria.core;

import android.content.Context;

import com.ixnoria.core.model.DbRecord;
import com.ixnoria.util.DeviceIdHelper;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public final class DataPipeline {
  private BlockingQueue sampleQueue;
  private BlockingQueue signalQueue;
  private RecordWorker worker;
  private PostDataWorker uploader;
  private Context context;
  private RawDataStore store;

  public DataPipeline(Context context, RawDataStore store) {
    this.context = context;
    this.store = store;
  }

  /**
   * The queues are created here, so signal and enqueueSample must not run before start. The
   * uploader is built first because RecordWorker takes it.
   */
  public final void start(Context context) {
    String deviceId = DeviceIdHelper.getDeviceId(context);

    signalQueue = new LinkedBlockingQueue();
    uploader = new PostDataWorker(signalQueue, deviceId, store);
    sampleQueue = new LinkedBlockingQueue();
    worker = new RecordWorker(sampleQueue, signalQueue, uploader, store);
    uploader.start();
    worker.start();
  }

  /**
   * put on an unbounded LinkedBlockingQueue does not wait; an interrupt is only printed.
   */
  public final void signal() {
    try {
      signalQueue.put(new Integer(1));
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
  }

  public final void enqueueSample(DbRecord data) {
    try {
      sampleQueue.put(data);

    } catch (InterruptedException e) {
      e.printStackTrace();
    }
  }
}
