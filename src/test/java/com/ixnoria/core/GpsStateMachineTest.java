package com.ixnoria.core;

import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static org.junit.Assert.assertEquals;

import com.ixnoria.SdkTestBase;

import org.junit.Test;

/**
 * The tick (runPendingCheck) runs the GPS state machine on the samples the recorded fixes left.
 */
public class GpsStateMachineTest extends SdkTestBase {

    /** One GPS fix a second; step is the distance in degrees of latitude between them. */
    private void deliverGpsTrack(int fixes, double step) throws InterruptedException {
        for (int i = 0; i < fixes; i++) {
            // A still device's fixes wander back and forth by about 10 m.
            double lat = step > 0 ? 37.79 + i * step : 37.79 + (i % 2) * 0.0001;
            deliver(fix(GPS_PROVIDER, lat, -122.40, 8f, 0f));
            Thread.sleep(1000);
        }
        await(() -> ixnoria.getDBHelper().getRecentRows(600, true).size() == fixes);
    }

    @Test
    public void stationaryDataTurnsGpsOffAfterThreePostponedChecks() throws Exception {
        ALCoreService service = createCoreService();
        deliverGpsTrack(4, 0);

        for (int check = 0; check < 3; check++) {
            service.runPendingCheck();
            assertEquals(30, service.getGpsState());
        }
        service.runPendingCheck();
        assertEquals(10, service.getGpsState());
    }

    @Test
    public void fastDataInWakeStateTurnsGpsOn() throws Exception {
        ALCoreService service = createCoreService();
        service.setGpsState(20);
        // about 30 m/s
        deliverGpsTrack(4, 0.00027);

        service.runPendingCheck();
        assertEquals(25, service.getGpsState());
    }

    @Test
    public void networkFixInNewCellWakesGpsFromStateTen() {
        ALCoreService service = createCoreService();
        service.setGpsState(10);
        deliver(fix(NETWORK_PROVIDER, 37.79, -122.40, 30f, 0f), fix(NETWORK_PROVIDER, 37.80, -122.40, 30f, 0f));
        service.runPendingCheck();
        assertEquals(20, service.getGpsState());
    }
}
