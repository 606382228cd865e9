package com.ixnoria.core;

import com.ixnoria.core.cell.MotionSensor;

import java.util.ArrayList;

/**
 * Runs every sub-task on each tick; each one decides through shouldRun whether its interval has
 * come.
 */
public final class TaskScheduler extends TimedTask {
  private ArrayList tasks;
  private MotionSensor motionSensor;

  public TaskScheduler(ALCoreService service) {
    super(service);
    motionSensor = MotionSensor.getInstance(service);

    tasks = new ArrayList();
    // List order is the order the tasks run within a tick.
    tasks.add(new ScheduledJobTask(service));
    tasks.add(new GpsPollingTask(service));
    tasks.add(new AlarmTask(service));
    tasks.add(new HeartbeatTask(service));
    tasks.add(new MotionTask(service));
    tasks.add(new PeriodicSyncTask(service));
    tasks.add(new DbMaintenanceTask(service));
  }

  public final void run() {
    IntervalConfig.pollInterval = 30000;

    for (int i = 0; i < tasks.size(); i++) {
      TimedTask task = (TimedTask) tasks.get(i);
      task.run();
    }
  }

  @Override
  public final void stop() {
    for (int i = 0; i < tasks.size(); i++) {
      TimedTask task = (TimedTask) tasks.get(i);
      task.stop();
    }
    // The shared MotionSensor is stopped after all sub-tasks.
    motionSensor.stop();
  }
}
