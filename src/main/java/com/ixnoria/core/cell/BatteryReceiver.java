package com.ixnoria.core.cell;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class BatteryReceiver extends BroadcastReceiver {

    private BatteryMonitor owner;

    BatteryReceiver(BatteryMonitor owner) {
        this.owner = owner;
    }

    public final void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("android.intent.action.BATTERY_CHANGED")) {
        	int level = intent.getIntExtra("level", -1);
            int scale = intent.getIntExtra("scale", -1);
            // Percent of scale, e.g. 45 / 50 gives 90. If both extras are missing, -1 / -1 rounds
            // to 100.
            float fraction = (float)level / (float)scale;
            owner.level = Math.round(fraction * 100.0F);
        }
    }
}
