package com.ixnoria.core;

import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.ixnoria.SdkTestBase;
import com.ixnoria.core.model.BaseData;
import com.ixnoria.user.callback.ALPlaceEventListener;
import com.ixnoria.user.content.data.UserStay;
import com.ixnoria.util.Encryptor;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

public class CoreServiceTest extends SdkTestBase {

    @Test
    public void fixesBecomeEncryptedRowsAndStateMachineSamples() throws Exception {
        register();
        String server = System.getProperty("ixnoria.server");
        // Offline, so that the departure's flush leaves the rows on the device.
        System.setProperty("ixnoria.server", "http://127.0.0.1:1");
        try {
            createCoreService();
            deliver(fix(GPS_PROVIDER, 37.79, -122.40, 8f, 1.5f), fix(NETWORK_PROVIDER, 37.80, -122.41, 40f, 0f));
            await(() -> storedRows() == 2);
        } finally {
            System.setProperty("ixnoria.server", server);
        }

        List<JSONObject> rows = new ArrayList<>();
        try (Cursor cursor = ixnoria.getDBHelper().queryRows()) {
            while (cursor.moveToNext()) {
                assertFalse(cursor.getString(1).contains("latE6"));
                rows.add(new JSONObject(Encryptor.getInstance(false).decrypt(cursor.getString(1))));
            }
        }
        JSONObject gps = rows.get(0);
        assertEquals(37790000, gps.getInt("latE6"), 1);
        assertEquals(-122400000, gps.getInt("lngE6"), 1);
        assertEquals(8000, gps.getInt("accuracyE3"));
        assertEquals(1500, gps.getInt("speedE3"));
        assertEquals(30, gps.getInt("locType"));
        assertEquals(30, gps.getInt("gpsState"));
        assertEquals(0, gps.getInt("thread"));
        assertEquals(37800000, rows.get(1).getInt("latE6"), 1);
        assertTrue(rows.get(1).getInt("locType") != 30);

        // The state machine reads the GPS samples once their second has passed.
        await(() -> ixnoria.getDBHelper().getRecentRows(600, true).size() == 1);
        BaseData sample = (BaseData) ixnoria.getDBHelper().getRecentRows(600, true).get(0);
        assertEquals(37790000, sample.latE6, 1);
        assertEquals(-122400000, sample.lngE6, 1);
        assertEquals(1500, sample.speedE3);
        assertEquals(8000, sample.accuracyE3);
        assertEquals(30, sample.gpsState);
        assertEquals(30, sample.locType);
    }

    @Test
    public void fixesGiveDepartureOutsideGpsStateTenAndArrivalInIt() {
        final List<String> heard = new ArrayList<>();
        ixnoria.getPlaceManager().registerPlaceEventListener(new ALPlaceEventListener() {
            public void onArrival(double lat, double lng) {
                heard.add("arrival " + lat + "," + lng);
            }

            public void onDeparture(double lat, double lng) {
                heard.add("departure " + lat + "," + lng);
            }

            public void onUserStayChanged(UserStay stay) {
                heard.add("stay " + stay.getId());
            }
        });
        ALCoreService service = createCoreService();

        deliver(fix(GPS_PROVIDER, 37.79, -122.40, 8f, 0f), fix(GPS_PROVIDER, 37.791, -122.40, 8f, 0f));
        // State 10 has turned GPS off; network fixes still come.
        service.setGpsState(10);
        deliver(fix(NETWORK_PROVIDER, 37.80, -122.41, 30f, 0f), fix(NETWORK_PROVIDER, 37.801, -122.41, 30f, 0f));

        assertEquals(List.of("departure 37.79,-122.4", "arrival 37.8,-122.41"), heard);
    }

    @Test
    public void accelerometerEventsReachMotionListeners() throws Exception {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Shadows.shadowOf(sensors).addSensor(accelerometer);
        final List<String> heard = new ArrayList<>();
        ixnoria.getMotionManager().registerMotionListener((previous, current) -> heard.add("motion " + current));
        ixnoria.getMotionManager().registerMovementListener((previous, current) -> heard.add("movement " + current));
        createCoreService();

        // A device that trembles slightly for one 3 s window, then lies still; the last event,
        // 44 s on, closes a window that spans 15 slots.
        for (int i = 0; i < 6; i++) {
            accelerate(sensors, accelerometer, 9.81f + i % 2, 0);
        }
        accelerate(sensors, accelerometer, 9.81f, 3100);
        assertFalse(ixnoria.getMotionManager().isOnCommute());
        for (int i = 0; i < 5; i++) {
            accelerate(sensors, accelerometer, 9.81f, 0);
        }
        accelerate(sensors, accelerometer, 9.81f, 44000);

        assertTrue(heard.toString(), heard.contains("motion STATIONARY"));
        assertTrue(heard.toString(), heard.contains("movement NOT_MOVING"));
        assertEquals(com.ixnoria.user.content.data.MotionState.STATIONARY,
                ixnoria.getMotionManager().getCurrentMotionState());
        // 15 of the 20 slots in the history are still or slow moves, one of them slow.
        assertTrue(ixnoria.getMotionManager().isOnCommute());
    }

    private static void accelerate(SensorManager sensors, Sensor accelerometer, float z, long afterMs)
            throws InterruptedException {
        Thread.sleep(afterMs);
        Shadows.shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[] {0f, 0f, z}).build());
        idleMainLooper();
    }
}
