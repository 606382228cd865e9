package com.ixnoria.core.model;

/**
 * One accelerometer reading: the three axes and their magnitude.
 */
public final class MotionReading {
    public float x;
    public float y;
    public float z;
    public float magnitude;

    public MotionReading(long time, float x, float y, float z, float magnitude, float proximity) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.magnitude = magnitude;
    }
}
