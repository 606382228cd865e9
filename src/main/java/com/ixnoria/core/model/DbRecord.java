package com.ixnoria.core.model;

import android.database.Cursor;

import com.ixnoria.util.Encryptor;

public final class DbRecord extends BaseData {
	public int signalStrength;

	public int state;

	public int cellType;

	public int sourceId;

	public String label;

	public String extra;

	public int rank;

	public String note;

	public int cellId;

	/**
	 * Decrypts column 1 of the current row. Any failure is printed and yields null.
	 */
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
		// These defaults mark fields as unset, and strings start empty rather than null.
		signalStrength = -99999;
		state = -1;
		label = "";
		extra = "";
		rank = -1;
		note = "";
	}

	/**
	 * Constructor
	 */
	public DbRecord(int x, int y, int timestamp, int mode, int height,
			int width, int threshold, int state, int count, int cellType,
			int sourceId, int cellId, String label, String extras, int rank,
			String note) {
		super();
		// BaseData fields are assigned after super(), replacing its defaults such as threshold 30.
		this.x = x;
		this.y = y;
		this.timestamp = timestamp;
		this.mode = mode;
		this.height = height;
		this.width = width;
		this.threshold = threshold;
		// This constructor uses -1 here, not the -99999 of the no-arg constructor.
		signalStrength = -1;
		this.state = state;
		this.count = count;

		this.cellType = cellType;
		this.sourceId = sourceId;
		this.cellId = cellId;
		this.label = label;
		this.extra = extras;
		this.rank = rank;
		this.note = note;
	}

}
