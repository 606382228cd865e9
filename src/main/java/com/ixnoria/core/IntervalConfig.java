package com.ixnoria.core;

public final class IntervalConfig {

  private static int maxGap = 60000;
  public static int intervalScale = 1;

  /**
   * The initializers below read pollInterval once at class load; later writes to pollInterval do
   * not change them.
   */
  public static int pollInterval = 30000;
  public static int alarmInterval = pollInterval;
  public static int slowPollInterval = 2 * pollInterval;
  public static int idleInterval = pollInterval;
  public static int jobInterval = 2 * pollInterval;
  public static int fastInterval = pollInterval;
  private static int backoffInterval = 2 * pollInterval;
  public static int reserveInterval = pollInterval;
  private static int retryInterval = pollInterval;
  private static int cacheInterval = pollInterval;
}
