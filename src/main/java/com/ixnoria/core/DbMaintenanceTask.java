package com.ixnoria.core;

/**
 * Periodic database maintenance task.
 */
public final class DbMaintenanceTask extends TimedTask {

  /**
   * Creates a new DbMaintenanceTask instance.
   *
   * @param service the parent service this task belongs to
   */
  public DbMaintenanceTask(ALCoreService service) {
    // TimedTask receives 600000L; read as milliseconds, that is ten minutes.
    super(service, 600000L);
  }

  /**
   * Runs the database maintenance task if the task is due.
   */
  @Override
  public void run() {
    if (this.shouldRun()) {
      // Maintenance goes through the Ixnoria singleton's helper, not the service given to the
      // constructor.
      Ixnoria.getInstance().getDBHelper().trimCache();
    }
  }
}
