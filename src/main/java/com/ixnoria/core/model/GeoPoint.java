package com.ixnoria.core.model;

/**
 * Geographical location point.
 */
public final class GeoPoint {

    /**
     * latitude.
     */
    private int latitude;

    /**
     * longitude.
     */
    private int longitude;

    /**
     * Constructor.
     * 
     * @param latitude
     *            latitude value
     * @param longitude
     *            longitude value
     */
    public GeoPoint(int latitude, int longitude) {
        // The class is final and has no setters, so a point never changes after construction.
        // Units are whatever the caller passes.
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * get the latitude.
     * 
     * @return latitude of this location
     */
    public final int getLatitude() {
        return this.latitude;
    }

    /**
     * get the longitude.
     * 
     * @return longitude of this location
     */
    public final int getLongitude() {
        return this.longitude;
    }
}
