package com.ixnoria.example;

import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.ixnoria.core.ALCoreService;
import com.ixnoria.core.Ixnoria;
import com.ixnoria.user.callback.ALEventListener;
import com.ixnoria.user.callback.ALPlaceEventListener;
import com.ixnoria.user.content.data.ALEvents;
import com.ixnoria.user.content.data.Place;
import com.ixnoria.user.content.data.UserStay;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;

/**
 * Starts the SDK the way an app does, with Robolectric as the Android host, against the tracking
 * server stand-in (system property ixnoria.server, default http://127.0.0.1:8099). Not a test: it
 * asserts nothing and only prints what the SDK hands back. See the README for the commands.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    /** Prints each result and lets the example wait for the next one. */
    static final class Printer implements ALEventListener {
        CountDownLatch next = new CountDownLatch(1);

        public void handleEvent(ALEvents event, Object data) {
            System.out.println("event " + event + ": " + describe(data));
            next.countDown();
        }

        void await() throws InterruptedException {
            next.await(15, TimeUnit.SECONDS);
            next = new CountDownLatch(1);
        }
    }

    static String describe(Object data) {
        if (data instanceof UserStay) {
            UserStay stay = (UserStay) data;
            return "user stay " + stay.getId() + " since " + stay.getStartTime() + " at "
                    + stay.getCentroidLatE6() / 1e6 + "," + stay.getCentroidLngE6() / 1e6
                    + (stay.hasSelectedPlace() ? " (" + stay.getSelectedPlace().getName() + ")" : "");
        }
        if (data instanceof Place) {
            return "place " + ((Place) data).getId() + " " + ((Place) data).getName();
        }
        if (data instanceof Iterable) {
            StringBuilder all = new StringBuilder("[");
            for (Object item : (Iterable<?>) data) {
                all.append(all.length() > 1 ? "; " : "").append(describe(item));
            }
            return all.append("]").toString();
        }
        return String.valueOf(data);
    }

    @Test
    public void run() throws Exception {
        if (System.getProperty("ixnoria.server") == null) {
            System.setProperty("ixnoria.server", "http://127.0.0.1:8099");
        }
        Application app = RuntimeEnvironment.getApplication();
        Ixnoria ixnoria = Ixnoria.init(app);
        Printer printer = new Printer();

        ixnoria.authenticate("example-user", 1001, "demo-api-key-1001", printer);
        printer.await();

        ixnoria.getPlaceManager().registerPlaceEventListener(new ALPlaceEventListener() {
            public void onArrival(double lat, double lng) {
                System.out.println("onArrival " + lat + "," + lng);
            }

            public void onDeparture(double lat, double lng) {
                System.out.println("onDeparture " + lat + "," + lng);
            }

            public void onUserStayChanged(UserStay stay) {
                System.out.println("onUserStayChanged " + describe(stay));
            }
        });
        ixnoria.getMotionManager().registerMotionListener(
                (previous, current) -> System.out.println("onMotionStateChanged " + previous + " -> " + current));
        ixnoria.startServices();

        // The host's part: the device's cell, and Android creating the service that the SDK asked it
        // to start ...
        Shadows.shadowOf(app.getSystemService(TelephonyManager.class)).setCellLocation(new GsmCellLocation());
        while (Shadows.shadowOf(app).peekNextStartedService() == null) {
            Thread.sleep(50);
        }
        System.out.println("SDK asked Android to start " + Shadows.shadowOf(app).getNextStartedService().getComponent());
        ServiceController<ALCoreService> service = Robolectric.buildService(ALCoreService.class).create();

        // ... and the device reports a few GPS fixes, a second apart, near an office.
        LocationManager locations = (LocationManager) app.getSystemService(LocationManager.class);
        for (int i = 0; i < 4; i++) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(37.79 + i * 0.00005);
            fix.setLongitude(-122.40);
            fix.setAccuracy(10f);
            fix.setTime(System.currentTimeMillis());
            Shadows.shadowOf(locations).simulateLocation(fix);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            System.out.println("device fix " + fix.getLatitude() + "," + fix.getLongitude() + " -> GPS state "
                    + service.get().getGpsState());
            Thread.sleep(1000);
        }

        ixnoria.flush();
        while (true) {
            try (android.database.Cursor rows = ixnoria.getDBHelper().queryRows()) {
                if (rows.getCount() == 0) break;
            }
            Thread.sleep(100);
        }
        System.out.println("flushed: no rows left on the device");

        long now = System.currentTimeMillis() / 1000;
        ixnoria.getPlaceManager().searchUserStays(37.79, -122.40, 200, now - 3600, now + 60, false, 5, printer);
        printer.await();
        ixnoria.getPlaceManager().searchPlaces(now - 3600, now + 60, "office", 1, 5, printer);
        printer.await();

        ixnoria.stopServices();
        service.destroy();
        ixnoria.teardown();
    }
}
