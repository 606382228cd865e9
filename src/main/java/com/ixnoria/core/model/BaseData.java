package com.ixnoria.core.model;

/**
 * Mutable record with public fields. threshold defaults to 30 unless a constructor sets it.
 */
public class BaseData {
    /**
     * latitude coordinate
     */
    public int x = 0;

    /**
     * longitude coordinate
     */
    public int y = 0;

    /**
     * timestamp
     */
    public int timestamp = 0;

    /**
     * height of cluster
     */
    public int height = 0;

    /**
     * width of cluster
     */
    public int width = 0;

    /**
     * radius of cluster
     */
    public int threshold = 30;

    /**
     * tracking techniques
     */
    public int mode = 0;

    /**
     * flags of a cluster
     */
    private int flags = 0;

    public int count = 0;

    /**
     * Takes width before height, while the DbRecord constructor takes height before width.
     */
    public BaseData(int x, int y, int timestamp, int width, int height,
            int threshold, int count) {
        this.x = x;
        this.y = y;
        this.timestamp = timestamp;
        this.width = width;
        this.height = height;
        this.threshold = threshold;
        this.count = count;
    }

    /**
     * default Constructor
     */
    public BaseData() {
    }
}
