package com.ixnoria.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;

import com.ixnoria.core.model.BaseData;
import com.ixnoria.core.model.GeoPoint;
import com.ixnoria.core.model.ReasonTracker;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Decides the GPS state transitions.
 * States: 10 off, 15 off2, 20 wake, 25 slow, 30 on.
 */
public class GpsStateMachine {

    private static final String TAG = GpsStateMachine.class.getSimpleName();
    private static GeoPoint centroid;
    private Context context;
    private ALCoreService service;
    private LocationManager locationManager;
    private RawDataStore dataStore;

    /**
     * These counters carry over between calls. They are cleared only when a call starts in state
     * 10.
     */
    private int noDataCount = 0;
    private int offPostponeCount = 0;
    private int forceWakeCount = 0;
    private int lastState = 30;
    private SharedPreferences prefs;

    public GpsStateMachine(ALCoreService service) {
        this.context = service.appContext;
        this.service = service;
        this.dataStore = service.getDbHelper();
        this.locationManager = service.getLocationManager();
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Runs one step for the current state and makes at most one state change. Each branch adds its
     * reasons and flushes them before returning. Paths that stay in a state fall through to the
     * flush at the end.
     */
    public final void runStateMachine() {

        int state = service.getGpsState();

        //reset the counters when the GPS is off
        if (state == 10) {
            noDataCount = 0;
            offPostponeCount = 0;
            forceWakeCount = 0;
        }

        // States 10 and 15 skip the data read below, so they keep ratio 0 and acc 0. With acc 0,
        // no accuracy test that needs acc > 0 can fire for them.
        float ratio = 0, acc = 0;
        int highSpeedTime = 0, totalTime = 0;
        String provider = service.getBestProvider();
        boolean off = false;
        boolean wakeup = false;

        // Before more we start, determine the state based on previous collected data
        if (state == 30 || state == 25 || state == 20) {
            //go to OFF2 after two or more retries
            if (StateFlags.retryCount >= 2) {
                service.setGpsState(15);
                ReasonTracker.addReason(state, 1, 16);
                ReasonTracker.flushReason();
                return;
            }

            // State 10 calls the same helper with a duration in seconds, capped at 600.
            ArrayList<BaseData> rows = dataStore.getRecentRows(600, true);
            HashMap<String, Integer> results = new HashMap<String, Integer>();
            ratio = LocationMath.computeHighSpeedRatio(rows, results); // also fills highSpeedTime and totalTime
            // Both keys must be present after the call. A missing key unboxes null and throws
            // NullPointerException.
            highSpeedTime = results.get("highSpeedTime");
            totalTime = results.get("totalTime");

            //check for no data
            if (ratio < 0 && state != 10) { //no data
                noDataCount++;
            }

            acc = LocationMath.averageAccuracy(dataStore);

            // A non-NaN average is replaced by the last known fix accuracy from the best provider,
            // or by -1 when there is no fix. Both NaN and -1 fail the later acc > 0 tests.
            if (!Float.isNaN(acc)) {
                Location currentLoc = locationManager.getLastKnownLocation(provider);
                if (currentLoc == null) {
                    acc = -1;
                }else {
                    acc = currentLoc.getAccuracy();
                }
            }

        }

        //==========================OFF2-START==========================
        if (state == 15) {
            boolean on = false;
            //motion score not high: turn the GPS on
            if (!StateFlags.highMotionScore.get()) {
                ReasonTracker.addReason(state, 512, 0);
                on = true;
            }

            if (on) {
                service.setGpsState(30);
                ReasonTracker.addReason(state, 0, 1);
                ReasonTracker.flushReason();
                long now = System.currentTimeMillis();
                service.setGpsStartTime(now);
                return;
            } else {
                ReasonTracker.addReason(state, 0, 8);
            }
        }
        //==========================OFF2-END==========================


        //==========================ON-START==========================

        else if (state == 30 || state == 25) {
            // Decision order below: speedOff, max-on-time off, speedup, noData, the ratio outcomes
            // (state 30 only), stuckOn, wakeup (25 only), slowDown (30 only). The first match
            // wins.
            boolean speedOff = false;
            boolean slowDown = false;
            boolean speedup = false;
            boolean postPoneOff = false;
            boolean noData = false;
            boolean forceOff = false;

            long now = System.currentTimeMillis();
            long startTime = service.getGpsStartTime();
            long lastStateChangeTime = service.getStateChangeTime();

            // More than 60 s since the GPS start time, while the service is not running, counts as
            // a wakeup.
            if (now - startTime > 60000L && !service.isRunning()) { // refreshing does not count
                wakeup = true;
            }

            // Maximum on time is 6 minutes, or 3 minutes when stationary is set or wifiScanEmpty
            // is not.
            long maxOnTime = 360000L;
            if (StateFlags.stationary.get() || !StateFlags.wifiScanEmpty.get()) {
                maxOnTime = 180000L;
            }

            if (now - startTime > maxOnTime) {
                off = true;
            }

            float currentSpeed = -1;
            Location currentLoc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (currentLoc != null) {
                long locTime = service.getHeartbeatTime();
                long checkTime = System.currentTimeMillis();
                float gpsAccuracy = currentLoc.getAccuracy();
                // Speed is taken only when the heartbeat is within slowPollInterval and accuracy
                // is under 50 m. Otherwise it stays -1 and every speed test fails.
                if (checkTime - locTime < IntervalConfig.slowPollInterval && gpsAccuracy < 50) {
                    currentSpeed = currentLoc.getSpeed();
                }
            }

            boolean noMotionData = StateFlags.noMotionData.get();
            //check for speed > 5m/s
            if (currentSpeed > 5 &&
                    !noMotionData) { //without motion data from the sensor, speed alone doesn't turn off the gps
                ReasonTracker.addReason(state, 1, 0);
                speedOff = true;
            }

            //check for slow and need to adjust frequency
            if (!wakeup && !service.isRunning() && currentSpeed > 0 && currentSpeed < 2 && (now - lastStateChangeTime) >= IntervalConfig.pollInterval) {
                slowDown = true;
            }

            //check for speedup
            if (currentSpeed >= 2) {
                speedup = true;
                ReasonTracker.addReason(state, 1, 0);
            }

            //check for no data
            if (noDataCount > 10) {
                noData = true;
                ReasonTracker.addReason(state, 2, 0);
                // The counter is cleared here even when an earlier branch below wins the decision.
                noDataCount = 0;
            }

            //check accuracy
            if (!Float.isNaN(acc) && acc > 0 && acc > 45) {
                ReasonTracker.addReason(state, 4, 0);
            }

            //check the high speed ratio
            if (ratio >= 0 && ratio <= 0.1F) {
                if (offPostponeCount < 3) { // give GPS a chance
                    offPostponeCount++;
                    ReasonTracker.addReason(state, 8, 0);
                    postPoneOff = true;
                } else {
                    forceOff = true;
                    ReasonTracker.addReason(state, 8, 0);
                }
            }

            // force off GPS if it has been kept on for too many rounds
            boolean stuckOn = false;
            boolean stationary = StateFlags.stationary.get();
            boolean wifiEntrance = StateFlags.wifiEntrance.get();

            // The count grows on each call with stationary or wifiEntrance set, and resets when
            // both are clear. Six calls bring it to 6, and the seventh sets stuckOn.
            if (!stationary && !wifiEntrance) {
                forceWakeCount = 0;
            } else {
                if (forceWakeCount >= 6) {
                    stuckOn = true;
                    ReasonTracker.addReason(state, 32, 0);
                    ReasonTracker.addReason(state, 16, 0);
                } else {
                    forceWakeCount++;
                }
            }

            //check state change
            if (speedOff) {
                //go directly off2
                service.setGpsState(15);
                ReasonTracker.addReason(state, 0, 16);
                ReasonTracker.flushReason();
                return;

            } else if (off) {
                ReasonTracker.addReason(state, 1024, 2);
                ReasonTracker.flushReason();
                service.setGpsState(10);
                return;
            } else if (speedup) {
                ReasonTracker.addReason(state, 0, 8);
                ReasonTracker.flushReason();
                return;
            } else if (noData) {
                service.setGpsState(10);
                ReasonTracker.addReason(state, 0, 2);
                ReasonTracker.flushReason();
                return;
            } else if (state == 30) {
                //check for high speed ratio
                if (postPoneOff) {
                    ReasonTracker.addReason(state, 0, 8);
                    ReasonTracker.flushReason();
                    return;
                } else if (forceOff) {
                    service.setGpsState(10);
                    ReasonTracker.addReason(state, 0, 2);
                    ReasonTracker.flushReason();
                    return;
                }
            }

            if (stuckOn) {
                service.setGpsState(10);
                ReasonTracker.addReason(state, 0, 2);
                ReasonTracker.flushReason();
                return;
            } else if (state == 25 && wakeup) {
                ReasonTracker.addReason(state, 1024, 1);
                ReasonTracker.flushReason();
                service.setGpsState(30);
                return;
            } else if (state == 30 && slowDown) {
                ReasonTracker.addReason(state, 1024, 32);
                ReasonTracker.flushReason();
                service.setGpsState(25);
                return;
            }
            // No transition applied; the call records that the state stays as it is.
            ReasonTracker.addReason(state, 0, 8);
        } else if (state == 10) {
            int duration = 0;
            boolean isDetected = false;
            // Seconds since the last heartbeat, capped at 600. For example, 900 s becomes 600.
            // This sets the row window for the centroid check.
            long now = System.currentTimeMillis() / 1000L;
            long lastHb = service.getLastHeartbeat() / 1000L;
            duration = (int) now - (int) lastHb; // in sec
            if (duration > 600) {
                duration = 600;
            }

            SharedPreferences.Editor editor = prefs.edit();
            boolean wifiExit = StateFlags.wifiExit.get();
            boolean stationary = StateFlags.stationary.get();
            if (wifiExit && !stationary) {
                service.setGpsState(20);
                //wakeup for 2 minutes
                editor.putLong("forcewake_time", System.currentTimeMillis() + 120000L);
                editor.commit();
                ReasonTracker.addReason(state, 16, 4);
                ReasonTracker.addReason(state, 32, 4);

                ReasonTracker.flushReason();
                return;
            }

            // Both flags are consumed here, so each acts on one call only. An earlier return
            // leaves them set for a later call.
            boolean wakeupPending = StateFlags.wakeupPending.get();
            boolean newCellSeen = StateFlags.newCellSeen.get();
            StateFlags.wakeupPending.set(false);
            StateFlags.newCellSeen.set(false);
            if (wakeupPending && !stationary) {
                service.setGpsState(20);
                //wakeup for 2.5 minutes
                editor.putLong("forcewake_time", System.currentTimeMillis() + 150000L);
                editor.commit();
                ReasonTracker.addReason(state, 32, 4);
                ReasonTracker.addReason(state, 128, 4);

                ReasonTracker.flushReason();
                return;
            } else if (wakeupPending && wifiExit) {
                service.setGpsState(20);
                //wakeup for 2.5 minutes
                editor.putLong("forcewake_time", System.currentTimeMillis() + 150000L);
                editor.commit();
                ReasonTracker.addReason(state, 16, 4);
                ReasonTracker.addReason(state, 128, 4);

                ReasonTracker.flushReason();
                return;
            }

            // The centroid movement check is skipped when connectionType is 5.
            if (StateFlags.connectionType != 5) {
                ArrayList<BaseData> rows = dataStore.getRecentRows(duration, false);
                centroid = LocationMath.centroid(rows);

                //compare the latest row with the centroid of the recent rows
                BaseData lastData = LocationMath.getLatestRow(rows);
                if (centroid != null && lastData != null) {
                    // Index 0 of the result array receives the distance in meters.
                    float distance[] = new float[5];
                    // A zero in any coordinate is treated as absent, and the comparison is
                    // skipped.
                    if (lastData.latE6 != 0 && lastData.lngE6 != 0
                            && centroid.getLatitude() != 0 && centroid.getLongitude() != 0) {
                        // Division by 1E6 turns the stored integers into degrees, e.g. 37774900
                        // becomes 37.7749.
                        Location.distanceBetween(lastData.latE6 / 1E6, lastData.lngE6 / 1E6,
                                centroid.getLatitude() / 1E6, centroid.getLongitude() / 1E6, distance);
                        // Only a move between 500 m and 100 km counts. Larger jumps are ignored.
                        if (distance[0] > 500 &&
                                distance[0] < 100000) {
                            isDetected = true;
                        }
                    }
                }

                if (isDetected && !stationary) {
                    service.setGpsState(20);
                    ReasonTracker.addReason(state, 32, 4);
                    ReasonTracker.addReason(state, 64, 4);

                    ReasonTracker.flushReason();
                    return;
                } else if (isDetected && wifiExit) {
                    service.setGpsState(20);
                    //don't change the forcewake time
                    ReasonTracker.addReason(state, 16, 4);
                    ReasonTracker.addReason(state, 64, 4);

                    ReasonTracker.flushReason();
                    return;
                }
            }
            //high motion score and a wakeup is pending
            if (StateFlags.highMotionScore.get() && wakeupPending) {
                service.setGpsState(20);
                //don't change the forcewake time
                ReasonTracker.addReason(state, 512, 4);
                ReasonTracker.addReason(state, 128, 4);

                ReasonTracker.flushReason();
                return;
            }
            if (newCellSeen && !stationary) {
                service.setGpsState(20);
                //don't change the forcewake time
                ReasonTracker.addReason(state, 512, 4);
                ReasonTracker.addReason(state, 2048, 4);

                ReasonTracker.flushReason();
                return;
            }

            ReasonTracker.addReason(state, 0, 8);
        } else if (state == 20) {
            long now = System.currentTimeMillis();
            boolean forceWake = false;
            // With the default of 0, force wake never applies.
            long forceWakeTime = prefs.getLong("forcewake_time", 0L);
            if (now < forceWakeTime) {
                forceWake = true;
                ReasonTracker.addReason(state, 256, 0);
            }

            boolean speedOn = false;
            Location lastLoc = locationManager.getLastKnownLocation(provider);
            float currentSpeed = -1;
            // Speed counts only from a fix newer than slowPollInterval with accuracy under 36 m.
            if (lastLoc != null && lastLoc.getTime() > System.currentTimeMillis() - IntervalConfig.slowPollInterval
                    && lastLoc.getAccuracy() < 36) {
                // keep the highest speed seen
                if ((currentSpeed = lastLoc.getSpeed()) > service.getMaxSpeed()) {
                    service.setMaxSpeed(currentSpeed);
                }
                if (service.getMaxSpeed() >= 2) {
                    ReasonTracker.addReason(state, 1, 0);
                    speedOn = true;
                }
            }

            // Poor accuracy (over 45 m) is recorded only outside force wake. Good accuracy (under
            // 15 m) is always recorded.
            if (!Float.isNaN(acc) && acc > 0) {
                if (acc > 45) {
                    if (!forceWake) {
                        ReasonTracker.addReason(state, 4, 0);
                    }
                } else if (acc < 15) {
                    ReasonTracker.addReason(state, 4, 0);
                }
            }

            boolean ratioOn = false;
            boolean ratioOff = false;
            boolean noData = false;
            // At 0.3 or above the GPS turns on. At 0.1 or below it turns off unless force wake
            // applies. Only a negative ratio or one in (0.1, 0.3) reaches the no-data test.
            if (ratio >= 0.3F) {
                ReasonTracker.addReason(state, 8, 0);
                ratioOn = true;
            } else if (ratio <= 0.1F && ratio >= 0) {
                if (!forceWake) {
                    ReasonTracker.addReason(state, 8, 0);
                    ratioOff = true;
                }
            } else if (noDataCount > 10) {
                noDataCount = 0;
                ReasonTracker.addReason(state, 2, 0);
                noData = true;
            }

            boolean speedOff = false;
            boolean noMotionData = StateFlags.noMotionData.get();
            //check for speed > 5m/s
            if (currentSpeed > 5 && !noMotionData) { //without motion data from the sensor, speed alone doesn't turn off the gps
                ReasonTracker.addReason(state, 1, 0);
                speedOff = true;
            }

            long checkTime = System.currentTimeMillis();
            long startTime = service.getGpsStartTime();
            long maxOnTime = 360000L;
            if (StateFlags.stationary.get() || !StateFlags.wifiScanEmpty.get()) {
                maxOnTime = 180000L;
            }
            // This class sets the start time only on the 15 to 30 change. The limit also applies
            // during force wake, because off is checked first.
            if (checkTime - startTime > maxOnTime) {
                off = true;
            }

            boolean wifiEntrance = StateFlags.wifiEntrance.get();
            boolean wakeUpPending = StateFlags.wakeupPending.get();
            boolean stationary = StateFlags.stationary.get();

            // Order: max on time, Wi-Fi entrance, speedOff, speedOn, force-wake hold, ratioOn,
            // ratioOff, noData.
            if (off) {
                ReasonTracker.addReason(state, 1024, 2);
                service.setGpsState(10);
                ReasonTracker.flushReason();
                return;
            }
            // With wifiEntrance and stationary set and no pending wakeup, wake ends in 10.
            if (wifiEntrance && !wakeUpPending && stationary) {
                service.setGpsState(10);
                ReasonTracker.addReason(state, 16, 0);
                ReasonTracker.addReason(state, 128, 0);
                ReasonTracker.addReason(state, 32, 0);
                ReasonTracker.addReason(state, 0, 2);
                ReasonTracker.flushReason();
                return;
            }
            if (speedOff) {
                service.setGpsState(15);
                ReasonTracker.addReason(state, 0, 16);
                ReasonTracker.flushReason();
                return;
            }
            if (speedOn) {
                service.setGpsState(25);
                ReasonTracker.addReason(state, 0, 32);
                ReasonTracker.flushReason();
                return;
            }
            if (forceWake) {
                ReasonTracker.addReason(state, 0, 8);
                ReasonTracker.flushReason();
                return;
            }
            if (ratioOn) {
                service.setGpsState(25);
                ReasonTracker.addReason(state, 0, 32);
                ReasonTracker.flushReason();
                return;
            }
            if (ratioOff) {
                service.setGpsState(10);
                ReasonTracker.addReason(state, 0, 2);
                ReasonTracker.flushReason();
                return;
            }
            if (noData) {
                service.setGpsState(10);
                ReasonTracker.addReason(state, 0, 2);
                ReasonTracker.flushReason();
                return;
            }
            ReasonTracker.addReason(state, 0, 8);
        }

        ReasonTracker.flushReason(); //flush out the reason
        // Written only on calls that do not return early.
        lastState = state;
    }

}
