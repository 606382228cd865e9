/*
 * Holds one timestamped integer value together with its GeoPoint location and owning
 * CellIdMonitor; all fields are set once in the constructor.
 */
package com.ixnoria.core.cell;

import com.ixnoria.core.model.GeoPoint;

final class ScanSample {
    private GeoPoint location;
    private CellIdMonitor owner;
    public long timestamp;
    public int value;

    public ScanSample(CellIdMonitor owner, long timestamp, GeoPoint location, int value) {
        this.owner = owner;
        this.timestamp = timestamp;
        this.location = location;
        this.value = value;
    }
}
