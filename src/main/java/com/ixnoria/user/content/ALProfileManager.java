/*
 * Keeps the signed-in account in the shared TrackingState and in the default SharedPreferences,
 * with the token encrypted by an Encryptor built from a fixed key. loadAccount restores the fields
 * at start-up, parseAndSaveAccount and saveAccount store a login reply, and resetAccount clears
 * the saved ids and token. Every write uses commit(), which writes synchronously. If the Encryptor
 * cannot be built, cipher stays null, and each later encrypt or decrypt call throws inside its try
 * block and is only logged.
 */
package com.ixnoria.user.content;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ixnoria.core.TrackingState;
import com.ixnoria.util.Encryptor;
import com.ixnoria.util.log.LoggerFactory;

import org.json.JSONObject;

public class ALProfileManager {
	private static final String TAG = ALProfileManager.class.getSimpleName();
	private Context context;
	private String uid;
	private long lastLoginTime;
	private long registerTime;
	private TrackingState account;

	private final String cipherKey = "YOUR_CIPHER_KEY";
	private Encryptor cipher = null;

	public ALProfileManager(Context ctx, TrackingState account) {
		this.context = ctx;
		this.account = account;
		try {
			cipher = new Encryptor(cipherKey);
		} catch (Exception e) {
			LoggerFactory.getLogger().logException(4, TAG, e, "");
		}
	}

	public String getUid() {
		return uid;
	}

	/**
	 * Changes the value in memory only; setUID also writes it to preferences.
	 */
	public void setUid(String uid) {
		this.uid = uid;
	}

	public long getLastLoginTime() {
		return lastLoginTime;
	}

	public void setLastLoginTime(long lastLoginTime) {
		this.lastLoginTime = lastLoginTime;
	}

	/**
	 * account.token is set before encrypting, so it holds the new token even when encryption
	 * throws; in that case an empty string is saved in its place.
	 */
	public void setToken(String token) {
		String encryptedToken = "";
		try {
			account.token = token;
			encryptedToken = cipher.encrypt(token);
		} catch (Exception e) {
			LoggerFactory.getLogger().logException(4, TAG, e, "");
		}
		PreferenceManager.getDefaultSharedPreferences(context)
				.edit()
				.putString("token", encryptedToken)
				.commit();
	}

	public long getRegisterTime() {
		return registerTime;
	}

	public void setRegisterTime(long registerTime) {
		this.registerTime = registerTime;
	}

	public void setUsername(String username) {
		account.username = username;
		PreferenceManager.getDefaultSharedPreferences(context)
				.edit()
				.putString("username", username)
				.commit();
	}

	/**
	 * Unlike setUid, this also persists the uid.
	 */
	public void setUID(String uid) {
		this.uid = uid;
		PreferenceManager.getDefaultSharedPreferences(context)
				.edit()
				.putString("uid", uid)
				.commit();
	}

	public void loadAccount() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		account.username = prefs.getString("username", "");
		// Missing ids load as -1, a missing uid as null, and missing times as 0.
		account.userId = prefs.getLong("userid", -1);
		account.deviceId = prefs.getLong("deviceId", -1);
		String encryptedToken = prefs.getString("token", "");
		registerTime = prefs.getLong("register_time", 0);
		uid = prefs.getString("uid", null);
		lastLoginTime = prefs.getLong("last_login_time", 0);

		// A saved token means a saved account, so rows can be encrypted again, as after sign-in.
		try {
			// If decrypt throws, account.token and the ready flag keep their earlier values.
			account.token = cipher.decrypt(encryptedToken);
			Encryptor.setReady(true);
		} catch (Exception e) {
			LoggerFactory.getLogger().logException(4, TAG, e, "");
		}

	}

	public void parseAndSaveAccount(JSONObject jsonData) {
		String uid = jsonData.optString("uid", "");
		JSONObject userData = jsonData.optJSONObject("user");
		if (userData != null) {
			String username = userData.optString("username", "");
			// userid and joindate arrive as strings and are parsed as longs; a non-numeric value
			// throws NumberFormatException out of this method. Without a "user" object nothing is
			// saved.
			String userId = userData.optString("userid", "-1");
			String token = userData.optString("token", "");
			long joindate = Long.parseLong(userData.optString("joindate", "0"));

			saveAccount(uid, username, token, Long.valueOf(userId), joindate);
			try {
				Encryptor.setReady(true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * In-memory fields change only for non-null strings, a positive userId and a positive
	 * registerTime; lastLoginTime is always set to now.
	 */
	public void saveAccount(String uid, String username, String token, long userId, long registerTime) {
		if (username != null) {
			this.account.username = username;
		}
		if (userId > 0) {
			this.account.userId = userId;
		}
		if (token != null) {
			this.account.token = token;
		}

		if (uid != null) {
			this.uid = uid;
		}

		lastLoginTime = System.currentTimeMillis();
		if (registerTime > 0) {
			this.registerTime = registerTime;
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		// Preferences take the raw arguments, not the guarded fields: userId -1 leaves
		// account.userId unchanged yet stores -1, while register_time uses the kept in-memory
		// value.
		prefs.edit().putString("username", username)
				.putLong("userid", userId)
				.putString("uid", uid)
				.putLong("last_login_time", lastLoginTime)
				.putLong("register_time", this.registerTime)
				.putBoolean("PREF_AUTO_REBOOT_ON", true)
				.commit();
		try {
			// The token goes in a second commit; if encryption throws, the fields above are
			// already saved and the earlier token stays in preferences.
			String encryptedToken = cipher.encrypt(token);

			prefs.edit().putString("token", encryptedToken).commit();

		} catch (Exception e) {
			LoggerFactory.getLogger().logException(4, TAG, e, "");
		}
	}

	/**
	 * Removes only uid, token and userid, each in its own commit; username and both times stay
	 * saved.
	 */
	public void resetAccount() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().remove("uid").commit();
		prefs.edit().remove("token").commit();
		prefs.edit().remove("userid").commit();
		prefs.edit().putBoolean("PREF_AUTO_REBOOT_ON", false).commit();

		this.uid = null;
		this.account.reset();
	}



}
