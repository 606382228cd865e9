/*
 * Turns each battery-changed broadcast's level and scale into a rounded percentage and writes it
 * into the level field of the BatteryMonitor passed to the constructor.
 */
package com.ixnoria.core.cell;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

final class BatteryReceiver extends BroadcastReceiver {

    private BatteryMonitor owner;

    BatteryReceiver(BatteryMonitor owner) {
        this.owner = owner;
    }

    public final void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
        	int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            // Level 3 of scale 5 gives 0.6, stored as 60.
            float fraction = (float)level / (float)scale;
            owner.level = Math.round(fraction * 100.0F);
        }
    }
}
