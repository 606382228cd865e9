package com.ixnoria.core;

import android.location.Location;
import android.location.LocationManager;

import java.util.TimerTask;

final class GpsHeartbeatTask extends TimerTask {
  private ALCoreService service;

  GpsHeartbeatTask(ALCoreService service) {
    this.service = service;
  }

  @Override
  public final void run() {
    Location location = service.locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
    if (location != null) {
      long fixTime = location.getTime();
      // Freshness is only logged and does not affect the removal below.
      int diff = (int) (System.currentTimeMillis() - fixTime);

      // get fix time cross day - add 1 day
      if (diff < -43200000) diff += 86400000;
      String msg = "gps hearbeat clear: freshness = " + diff + "ms";
    }

    // GPS updates are removed whether or not a last known fix exists.
    service.removeGpsUpdates();
  }
}
