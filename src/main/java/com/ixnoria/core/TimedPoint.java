package com.ixnoria.core;

import com.ixnoria.core.model.GeoPoint;

/**
 * Holds a point, its timestamp and a count in public mutable fields.
 */
final class TimedPoint {
  public long timestamp;
  public GeoPoint point;
  public int count;

  public TimedPoint(long timestamp, GeoPoint point, int count) {
    this.timestamp = timestamp;
    this.point = point;
    this.count = count;
  }
}
