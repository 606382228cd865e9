/*
 * Extends BaseData with battery, thread, reason, wifi, motion, client-state and event fields for
 * one stored record. readColumn decrypts the cursor's second column and returns null if reading or
 * decrypting throws.
 */
package com.ixnoria.core.model;

import android.database.Cursor;

import com.ixnoria.util.Encryptor;

public final class DbRecord extends BaseData {
	public int electricCurrent;

	public int batteryLevel;

	public int thread;

	public int reasonCode;

	public String wifi;

	public String motion;

	public int clientState;

	public String event;

	public int reason2;

	public static String readColumn(Cursor cur, Encryptor crypto) {
		String column = null;
		try {
			column = crypto.decrypt(cur.getString(1));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return column;
	}

	/**
	 * Constructor
	 */
	public DbRecord() {
		super();
		// Marks unset values: current -99999, battery and client state -1, and empty strings for
		// wifi, motion and event.
		electricCurrent = -99999;
		batteryLevel = -1;
		wifi = "";
		motion = "";
		clientState = -1;
		event = "";
	}

	/**
	 * Constructor
	 */
	public DbRecord(int latE6, int lngE6, int timestamp, int sampleTime, int accuracyE3,
			int speedE3, int gpsState, int batteryLevel, int locType, int thread,
			int reasonCode, int reason2, String wifi, String motion, int clientState,
			String event) {
		super();
		// BaseData fields are assigned after super(), replacing its defaults such as gpsState 30.
		this.latE6 = latE6;
		this.lngE6 = lngE6;
		this.timestamp = timestamp;
		this.sampleTime = sampleTime;
		this.accuracyE3 = accuracyE3;
		this.speedE3 = speedE3;
		this.gpsState = gpsState;
		// This constructor takes no current value, so electricCurrent is set to -1 rather than the
		// -99999 used by the empty constructor.
		electricCurrent = -1;
		this.batteryLevel = batteryLevel;
		this.locType = locType;

		this.thread = thread;
		this.reasonCode = reasonCode;
		this.reason2 = reason2;
		this.wifi = wifi;
		this.motion = motion;
		this.clientState = clientState;
		this.event = event;
	}

}
