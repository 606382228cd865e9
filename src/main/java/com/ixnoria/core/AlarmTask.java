package com.ixnoria.core;

public final class AlarmTask extends TimedTask {
  private GpsStateMachine stateMachine;

  public AlarmTask(ALCoreService service) {
    super(service, IntervalConfig.alarmInterval);
    stateMachine = new GpsStateMachine(service);
  }

  public final void run() {
    // Advances the GPS state machine only on ticks matching alarmInterval.
    if (!shouldRun()) return;

    stateMachine.runStateMachine();
  }
}
