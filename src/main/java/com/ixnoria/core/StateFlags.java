package com.ixnoria.core;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Process-wide flags read and written across threads. Each flag is atomic, but a group of them is
 * not updated as one unit.
 */
public final class StateFlags {
  public static AtomicBoolean serviceRunning = new AtomicBoolean();
  private static AtomicBoolean initialized = new AtomicBoolean();
  public static AtomicBoolean wifiDisabled = new AtomicBoolean();
  public static AtomicBoolean wifiScanEmpty = new AtomicBoolean();
  public static AtomicBoolean wifiExit = new AtomicBoolean();
  public static AtomicBoolean wifiEntrance = new AtomicBoolean();
  private static AtomicBoolean paused = new AtomicBoolean();
  public static AtomicBoolean gpsOn = new AtomicBoolean();
  public static AtomicBoolean wakeupPending = new AtomicBoolean();
  public static AtomicBoolean newCellSeen = new AtomicBoolean();
  public static AtomicBoolean noMotionData = new AtomicBoolean();
  public static AtomicBoolean stationary = new AtomicBoolean();
  public static AtomicBoolean highMotionScore = new AtomicBoolean();
  public static AtomicBoolean onCommute = new AtomicBoolean();
  public static AtomicBoolean moving = new AtomicBoolean();

  public static AtomicBoolean networkListeningOn = new AtomicBoolean();
  private static AtomicBoolean resetNeeded = new AtomicBoolean();
  private static AtomicBoolean calibrated = new AtomicBoolean();

  public static AtomicBoolean realTime  = new AtomicBoolean();

  public static AtomicBoolean forceTick  = new AtomicBoolean();
  public static AtomicBoolean screenLocked = new AtomicBoolean();

  public static AtomicBoolean wifiConnected = new AtomicBoolean();
  private static AtomicBoolean bootComplete = new AtomicBoolean();

  public static AtomicBoolean airplaneMode = new AtomicBoolean();
  private static AtomicBoolean powerSaving = new AtomicBoolean();
  private static AtomicBoolean defaultsLoaded = new AtomicBoolean();
  public static AtomicBoolean batteryLow = new AtomicBoolean();
  /**
   * Starts at -1. GpsStateMachine skips its centroid check when this is 5.
   */
  public static int connectionType = -1;
  /**
   * Plain int, not atomic. GpsStateMachine moves to state 15 once this reaches 2.
   */
  public static int retryCount = 0;
  public static AtomicBoolean chargingActive = new AtomicBoolean();
  public static AtomicBoolean gpsOff2 = new AtomicBoolean();
  private static AtomicBoolean networkReady = new AtomicBoolean();

  /**
   * Clears every flag except networkListeningOn and defaultsLoaded, which are set true. Also zeroes
   * retryCount. connectionType keeps its value.
   */
  public static void resetAll() {
    initialized.set(false);
    wifiDisabled.set(false);
    wifiScanEmpty.set(false);
    wifiExit.set(false);
    wifiEntrance.set(false);
    paused.set(false);
    gpsOn.set(false);
    wakeupPending.set(false);
    noMotionData.set(false);
    stationary.set(false);
    highMotionScore.set(false);
    onCommute.set(false);
    networkListeningOn.set(true);

    gpsOff2.set(false);
    networkReady.set(false);
    calibrated.set(false);
    newCellSeen.set(false);

    realTime.set(false);
    screenLocked.set(false);
    wifiConnected.set(false);
    bootComplete.set(false);

    airplaneMode.set(false);
    powerSaving.set(false);
    chargingActive.set(false);
    forceTick.set(false);

    defaultsLoaded.set(true);
    moving.set(false);
    batteryLow.set(false);
    retryCount = 0;
  }
}
