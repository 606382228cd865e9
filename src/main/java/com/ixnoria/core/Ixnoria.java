package com.ixnoria.core;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import com.ixnoria.net.ApiClient;
import com.ixnoria.net.NetworkClient;
import com.ixnoria.user.callback.ALEventListener;
import com.ixnoria.user.content.ALDeviceInfo;
import com.ixnoria.user.content.ALMotionManager;
import com.ixnoria.user.content.ALPlaceManager;
import com.ixnoria.user.content.ALProfileManager;
import com.ixnoria.util.DeviceIdHelper;

import java.io.UnsupportedEncodingException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;

/**
 * Entry point that gives access to the SDK services.
 */
public class Ixnoria {

    private static final String TAG = Ixnoria.class.getSimpleName();
    private DataPipeline networkManager;
    private RawDataStore               dbHelper;
    /**
     * The instance is created lazily under synchronization. teardown sets it to null, so the next
     * init builds a new one.
     */
    private static volatile Ixnoria instance;
    private PendingIntent           restartIntent;
    protected TrackingState credential;
    protected ALProfileManager     profileManager;
    protected ALPlaceManager       placeManager;
    protected ALMotionManager      motionManager;
    protected ALDeviceInfo         deviceInfo;
    private NetworkClient asyncRunner;

    Context appContext;

    /**
     * The database is opened before the pipeline that uses it. The credential is loaded before the
     * managers and the ApiClient that share it.
     */
    private Ixnoria(Context applicationContext) {
        this.appContext = applicationContext;

        dbHelper = new RawDataStore(appContext);
        dbHelper.setDatabase(dbHelper.getWritableDatabase());
        Log.i(TAG, "####initializeDB ");

        networkManager = new DataPipeline(appContext, dbHelper);
        networkManager.start(appContext);

        credential = TrackingState.getInstance();
        profileManager = new ALProfileManager(appContext, credential);
        profileManager.loadAccount();

        ApiClient client = new ApiClient(credential);
        asyncRunner = new NetworkClient(client);

        placeManager = new ALPlaceManager(credential, asyncRunner);

        motionManager = new ALMotionManager();
        deviceInfo = new ALDeviceInfo(appContext, credential, asyncRunner);

        ObserverHub hub = ObserverHub.getInstance();
        hub.addObserver(placeManager);
        hub.addObserver(motionManager);
    }

    /**
     * static method for init an instance of Ixnoria
     *
     * @param applicationContext application context
     * @return SDK instance
     */
    public synchronized static Ixnoria init(Context applicationContext) {
        // The first context passed wins. Later contexts are ignored until teardown.
        if (instance == null) {
            instance = new Ixnoria(applicationContext);
        }
        return instance;
    }

    /**
     * Static method for app to get the an instance of Ixnoria
     *
     * @return the SDK instance, or null if it was not initialized
     */
    public static synchronized Ixnoria getInstance() {
        return instance;
    }

    /**
     * get the applicationg context
     *
     * @return application context
     */
    public Context getAppContext() {
        return appContext;
    }


    /**
     * Start the core services in a separate thread and return immediately
     */
    public void startServices() {
        new StartServicesThread(this).start();
    }

    /**
     * Stop the core services in a separate thread and return immediately
     */
    public void stopServices() {
        new StartupThread(this).start();
    }

    protected final void scheduleRestart(Context context) {

        // Set the service to start automatically
        SharedPreferences preferences = android.preference.PreferenceManager.getDefaultSharedPreferences(context);

        // The default is true, so restarts are scheduled unless stopCoreService has stored false.
        boolean autoReboot = preferences.getBoolean("PREF_AUTO_REBOOT_ON", true);

        if (autoReboot) {
            // The first run is after 7200000 ms (2 h), then every 900000 ms (15 min). The times
            // count from boot, and the alarm wakes the device.
            long interval = 7200000L;
            long first = SystemClock.elapsedRealtime() + interval;
            Intent i = new Intent(context, ALMasterService.class);
            // FLAG_CANCEL_CURRENT replaces any earlier intent with request code 0. The cancel that
            // follows clears its alarm before the new one is set.
            restartIntent = PendingIntent.getService(context, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            am.cancel(restartIntent);
            am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, first, 900000L, restartIntent);
        }
    }

    protected final void cancelRestart() {
        // restartIntent is set only by scheduleRestart on this instance. When it is null, no alarm
        // is cancelled.
        if (restartIntent != null) {
            AlarmManager am = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
            am.cancel(restartIntent);
        }
        appContext.stopService(new Intent(appContext, ALMasterService.class));

        // Set the service *not* to start automatically
        SharedPreferences preferences = android.preference.PreferenceManager.getDefaultSharedPreferences(appContext);
        // Set manual_stop when turn off the service
        preferences.edit().putBoolean("PREF_MANUAL_STOPPED", true).commit();
    }

    protected final void startCoreService(boolean instantOn) {
        appContext.startService(new Intent(appContext, ALCoreService.class));
        // True clears the manual-stop flag and turns auto restart back on. False, as used by
        // ALMasterService, changes no preferences.
        if (instantOn) {
            // Set the service to start automatically
            SharedPreferences preferences = android.preference.PreferenceManager.getDefaultSharedPreferences(appContext);
            // Set the service to start at reboot
            preferences.edit().putBoolean("PREF_MANUAL_STOPPED", false).commit();
            preferences.edit().putBoolean("PREF_AUTO_REBOOT_ON", true).commit();
        }
    }

    protected final void stopCoreService() {
        appContext.stopService(new Intent(appContext, ALCoreService.class));
        // Set the service *not* to start automatically
        SharedPreferences preferences = android.preference.PreferenceManager.getDefaultSharedPreferences(appContext);
        // Only PREF_AUTO_REBOOT_ON changes here. PREF_MANUAL_STOPPED, which ALMasterService
        // checks, stays as it was.
        preferences.edit().putBoolean("PREF_AUTO_REBOOT_ON", false).commit();
    }

    public RawDataStore getDBHelper() {
        return dbHelper;
    }

    /**
     * Return a instance of ProfileManager
     *
     * @return an ProfileManager instance
     */
    public ALProfileManager getProfileManager() {
        return profileManager;
    }

    /**
     * Return a instance of PlaceManager
     *
     * @return an PlaceManager instance
     */
    public ALPlaceManager getPlaceManager() {
        return placeManager;
    }

    /**
     * Return a instance of MotionManager
     *
     * @return an ALMotionManager instance
     */
    public ALMotionManager getMotionManager() {
        return motionManager;
    }

    public DataPipeline getNetworkManager() {
        return networkManager;
    }

    public TrackingState getCredential() {
        return credential;
    }

    public ALDeviceInfo getDevice() {
        return deviceInfo;
    }

    public NetworkClient getAsynNetworkRunner() {
        return asyncRunner;
    }

    public boolean isServiceRunning() {

        // Reflects the flag that ALCoreService sets in onCreate and clears in onDestroy.
        return StateFlags.serviceRunning.get();
    }

    /**
     * Teardown the SDK: calls logout and drops the singleton instance. A new one is set up when init is called again
     */
    public void teardown() {
        // logout swallows its own failures, so the instance is always dropped.
        logout();
        instance = null;
    }

    /**
     * Attempt to flush out current data that is not uploaded to server.
     */
    public void flush() {
        if (networkManager != null) {
            networkManager.signal();
        }
    }

    /**
     * Return the current SDK version
     *
     * @return current SDK version
     */
    public String version() {
        return "0.5";
    }

    /**
     * Register mobile app to the service
     *
     * @param appId    mobile app ID
     * @param apiKey   mobile app API key
     * @param listener event listener from app to notify the result of registration
     */
    public void register(final int appId, final String apiKey, final ALEventListener listener) {

        // Argument checks throw synchronously, before any network work.
        if (apiKey == null || apiKey.trim().length() == 0) {
            throw new InvalidParameterException("apiKey can not be empty");
        }

        if (listener == null) {
            throw new InvalidParameterException("ALEventListener can not be empty");
        }

        // The salt is the current time in milliseconds as decimal text. The same salt is signed
        // and sent.
        String salt = String.valueOf(System.currentTimeMillis());
        try {
            String signature = DeviceIdHelper.createSignature(String.valueOf(appId), apiKey, salt);

            Bundle param = new Bundle();
            param.putString("appId", String.valueOf(appId));
            param.putString("sig", signature);
            param.putString("salt", String.valueOf(salt));

            // The request runs asynchronously, and the result reaches the listener through the
            // handler. If building the signature throws, only a stack trace is printed and the
            // listener is never called.
            asyncRunner.request("/user/register/", param, "POST", new RegistrationResponseHandler(this, listener));

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }

    /**
     * Login an user in mobile app
     *
     * @param uid app user ID
     * @param appId mobile app ID
     * @param apiKey mobile app API key
     * @param listener event listener from app to notify the result of authentication
     */
    public void authenticate(String uid, int appId, final String apiKey, final ALEventListener listener) {
        if (uid == null || uid.trim().length() == 0) {
            throw new InvalidParameterException("UID can not be empty");
        }

        if (apiKey == null || apiKey.trim().length() == 0) {
            throw new InvalidParameterException("apiKey can not be empty");
        }

        if (listener == null) {
            throw new InvalidParameterException("ALEventListener can not be empty");
        }

        String salt = String.valueOf(System.currentTimeMillis());

        try {
            String signature = DeviceIdHelper.createSignature(String.valueOf(appId), apiKey, salt);

            Bundle param = new Bundle();
            param.putString("uid", uid);
            param.putString("appId", String.valueOf(appId));
            param.putString("sig", signature);
            param.putString("salt", String.valueOf(salt));

            asyncRunner.request("/user/authenticate/", param, "POST", new AuthNetworkHandler(this, listener));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }


    /**
     * Logout an user: resets the account and clears the local database
     */
    public void logout() {

        // Every exception is swallowed, so a failure after the account reset leaves the database
        // rows in place without notice.
        try {
            // preference / account info
            profileManager.resetAccount();
            if (dbHelper != null) {
                dbHelper.deleteAll();
                dbHelper.clearCache();
            }

        } catch (Exception ex) {
        }
    }

}
