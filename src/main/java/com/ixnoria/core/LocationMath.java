package com.ixnoria.core;

import android.location.Location;

import com.ixnoria.core.model.BaseData;
import com.ixnoria.core.model.GeoPoint;
import com.ixnoria.core.model.Reading;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public final class LocationMath {
  /**
   * Time-weighted mean of 0.01*accuracyE3 over GPS rows from the last 240 s, walking from the end of
   * the list. E.g. rows at now-10 (accuracyE3 500) and now-30 (accuracyE3 1000) give (10*5 + 20*10)/30 =
   * 8.33.
   */
  public static float averageAccuracy(RawDataStore store) {
    ArrayList rows = store.getRecentRows(240, true);
    int firstIndex = 0;

    // Returns 0 with no rows, and also returns 0 when no row passes the filter.
    if (rows == null || rows.size() == 0) return 0;

    int startTime = (int) (System.currentTimeMillis() / 1000);
    float sum = 0;
    int timeSum = 0;

    for (int i = rows.size() - 1; i >= firstIndex; i--) {
      BaseData row = (BaseData) rows.get(i);

      if (row.gpsState >= 20 && row.accuracyE3 > 0) {
        int rowLength = startTime - row.timestamp;
        startTime = row.timestamp;
        timeSum += rowLength;
        sum += rowLength * (0.01f * row.accuracyE3);
      }
    }
    if (timeSum > 0) sum = sum / timeSum;
    return sum;
  }

  /**
   * Returns the row with the largest timestamp, the first one on ties; an empty BaseData if the
   * list is empty or no timestamp is >= 0.
   */
  public static BaseData getLatestRow(ArrayList rows) {
    BaseData result = new BaseData();
    int index = -1;

    int max_time = -1;

    for (int i = 0; i < rows.size(); i++) {
      BaseData row = (BaseData) rows.get(i);
      if (row.timestamp > max_time) {
        max_time = row.timestamp;
        index = i;
      }
    }

    if (index >= 0) {
      result = (BaseData) rows.get(index);
    }

    return result;
  }

  /**
   * Fraction of sample time at speed >= 1; readings above 45 are dropped and negative ones count
   * as low speed. Returns -1 when the total time is 0.
   */
  private static float computeSpeedRatio(ArrayList speedList, HashMap params) {
    float result;
    int highSpeedTime = 0;
    int totalTime = 0;
    Iterator iter = speedList.iterator();

    while (iter.hasNext()) {
      Reading row = (Reading) iter.next();
      if (row.value > 45) continue;

      if (row.value >= 1) {
        highSpeedTime += row.samples;
      }
      totalTime += row.samples;
    }

    params.put("highSpeedTime", new Integer(highSpeedTime));
    params.put("totalTime", new Integer(totalTime));

    result = -1;

    if (totalTime > 0) {
      result = 1.0f * highSpeedTime / totalTime;
    }

    return result;
  }

  /**
   * Slides a window over three consecutive rows; fewer than 3 rows gives -1 with both times set to
   * 0.
   */
  public static float computeHighSpeedRatio(ArrayList rows, HashMap params) {
    ArrayList speedList = new ArrayList();
    float distList[] = new float[5];

    for (int i = 0; i < rows.size() - 2; i++) {
      int time = 0;
      float speed = 0.0f;

      BaseData row0 = (BaseData) rows.get(i);
      BaseData row1 = (BaseData) rows.get(i + 1);
      BaseData row2 = (BaseData) rows.get(i + 2);

      Location.distanceBetween(
          row0.latE6 / 1e6,
          row0.lngE6 / 1e6,
          row2.latE6 / 1e6,
          row2.lngE6 / 1e6,
          distList);
      float allDist = distList[0];

      Location.distanceBetween(
          row0.latE6 / 1e6,
          row0.lngE6 / 1e6,
          row1.latE6 / 1e6,
          row1.lngE6 / 1e6,
          distList);
      float dist0 = distList[0];

      Location.distanceBetween(
          row1.latE6 / 1e6,
          row1.lngE6 / 1e6,
          row2.latE6 / 1e6,
          row2.lngE6 / 1e6,
          distList);
      float dist1 = distList[0];

      // When the two hops total at least twice the direct distance, speed is direct distance over
      // the whole span; e.g. hops of 100 and 100 against a direct 80 use 80. Otherwise half of
      // each hop's speed is summed.
      if (dist0 + dist1 >= 2 * allDist) {
        time = row2.timestamp - row0.timestamp;
        if (time == 0) continue;

        speed = allDist / time;
        // The sum is halved by integer division before rounding; e.g. 101 and 104 give 102.
        time = Math.round((row0.timestamp + row2.timestamp) / 2);

      } else {
        time = 0;
        int time1 = row1.timestamp - row0.timestamp;
        int time2 = row2.timestamp - row1.timestamp;
        if (time1 == 0 && time2 == 0) continue;
        else if (time1 == 0) {
          speed = dist1 / time2 / 2;
          time = row1.timestamp;
        } else if (time2 == 0) {
          speed = dist0 / time1 / 2;
          time = row1.timestamp;
        } else {
          speed = dist0 / time1 / 2 + dist1 / time2 / 2;
          time = row1.timestamp;
        }
      }

      // A negative speed ends the scan and keeps the readings gathered so far.
      if (speed < 0) {
        break;
      }

      // Each reading weighs half the three-row span, also by integer division.
      int length = Math.round((row2.timestamp - row0.timestamp) / 2);
      speedList.add(new Reading(speed, time, length));
    }

    if (speedList.size() == 0) {
      params.put("highSpeedTime", new Integer(0));
      params.put("totalTime", new Integer(0));
      return -1;
    }

    return computeSpeedRatio(speedList, params);
  }

  /**
   * Mean of E6 coordinates, null for an empty list. Sums are long because 12 * 180,000,000 already
   * exceeds int range, and the long division truncates before rounding.
   */
  public static GeoPoint centroid(List rows) {
    long totalLat = 0;
    long totalLng = 0;
    int index = 0;

    Iterator iter = rows.iterator();

    while (iter.hasNext()) {
      BaseData row = (BaseData) iter.next();
      totalLat += row.latE6;
      totalLng += row.lngE6;
      index++;
    }

    if (index == 0) return null;
    else
      return new GeoPoint(
          Math.round(totalLat / index * 1.0f),
          Math.round(totalLng / index * 1.0f));
  }

}
