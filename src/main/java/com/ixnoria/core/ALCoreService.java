package com.ixnoria.core;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;

import com.ixnoria.core.cell.BatteryMonitor;
import com.ixnoria.core.cell.CellIdMonitor;
import com.ixnoria.net.IxnoriaLog;

import org.json.JSONException;

import java.util.Timer;

/**
 * Foreground location service. It drives GPS listening through gpsState (10, 15, 20, 25 or 30),
 * stores that state under "gps_state", and always listens on the network provider.
 */
public class ALCoreService extends Service {

    private static TextToSpeech textToSpeech;
    public Context appContext;

    private SharedPreferences preferences;

    private NotificationManager notificationManager;

    /**
     * The service starts in state 30, so onCreate requests GPS when the provider is enabled.
     */
    private int gpsState = 30;

    private float maxSpeed = -1;

    private long gpsStartTime = System.currentTimeMillis();

    private long stateChangeTime = System.currentTimeMillis();

    private long heartbeatTime = 0;

    public final int getGpsState() {
        return gpsState;
    }

    private void acquireWakeLock() {
        // Acquiring only when the lock is not held keeps at most one acquire outstanding, so a
        // single release frees it. Both helpers do nothing until onCreate has created the lock.
        if (wakeLock != null && !wakeLock.isHeld()) {
            wakeLock.acquire();
        }
    }

    final void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    private PowerManager.WakeLock wakeLock = null;

    private Handler taskHandler = new Handler();

    private Runnable taskRunnable = new ServiceTickTask(this);

    protected DataPipeline networkManager;

    private boolean  running              = true;

    private boolean started = false;
    /**
     * A flag that records whether we are currently listening for network
     * updates.
     */
    boolean networkListening = true; // always start with network listening

    LocationManager              locationManager;
    private LocationSessionTracker gpsListener;
    private LocationSessionTracker networkListener;

    public boolean gpsListening              = false;
    public long    lastGpsRequestTime        = 0;

    private Location lastLocation;

    /**
     * The most recent location received through a GPS fix.
     */

    private Location lastGpsLocation;
    private long     gpsLocationTime = 0;

    private Location lastNetworkLocation;
    private long     networkLocationTime = 0;

    protected LocationGridTracker gridTracker;

    BatteryMonitor batteryMonitor;

    private RawDataStore dbHelper;

    private IBinder binder = new ServiceBinder(this);

    TaskScheduler taskScheduler;

    Runnable gpsTimeoutTask = new TimerGapTask(this);

    final Handler gpsHandler = new Handler();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // START_STICKY asks the system to recreate the service after it has been killed.
        return START_STICKY;

    }

    long lastTickTime = System.currentTimeMillis();

    Timer   heartbeatTimer   = null;

    private long	lastHeartbeat = System.currentTimeMillis(); // Unix time in ms
    public long     networkStartTime = System.currentTimeMillis();

    private boolean gpsRequested = false;

    private Timer gpsTimer = null;


    public final long getStateChangeTime() {
        return stateChangeTime;
    }

    public final long getGpsStartTime() {
        return gpsStartTime;
    }

    public final void setGpsStartTime(long gpsStartTime) {
        this.gpsStartTime = gpsStartTime;
    }

    public final long getHeartbeatTime() {
        return heartbeatTime;
    }

    public final void setHeartbeatTime(long heartbeatTime) {
        this.heartbeatTime = heartbeatTime;
    }

    public final boolean isRunning() {
        return running;
    }

    public final long getGpsLocationTime() {
        return gpsLocationTime;
    }

    public final long getNetworkLocationTime() {
        return networkLocationTime;
    }

    public final LocationManager getLocationManager() {
        return locationManager;
    }

    public final boolean isGpsFlagSet() {
        return gpsRequested;
    }

    public final void resetGpsFlag() {
        gpsRequested = false;
    }

    protected final void updateLocation(Location loc) {
        lastLocation = loc;
        // loc and its provider must be non-null. Times are stored as the wall-clock time of
        // receipt, not the time of the fix.
        if (loc.getProvider().equals(LocationManager.GPS_PROVIDER)) {
            lastGpsLocation = loc;
            gpsLocationTime = System.currentTimeMillis();
        } else if (loc.getProvider().equals(LocationManager.NETWORK_PROVIDER)) {
            lastNetworkLocation = loc;
            networkLocationTime = System.currentTimeMillis();
        } else {
            IxnoriaLog.log("ALCoreService", "unknown location type: " + loc.getProvider());
        }
    }

    /**
     * Compares against the last fix from the same provider; other providers are compared against
     * the last fix of any kind. The float fields must match exactly. With no earlier fix, the
     * result is false.
     */
    public final boolean isSameLocation(Location loc) {

        Location lastLocation2compare = null;

        if (loc.getProvider().equals(LocationManager.GPS_PROVIDER)) {
            lastLocation2compare = lastGpsLocation;
        } else if (loc.getProvider().equals(LocationManager.NETWORK_PROVIDER)) {
            lastLocation2compare = lastNetworkLocation;
        } else {
            lastLocation2compare = lastLocation;
        }

        if (lastLocation2compare == null) {
            return false;
        }

        if (loc.getLatitude() == lastLocation2compare .getLatitude()
                && loc.getLongitude() == lastLocation2compare .getLongitude()
                && loc.getAccuracy() == lastLocation2compare .getAccuracy()
                && loc.getSpeed() == lastLocation2compare.getSpeed()) {
            return true;
        }

        return false;
    }

    public final RawDataStore getDbHelper() {
        return dbHelper;
    }

    public IBinder onBind(Intent intent) {
        return binder;
    }

    public final void runPendingCheck() {

        if (gpsHandler != null) {
            // Removing the posted run first keeps the timeout task from running twice, once now
            // and once later.
            gpsHandler.removeCallbacks(gpsTimeoutTask);
        }
        if (gpsTimeoutTask != null) {
            StateFlags.forceTick.set(true);
            gpsTimeoutTask.run();
        }
    }

    @Override
    public void onCreate() {

        StateFlags.connectionType = -1;

        appContext = getApplication();

        CellIdMonitor.getInstance(this);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Ixnoria must be initialised before its pipeline and store are read on the next lines.
        final Ixnoria instance = Ixnoria.init(appContext);

        networkManager = instance.getNetworkManager();

        dbHelper = instance.getDBHelper();


        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // The listeners must exist before requestLocationUpdates, because they are handed to
        // LocationManager.
        gpsListener = new LocationSessionTracker(this);
        networkListener = new LocationSessionTracker(this);
        gpsListener.addObserver(ObserverHub.getInstance());
        networkListener.addObserver(ObserverHub.getInstance());

        networkListening = true;
        requestLocationUpdates(IntervalConfig.intervalScale);

        taskScheduler = new TaskScheduler(this);

        lastTickTime = System.currentTimeMillis();

        heartbeatTimer = new Timer();

        gpsHandler.postDelayed(gpsTimeoutTask, IntervalConfig.pollInterval);

        gridTracker = new LocationGridTracker();
        batteryMonitor = new BatteryMonitor(appContext);

        SharedPreferences.Editor editor;

        editor = preferences.edit();
        editor.putInt("gps_state", gpsState);
        editor.commit();

        preferences.getBoolean("PREF_NOTIFICATION", true);

        Notification notification = new Notification();
        // Notification id 1 is shared with cancelNotification.
        startForeground(1, notification);

        //remove active notification if any
        StateFlags.resetAll();
        cancelNotification();

        StateFlags.serviceRunning.set(true);

        /*try to avoid sleeping */
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // The wake lock is only created here. setGpsState acquires it for states 20, 25 and 30.
        this.wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ALCoreService");

    }

    public void onDestroy() {

        if (gpsHandler != null) {
            gpsHandler.removeCallbacks(gpsTimeoutTask);
        }

        if (heartbeatTimer != null) {
            heartbeatTimer.cancel();
            heartbeatTimer.purge();
            heartbeatTimer = null;
        }

        taskScheduler.stop();

        removeAllUpdates();

        //Stop cell monitoring
        CellIdMonitor.getInstance(this).stopMonitoring();

        cancelNotification();

        StateFlags.serviceRunning.set(false);

        try {
            // If the sleep is interrupted, the text-to-speech shutdown is skipped.
            Thread.sleep(2000);

            if (textToSpeech != null) {
                textToSpeech.shutdown();
                textToSpeech = null;
            }
        }
        catch (InterruptedException ignored) {
        }
    }

    private void cancelNotification() {
        String ns = Context.NOTIFICATION_SERVICE;
        final NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
        mNotificationManager.cancel(1); //cancel any existing notification
    }

    private void requestGpsUpdates(int interval) {

        // The interval is passed as the minimum distance in meters, not as a time. With 0 (see
        // scheduleGpsRetry), every fix is delivered.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, -1, interval, gpsListener);
        gpsListening = true;
        lastGpsRequestTime = System.currentTimeMillis();
    }

    private void requestNetworkUpdates(int interval) {

        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, -1, interval, networkListener);
        networkListening = true;
    }

    private void requestLocationUpdates(int interval) {
        // GPS is requested only for states 20, 25 and 30 while the provider is enabled. Network
        // updates are always requested.
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && gpsState >= 20) {
            requestGpsUpdates(interval);
        }
        requestNetworkUpdates(interval);
    }

    public final void startNetworkListening() {
        requestNetworkUpdates(IntervalConfig.intervalScale);
    }

    public final void setGpsState(final int newState) {
        // An unchanged state is a no-op. stateChangeTime moves only on a change from 15 or 20 into
        // 30.
        if (this.gpsState == newState) return;

        if ((this.gpsState == 15 || this.gpsState == 20) && newState == 30) {
            stateChangeTime = System.currentTimeMillis();
        }

        this.gpsState = newState;
        SharedPreferences.Editor editor;

        editor = preferences.edit();
        editor.putInt("gps_state", this.gpsState);
        editor.commit();

        // GPS is always dropped first. It is re-requested here only for 20 and 30; state 25 gets
        // GPS through scheduleGpsRetry.
        removeGpsUpdates();

        if (this.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            if (this.gpsState == 20 || this.gpsState == 30) {
                requestGpsUpdates(IntervalConfig.intervalScale);
            }
        }

        long now = System.currentTimeMillis();

        if (newState == 10) {

            if (lastLocation != null) {
                // Worked example: latitude 37.7749 becomes 37774900. The cast truncates toward
                // zero.
                int latE6 = (int) (lastLocation.getLatitude() * 1E6);
                int lngE6 = (int) (lastLocation.getLongitude() * 1E6);
                gridTracker.pruneCells(latE6, lngE6);
                CellIdMonitor.getInstance(this).clearCells();
            }

            lastHeartbeat = System.currentTimeMillis();
            networkStartTime = lastHeartbeat;

            StateFlags.gpsOn.set(false);
            StateFlags.gpsOff2.set(false);
            StateFlags.networkListeningOn.set(false);

            if (taskHandler != null) {
                // 300000 ms is 5 minutes. The wake lock is released only when the task cannot be
                // posted.
                taskHandler.postDelayed(taskRunnable, 300000L);
            } else {
                IxnoriaLog.log("ALCoreService", "taskHandler is not initialized");
                releaseWakeLock();
            }
        } else if (newState == 15) {
            StateFlags.gpsOff2.set(true);
            releaseWakeLock();
        } else if (newState == 30 || newState == 25) {
            StateFlags.gpsOn.set(true);
            StateFlags.gpsOff2.set(false);
            StateFlags.retryCount = 0;
            // Cancels the pending 5-minute task posted by state 10.
            taskHandler.removeCallbacks(taskRunnable);
            acquireWakeLock();
        } else if (newState == 20) {
            StateFlags.gpsOff2.set(false);
            gpsRequested = true;
            gpsStartTime = now;
            StateFlags.networkListeningOn.set(true);
            StateFlags.retryCount = 0;

            /* try to keep the system awake */
            acquireWakeLock();
        }

        cancelNotification();
    }

    public final void removeGpsUpdates() {
        if (gpsListener != null) {
            locationManager.removeUpdates(gpsListener);
        }
    }

    public final void removeAllUpdates() {
        removeGpsUpdates();
        removeNetworkUpdates();
    }

    public final void removeNetworkUpdates() {
        if (networkListener != null) {
            locationManager.removeUpdates(networkListener);
            networkListening = false;
        }
    }

    final public void scheduleGpsRetry() {

        // Only state 25 retries. GPS is requested with no distance limit, and GpsHeartbeatTask
        // runs after 10 s.
        if (gpsState == 25) {
            requestGpsUpdates(0);
            gpsTimer = new Timer();
            gpsTimer.schedule(new GpsHeartbeatTask(this), 10000L);
        }
    }

    public final String getBestProvider() {

        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(true);
        criteria.setPowerRequirement(Criteria.POWER_LOW);

        return locationManager.getBestProvider(criteria, false);
    }

    public final void cancelGpsHeartbeat() {
        // The running flag is cleared on every call, whatever the state.
        running = false;

        if (gpsState == 25) {
            Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            // GPS and the timer stop only while a timer is pending and the last GPS fix has a
            // non-zero speed.
            if (gpsTimer != null && location != null && location.getSpeed() > 0.000001) {

                removeGpsUpdates();
                gpsTimer.cancel();
                gpsTimer.purge();
                gpsTimer = null;
            }
        }
    }

    public final Location getLastNetworkLocation() throws JSONException {
        // The cached fix may be stale, and the result is null when the provider has none.
        Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

        if (location != null) {
            networkListener.processLocation(location, this, true);
        }

        return location;
    }

    public final void setMaxSpeed(final float maxSpeed) {
        this.maxSpeed = maxSpeed;
    }

    public final float getMaxSpeed() {
        return this.maxSpeed;
    }

    public final long getLastHeartbeat() {
        return lastHeartbeat;
    }

    public final boolean isNetworkListening() {
        return networkListening;
    }
}
