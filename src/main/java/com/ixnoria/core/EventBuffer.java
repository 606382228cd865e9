package com.ixnoria.core;

import com.ixnoria.user.content.data.ALLocation;

import java.util.ArrayList;

public final class EventBuffer {
  private static volatile ALLocation lastLocation = new ALLocation(0.0, 0.0);
  private static ArrayList logEntries = new ArrayList();


  /**
   * Lat and lng are appended only when both are positive, giving TYPE,lat,lng,ts or else TYPE,ts.
   */
  public synchronized static void addEntry(long timestamp, MotionType type, long latE3, long lngE3) {
    StringBuilder entry = new StringBuilder();
    entry.append(type.toString()).append(",");
    if (latE3 > 0 && lngE3 > 0) {
      entry.append(latE3).append(",");
      entry.append(lngE3).append(",");
    }
    entry.append(timestamp);
    logEntries.add(entry.toString());
  }

  public static void addEntry(long timestamp, MotionType type) {
    addEntry(timestamp, type, 0, 0);
  }

  /**
   * errorCount goes into the lat slot with lng 0, so it is never appended and the entry is
   * TYPE,ts.
   */
  public static void addEntry(long timestamp, MotionType type, int errorCount) {
    addEntry(timestamp, type, errorCount, 0);
  }

  /**
   * Removes the oldest entry first; returns an empty string when none is queued.
   */
  public synchronized static String pollEntry() {
    if (logEntries.size() > 0) {
      return (String) logEntries.remove(0);
    }

    return "";
  }

  public static ALLocation getLastLocation() {
    return lastLocation;
  }

  public static void setLastLocation(ALLocation location) {
    EventBuffer.lastLocation = location;
  }
}
