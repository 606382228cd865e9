package com.ixnoria.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class ConnectivityState {
  private ConnectivityManager manager;
  private NetworkInfo wifiInfo;
  private NetworkInfo mobileInfo;
  private NetworkInfo wimaxInfo;
  private String logTag = "ALConnectivity";
  private static ConnectivityState instance;

  /**
   * Created once on first call; contexts passed later are ignored.
   */
  public static ConnectivityState getInstance(Context context) {
    if (instance == null)
      instance = new ConnectivityState(context);

    return instance;
  }

  private ConnectivityState(Context context) {
    manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    refresh();
  }

  /**
   * Values are a snapshot; call again to reread network state.
   */
  public final void refresh() {
    wifiInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
    mobileInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
    wimaxInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);

    // Priority is wifi, mobile, then WiMAX, giving connectionType 7, 6 or 8, and 5 when none is
    // connected. A null info means that type is absent.
    if (wifiInfo != null && wifiInfo.isConnected())
      StateFlags.connectionType = 7;
    else if (mobileInfo != null && mobileInfo.isConnected())
      StateFlags.connectionType = 6;
    else if (wimaxInfo != null && wimaxInfo.isConnected())
      StateFlags.connectionType = 8;
    else
      StateFlags.connectionType = 5;
  }
}
