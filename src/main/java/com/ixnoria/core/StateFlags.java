package com.ixnoria.core;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Process-wide flags read and written across threads. Each flag is atomic, but a group of them is
 * not updated as one unit.
 */
public final class StateFlags {
  public static AtomicBoolean sensorReady = new AtomicBoolean();
  private static AtomicBoolean initialized = new AtomicBoolean();
  public static AtomicBoolean gpsEnabled = new AtomicBoolean();
  public static AtomicBoolean gpsAvailable = new AtomicBoolean();
  public static AtomicBoolean wakeRequested = new AtomicBoolean();
  public static AtomicBoolean speedSensorOn = new AtomicBoolean();
  private static AtomicBoolean paused = new AtomicBoolean();
  public static AtomicBoolean alarmSet = new AtomicBoolean();
  public static AtomicBoolean wakeupPending = new AtomicBoolean();
  public static AtomicBoolean forceOn = new AtomicBoolean();
  public static AtomicBoolean highSpeedDetected = new AtomicBoolean();
  public static AtomicBoolean gpsActive = new AtomicBoolean();
  public static AtomicBoolean connected = new AtomicBoolean();
  public static AtomicBoolean locationPermission = new AtomicBoolean();
  public static AtomicBoolean wifiScanning = new AtomicBoolean();

  public static AtomicBoolean enabled = new AtomicBoolean();
  private static AtomicBoolean resetNeeded = new AtomicBoolean();
  private static AtomicBoolean calibrated = new AtomicBoolean();

  public static AtomicBoolean gpsFixed  = new AtomicBoolean();

  public static AtomicBoolean debugMode  = new AtomicBoolean();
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
  public static int sensorMode = -1;
  /**
   * Plain int, not atomic. GpsStateMachine moves to state 15 once this reaches 2.
   */
  public static int retryCount = 0;
  public static AtomicBoolean chargingActive = new AtomicBoolean();
  public static AtomicBoolean dataSaving = new AtomicBoolean();
  private static AtomicBoolean networkReady = new AtomicBoolean();

  /**
   * Clears every flag except enabled and defaultsLoaded, which are set true. Also zeroes
   * retryCount. sensorMode keeps its value.
   */
  public static void resetAll() {
    initialized.set(false);
    gpsEnabled.set(false);
    gpsAvailable.set(false);
    wakeRequested.set(false);
    speedSensorOn.set(false);
    paused.set(false);
    alarmSet.set(false);
    wakeupPending.set(false);
    highSpeedDetected.set(false);
    gpsActive.set(false);
    connected.set(false);
    locationPermission.set(false);
    enabled.set(true);

    dataSaving.set(false);
    networkReady.set(false);
    calibrated.set(false);
    forceOn.set(false);

    gpsFixed.set(false);
    screenLocked.set(false);
    wifiConnected.set(false);
    bootComplete.set(false);

    airplaneMode.set(false);
    powerSaving.set(false);
    chargingActive.set(false);
    debugMode.set(false);

    defaultsLoaded.set(true);
    wifiScanning.set(false);
    batteryLow.set(false);
    retryCount = 0;
  }
}
