/*
 * Reads the battery charge level from the sticky battery-changed intent, first in the constructor
 * and again in getLevel whenever the cached value is negative.
 */
package com.ixnoria.core.cell;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

public class BatteryMonitor {
    private Context context = null;

    private BatteryReceiver receiver = null;

    private Intent batteryStatus = null;

    public int level = -1;

    private static final String TAG = BatteryMonitor.class.getSimpleName();

    public final int getLevel() {
        // A failed read stores -1, so the next call retries; a stored level of 0 is kept.
        if (level < 0) {
            level = readBatteryLevel();
        }
        return level;
    }

    private int readBatteryLevel() {
        int level = -1;
        try {
            batteryStatus = context.registerReceiver(receiver,
                    new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (batteryStatus != null) {
                level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            }
        } catch (Exception e) {
            level = -1;
        }
        return level;
    }

    /**
     * constructor
     */
    public BatteryMonitor(Context context) {
        // The context and receiver must be set before the first read, which uses both.
        this.context = context;
        receiver = new BatteryReceiver(this);
        level = readBatteryLevel();
    }

}
