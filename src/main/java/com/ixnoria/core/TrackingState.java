package com.ixnoria.core;

/**
 * The process-wide account: the signed-in user, its token and the device id the server gave.
 */
public final class TrackingState {
    private static final TrackingState instance = new TrackingState();

    public long userId = -1;
    /**
     * Never null: ApiClient sends it as a form value, so "" stands for no token.
     */
    public String token = "";
    public String username = "";
    public long deviceId = -1;

    public static TrackingState getInstance() {
        return instance;
    }

    /**
     * Forgets the user; the device id stays, as it belongs to the device.
     */
    public void reset() {
        userId = -1;
        token = "";
        username = "";
    }
}
