package com.ixnoria.core;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;

import java.util.List;

/**
 * Restarts the core service when it is not running and was not stopped manually.
 */
public class ALMasterService extends Service {
    private static final String TAG = ALMasterService.class.getSimpleName();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The super call keeps the default Service start mode.
        int result = super.onStartCommand(intent, flags, startId);

        boolean manualStop;
        long registerTime;

        Context context = ALMasterService.this;

        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        manualStop = defaultSharedPreferences.getBoolean("PREF_MANUAL_STOPPED", false);
        registerTime = defaultSharedPreferences.getLong("register_time", 0);

        // A restart is attempted only when the user has not stopped tracking and a positive
        // register_time is stored.
        if (!manualStop && registerTime > 0) {
            ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            boolean isIxnoriaLive = false;
            // Integer.MAX_VALUE puts no cap on the list. The core service is matched by class name
            // only.
            List<ActivityManager.RunningServiceInfo> tasks = activityManager.getRunningServices(Integer.MAX_VALUE);
            for (ActivityManager.RunningServiceInfo task: tasks) {
                if (task.service != null && ALCoreService.class.getName().equals(task.service.getClassName())) {
                    isIxnoriaLive = true;
                    break;
                }
            }

            if (!isIxnoriaLive) {
                // Passing false leaves the stored preferences untouched.
                Ixnoria.init(getApplication()).startCoreService(false);
            }
        }

        return result;
    }

}
