package com.ixnoria.core.model;

/**
 * Mutable record with public fields. gpsState defaults to 30 unless a constructor sets it.
 */
public class BaseData {
    /**
     * latitude in degrees * 1e6
     */
    public int latE6 = 0;

    /**
     * longitude in degrees * 1e6
     */
    public int lngE6 = 0;

    /**
     * timestamp
     */
    public int timestamp = 0;

    /**
     * accuracy in meters * 1000
     */
    public int accuracyE3 = 0;

    /**
     * speed in meters per second * 1000
     */
    public int speedE3 = 0;

    /**
     * GPS state when the sample was taken
     */
    public int gpsState = 30;

    /**
     * time of the fix in seconds
     */
    public int sampleTime = 0;

    /**
     * flags of a cluster
     */
    private int flags = 0;

    public int locType = 0;

    /**
     * Takes speedE3 before accuracyE3, while the DbRecord constructor takes accuracyE3 before speedE3.
     */
    public BaseData(int latE6, int lngE6, int timestamp, int speedE3, int accuracyE3,
            int gpsState, int locType) {
        this.latE6 = latE6;
        this.lngE6 = lngE6;
        this.timestamp = timestamp;
        this.speedE3 = speedE3;
        this.accuracyE3 = accuracyE3;
        this.gpsState = gpsState;
        this.locType = locType;
    }

    /**
     * default Constructor
     */
    public BaseData() {
    }
}
