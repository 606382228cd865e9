package com.ixnoria.user.content;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.ixnoria.core.IntervalConfig;
import com.ixnoria.core.TrackingState;
import com.ixnoria.net.HttpHelper;
import com.ixnoria.net.NetworkCallback;
import com.ixnoria.net.NetworkClient;

import java.io.IOException;

import org.json.JSONObject;

/**
 * Gathers device details, posts them to the config endpoint, and keeps the server-given device id
 * in default shared preferences.
 */
public class ALDeviceInfo implements NetworkCallback {

	// Android OS version string
	public String osVersion;

	// Android OS name
	public String osName;

	// Device maker
	public String maker;

	// Device model
	public String model;

	// Device's GUID
	public String GUID;

	// HTTP user agent string
	public String userAgent;

	// Device Mobile Country Code
	public String mcc;

	// Device Mobile Network Code
	public String mnc;

	// Application Context
	private Context context;

	// Application Store (to save device id in there)
	private TrackingState store;

	// Network Handler
	private NetworkClient requester;

	// Time of the last call to sync config
	private long lastSyncTime = 0;

	// Device ID
	public long deviceId = -1;

	// configuration values
	public class Config {
		// config version
		public int version;
	}

	public Config mConfig = new Config();

	// TAG
	private static final String TAG = ALDeviceInfo.class.getSimpleName();

	public ALDeviceInfo(Context context, TrackingState store,
			NetworkClient requester) {
		// save the context
		this.context = context;
		this.store = store;
		this.requester = requester;

		// Get the device parameters
		final Configuration config = context.getResources().getConfiguration();
		// A 0 in the configuration becomes the string "0".
		this.mcc = String.valueOf(config.mcc);
		this.mnc = String.valueOf(config.mnc);
		this.model = android.os.Build.MODEL;
		this.maker = android.os.Build.MANUFACTURER;
		this.userAgent = System.getProperties().getProperty("http.agent");
		this.GUID = com.ixnoria.util.DeviceIdHelper.getGuid(context);
		this.osVersion = android.os.Build.VERSION.SDK;
		this.osName = "Android";

		// Fetch last known device id!
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Stays -1 when no id was saved. store.deviceId mirrors the device id.
		deviceId = preferences.getLong("deviceId", deviceId);
		store.deviceId = deviceId;
	}

	/**
	 * Sync Config values with the tracking server. Collects relevant
	 * information about the device, and sends it to the tracking server.
	 * 
	 * @param userId
	 *            userId to sync configuration with
	 * @param immediately
	 *            whether config should be synced now (otherwise config is
	 *            synced at most once a day).
	 */
	public void syncConfig(long userId, boolean immediately) {
		// immediately bypasses both the one-day gap (86,400,000 ms) and the userId > 0 check.
		// lastSyncTime starts at 0, so the first call with a positive userId syncs. It changes
		// only on a successful response, so failed syncs retry on every call.
		if (immediately
				|| ((System.currentTimeMillis() - lastSyncTime) > (24 * 3600
						* 1000) && userId > 0)) {

			// Collect parameters
			Bundle params = new Bundle();
			params.putString("Guid", this.GUID);
			params.putString("OS-Name", this.osName);
			params.putString("OS-Version", this.osVersion);
			params.putString("Make", this.maker);
			params.putString("Model", this.model);
			params.putString("MNC", this.mnc);
			params.putString("MCC", this.mcc);
			params.putString("Client-Version", "0.5");
			params.putString("Config-Version", String.valueOf(mConfig.version));

			// Send the request!
			requester.request("/user/" + userId + "/config/", params, "POST", this);
		}
	}

	@Override
	public void onComplete(String response) {
		// Parse the response
		try {
			JSONObject all = HttpHelper.parseJson(response);
			// getString throws when status is missing, and the catch then skips every update
			// below.
			if (all.getString("status").equalsIgnoreCase("ok")) {

				JSONObject device = all.optJSONObject("device");
				if (device != null) {

					// Extract the device id
					long deviceId = device.optLong("deviceId", -1);

					// If the there is a valid device id, store it
					if (deviceId > 0) {

						// Save it to the instance
						this.deviceId = deviceId;

						// Save it to the preferences
						SharedPreferences preferences = PreferenceManager
								.getDefaultSharedPreferences(context);
						// commit writes synchronously before returning.
						preferences.edit().putLong("deviceId", this.deviceId)
								.commit();

						// Pass it on to the store
						store.deviceId = this.deviceId;
					}
				}

				JSONObject config = all.optJSONObject("config");
				if (config != null) {
					// getInt throws when minDist is missing. The device id is then already saved,
					// but lastSyncTime is not updated.
					IntervalConfig.intervalScale = config.getInt("minDist");
				}

				// Update the last sync time
				lastSyncTime = System.currentTimeMillis();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Transport failures only print and leave lastSyncTime alone, so the next call tries again.
	 */
	@Override
	public void onMalformedURLException(Exception e) {
		e.printStackTrace();
	}

	@Override
	public void onIOException(IOException e) {
		e.printStackTrace();
	}
}
