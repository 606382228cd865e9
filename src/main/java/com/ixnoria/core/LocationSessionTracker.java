package com.ixnoria.core;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import com.ixnoria.core.cell.MotionSensor;
import com.ixnoria.core.cell.WifiScanner;
import com.ixnoria.core.model.DbRecord;
import com.ixnoria.core.model.EventType;
import com.ixnoria.core.model.ReasonTracker;
import com.ixnoria.core.model.SensorEvent2;
import com.ixnoria.user.content.data.ALLocation;

import java.util.ArrayList;
import java.util.Observable;

/**
 * Location listener of ALCoreService: turns each fix into a recorded row and a PLACE event.
 */
public final class LocationSessionTracker extends Observable implements LocationListener {
    /** locType of a GPS fix; getRecentRows's gpsOnly keeps these. */
    private static final int GPS_TYPE = 30;
    private static final int NETWORK_TYPE = 10;

    private final ALCoreService service;

    public LocationSessionTracker(ALCoreService service) {
        this.service = service;
    }

    @Override
    public void onLocationChanged(Location location) {
        processLocation(location, service, false);
    }

    /**
     * A fix equal to the last one of its provider is dropped, unless it comes from the heartbeat.
     */
    public void processLocation(Location loc, ALCoreService service, boolean heartbeat) {
        if (!heartbeat && service.isSameLocation(loc)) {
            return;
        }
        boolean gps = LocationManager.GPS_PROVIDER.equals(loc.getProvider());
        long now = System.currentTimeMillis();
        int latE6 = (int) (loc.getLatitude() * 1E6);
        int lngE6 = (int) (loc.getLongitude() * 1E6);

        // A network fix in a new cell, long after the last GPS fix, asks the state machine to wake GPS.
        if (!gps && service.gridTracker.shouldTriggerRecheck(latE6, lngE6, service.getGpsLocationTime())) {
            StateFlags.wakeupPending.set(true);
        }

        service.updateLocation(loc);
        ALLocation location = new ALLocation(loc.getLatitude(), loc.getLongitude());
        EventBuffer.setLastLocation(location);
        if (gps) {
            service.setHeartbeatTime(now);
            service.cancelGpsHeartbeat();
        }

        DbRecord record = new DbRecord();
        record.latE6 = latE6;
        record.lngE6 = lngE6;
        record.timestamp = (int) (now / 1000);
        record.sampleTime = (int) (loc.getTime() / 1000);
        record.accuracyE3 = (int) (loc.getAccuracy() * 1000);
        record.speedE3 = (int) (loc.getSpeed() * 1000);
        record.locType = gps ? GPS_TYPE : NETWORK_TYPE;
        record.gpsState = service.getGpsState();
        record.batteryLevel = service.batteryMonitor.getLevel();
        record.wifi = WifiScanner.toJson();
        record.motion = MotionSensor.getInstance(service).getMotionCode();
        ConnectivityState.getInstance(service.appContext).refresh();
        record.clientState = StateFlags.connectionType;
        record.event = EventBuffer.pollEntry();
        ArrayList reasons = ReasonTracker.drainReasons();
        record.reasonCode = reasons.size() > 0 ? (Integer) reasons.get(0) : 0;
        record.reason2 = reasons.size() > 1 ? (Integer) reasons.get(1) : 0;
        record.thread = heartbeat ? 1 : 0;
        service.networkManager.enqueueSample(record);

        // GPS state 10 means the state machine turned GPS off because the device stopped;
        // noMotionData means the motion sensor had no readings.
        StateFlags.airplaneMode.set(service.getGpsState() == 10);
        StateFlags.screenLocked.set(StateFlags.noMotionData.get());
        setChanged();
        notifyObservers(new SensorEvent2(EventType.PLACE, location));
    }
}
