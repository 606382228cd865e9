package com.ixnoria;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.ixnoria.core.ALCoreService;
import com.ixnoria.core.Ixnoria;
import com.ixnoria.core.ObserverHub;
import com.ixnoria.core.model.DbRecord;
import com.ixnoria.user.callback.ALEventListener;
import com.ixnoria.user.content.data.ALEvents;
import com.ixnoria.util.Encryptor;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;

/**
 * Starts the tracking-server stand-in once per JVM, points the SDK at it, and gives each test a
 * fresh SDK instance.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    protected static final int APP_ID = 1001;
    protected static final String API_KEY = "demo-api-key-1001";

    protected Application app;
    protected Ixnoria ixnoria;
    private final List<ServiceController<ALCoreService>> services = new ArrayList<>();

    @Before
    public void startSdk() throws Exception {
        startServerOnce();
        app = RuntimeEnvironment.getApplication();
        ObserverHub.getInstance().clearObservers();
        ixnoria = Ixnoria.init(app);
    }

    @After
    public void stopSdk() {
        for (ServiceController<ALCoreService> service : services) {
            service.destroy();
        }
        ixnoria.teardown();
        ObserverHub.getInstance().clearObservers();
        Encryptor.setReady(false);
    }

    /** What the host does for a service that the SDK asked Android to start. */
    protected ALCoreService createCoreService() {
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        Shadows.shadowOf(telephony).setCellLocation(new GsmCellLocation());
        ServiceController<ALCoreService> controller = Robolectric.buildService(ALCoreService.class).create();
        services.add(controller);
        return controller.get();
    }

    protected static Location fix(String provider, double lat, double lng, float accuracy, float speed) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(accuracy);
        location.setSpeed(speed);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    protected static void idleMainLooper() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Simulates the device's fixes on the created core service. */
    protected void deliver(Location... fixes) {
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        for (Location fix : fixes) {
            Shadows.shadowOf(manager).simulateLocation(fix);
            idleMainLooper();
        }
    }

    protected int storedRows() {
        try (Cursor cursor = ixnoria.getDBHelper().queryRows()) {
            return cursor.getCount();
        }
    }

    /** Hands rows to the SDK's pipeline as LocationSessionTracker does, and waits until they are stored. */
    protected void recordRows(int count, int latE6, int lngE6) throws InterruptedException {
        int before = storedRows();
        for (int i = 0; i < count; i++) {
            DbRecord record = new DbRecord();
            record.latE6 = latE6 + 10 * i;
            record.lngE6 = lngE6;
            record.timestamp = (int) (System.currentTimeMillis() / 1000);
            record.locType = 30;
            ixnoria.getNetworkManager().enqueueSample(record);
        }
        await(() -> storedRows() == before + count);
    }

    /** Registers a new user with the stand-in and waits until the config sync has stored the device. */
    protected String register() throws Exception {
        Events events = new Events();
        ixnoria.register(APP_ID, API_KEY, events);
        Object uid = events.expect(ALEvents.REGISTRATION_CALLBACK);
        await(() -> ixnoria.getCredential().deviceId > 0);
        return (String) uid;
    }

    protected static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("condition not met in time", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    /** Records what the SDK reports to an ALEventListener. */
    public static final class Events implements ALEventListener {
        public final BlockingQueue<Object[]> received = new LinkedBlockingQueue<>();

        @Override
        public void handleEvent(ALEvents event, Object data) {
            received.add(new Object[] {event, data});
        }

        public Object expect(ALEvents expected) throws InterruptedException {
            Object[] next = received.poll(15, TimeUnit.SECONDS);
            assertNotNull("no event", next);
            if (next[0] != expected) {
                throw new AssertionError("expected " + expected + " but got " + next[0] + ": " + next[1]);
            }
            return next[1];
        }
    }

    private static synchronized void startServerOnce() throws Exception {
        if (System.getProperty("ixnoria.server") != null) {
            return;
        }
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        final Process server = new ProcessBuilder(java, "stubs/TrackingServer.java", String.valueOf(port))
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                break;
            } catch (java.io.IOException e) {
                assertTrue("tracking server stand-in did not start", server.isAlive() && System.currentTimeMillis() < end);
                Thread.sleep(100);
            }
        }
        System.setProperty("ixnoria.server", "http://127.0.0.1:" + port);
    }
}
