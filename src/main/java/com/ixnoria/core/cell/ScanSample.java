package com.ixnoria.core.cell;

import com.ixnoria.core.model.GeoPoint;

/**
 * Holds a timestamp, an integer value and a GeoPoint together.
 */
final class ScanSample {
    private GeoPoint data;
    private CellIdMonitor owner;
    public long timestamp;
    public int value;

    public ScanSample(CellIdMonitor celliDmonitor, long l, GeoPoint geopoint, int i) {
        owner = celliDmonitor;
        timestamp = l;
        data = geopoint;
        value = i;
    }
}
