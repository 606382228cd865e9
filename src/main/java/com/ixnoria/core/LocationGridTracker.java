package com.ixnoria.core;

import android.location.Location;

import com.ixnoria.core.model.GeoPoint;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Tracks visited location grid cells.
 */
public final class LocationGridTracker {
    /**
     * Raw map from a "lat,lon" cell key to a TimedPoint.
     */
    private HashMap cells = new HashMap();
    /**
     * Starts at 0,0. The first call's distance is measured from there, but it is discarded because
     * size is 0.
     */
    private int lastLat = 0;
    private int lastLng = 0;

    /**
     * Records a visit of the grid cell of the given location and determines
     * whether a re-check should be triggered.
     * <p/>
     * Returns true only if cells were recorded before, the last localization
     * is at least 5 minutes old, the cell is visited for the first time and the
     * distance to the previous location is at least 100m and below 100km.
     *
     * @param lastLocalization time of last localization report
     */
    public final boolean shouldTriggerRecheck(int latitude, int longitude, long lastLocalization) {
        // cells grid separation value
        final float GRID_WALL = 250f;
        // number of cells in grid
        final int size = cells.keySet().size();

        // compute cell index in grid by casting
        final int cell_lat = (int) (GRID_WALL * ((int) (latitude / GRID_WALL)));
        final int cell_lon = (int) (GRID_WALL * ((int) (longitude / GRID_WALL)));
        final String key = cell_lat + "," + cell_lon;
        // times in this specific cell
        int times = 0;
        // A missing key makes the cast value null, and reading count throws. The catch then leaves
        // times at 0.
        try {
            // number of times we already have been here
            times = ((TimedPoint) cells.get(key)).count;
        } catch (Exception e) {
            // do nothing, easier than checking for != null.
        }
        times++;
        final long currentTime = System.currentTimeMillis();
        TimedPoint tp = new TimedPoint(currentTime, new GeoPoint(cell_lat, cell_lon), times);
        // Replacing the entry renews its timestamp, so the 4 hour age restarts on each visit.
        cells.put(key, tp);

        float distance = 0;
        float results[] = new float[5];
        Location.distanceBetween(latitude / 1E6, longitude / 1E6,
                (double) this.lastLat / 1E6, (double) this.lastLng / 1E6, results);
        distance = results[0];
        this.lastLat = latitude;
        this.lastLng = longitude;

        // size was taken before the put, so the first recorded cell never triggers.
        if (size == 0) {
            return false;
        }

        // 60 * 5 * 1000 = 300000 ms, which is 5 minutes.
        if (currentTime - lastLocalization < 60 * 5 * 1000) {
            return false;
        } else if (times > 1) {
            return false;
        } else if (distance >= 100F && distance < 100000) {
            return true;
        }

        return false;
    }

    /**
     * Removes all old cells which are older than 4 hours
     * as well as cells which are more than 2KM away
     */
    public final void pruneCells(int latitude, int longitude) {
        // blank cells return if cells are empty
        if (cells == null || cells.size() == 0) {
            return;
        }

        // cells iterator loop, cast to entry set
        final Iterator it = cells.entrySet().iterator();
        TimedPoint tp;

        // location in question
        final GeoPoint point = new GeoPoint(latitude, longitude);
        final long currentTime = System.currentTimeMillis();

        while (it.hasNext()) {
            // find entry and get value
            tp = (TimedPoint) ((Map.Entry) it.next()).getValue();
            // if timestamp passed is longer than 4 hours
            if (currentTime - tp.timestamp > 240 * 60 * 1000) {
                // remove from cells
                it.remove();
                // go to next
                continue;
            }
            // cell grid point
            final GeoPoint stored = tp.point;
            // compute distance in meter
            final float[] distance = new float[5];
            // Measured from the given point to the cell's stored corner, not to its center.
            Location.distanceBetween(point.getLatitude() / 1E6, point.getLongitude() / 1E6,
                    stored.getLatitude() / 1E6, stored.getLongitude() / 1E6, distance);
            // if farther than 2 km
            if (distance[0] > 2 * 1000) {
                // remove from cells
                it.remove();
            }
        }
    }
}
