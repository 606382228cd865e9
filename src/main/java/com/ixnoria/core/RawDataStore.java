package com.ixnoria.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.ixnoria.net.IxnoriaLog;
import com.ixnoria.core.model.BaseData;
import com.ixnoria.core.model.DbRecord;
import com.ixnoria.util.Encryptor;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * SQLite table of encrypted JSON rows, plus an in-memory list of BaseData samples that
 * getRecentRows searches.
 */
public class RawDataStore extends SQLiteOpenHelper {
  private static final String logTag = RawDataStore.class.getSimpleName();
  private ContentValues values;
  private SQLiteDatabase db;
  private Encryptor encoder = null;

  private static final int DB_VERSION  = 2;
  private static final String DB_NAME = "cobra";
  private static final String TABLE_NAME = "raw_data";

  /**
   * Memory-only cache filled by addSample; getRecentRows reads this list, never the table.
   */
  private ArrayList rowCache;
  private static final int RAM_CACHE_SIZE = 500;

  public RawDataStore(Context context) {
    super(context, DB_NAME, null, DB_VERSION);
    rowCache = new ArrayList();
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    try {
      db.execSQL("create table if not exists " + TABLE_NAME + " (id INTEGER PRIMARY KEY, row TEXT);");
    } catch(Exception e) {
      IxnoriaLog.log(logTag, e.getMessage());
    }
  }

  synchronized public final void setDatabase(SQLiteDatabase db) {
    this.db = db;
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // Any version change drops the table and recreates it, so all stored rows are lost on upgrade.
    db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    onCreate(db);
  }

  public final void addSample(int latE6, int lngE6, int timestamp, int speedE3, int accuracyE3, int gpsState, int locType) {
    BaseData sample = new BaseData(latE6, lngE6, timestamp, speedE3, accuracyE3, gpsState, locType);
    rowCache.add(sample);
  }

  public final void trimCache() {
    int oldSize = rowCache.size();
    // Removes the oldest entries from the front until 500 remain; e.g. 620 entries lose the first
    // 120.
    if (oldSize > RAM_CACHE_SIZE) {
      int deleted = oldSize - RAM_CACHE_SIZE;

      for (int i = 0; i < deleted; i++)
        rowCache.remove(0);
    }
  }

  public final void clearCache() {
    rowCache.clear();
  }

  /**
   * Closes and forgets the handle given to setDatabase; inserts and deletes need a new one set
   * first.
   */
  synchronized public void close() {
    if (db != null) {
      db.close();
      db = null;
    }
  }

  public final long insertRow(DbRecord data) {
    JSONObject json = new JSONObject();

    try {
      json.put("logTime",  data.timestamp);
      json.put("sampleTime",  data.sampleTime);
      json.put("latE6",  data.latE6);
      json.put("lngE6",  data.lngE6);
      json.put("accuracyE3",  data.accuracyE3);
      json.put("speedE3",  data.speedE3);
      json.put("locType",  data.locType);
      json.put("gpsState",  data.gpsState);
      json.put("reasonCode",  data.reasonCode);
      json.put("reason2",  data.reason2);
      json.put("thread",  data.thread);
      json.put("electricCurrent",  data.electricCurrent);
      json.put("batteryLevel",  data.batteryLevel);
      json.put("wifi",  data.wifi);
      json.put("motion",  data.motion);
      json.put("clientState",  data.clientState);
      json.put("event",  data.event);

      // The single ContentValues field is reused and cleared on each call rather than reallocated.
      if (values == null) {
        values = new ContentValues();
      } else {
        values.clear();
      }

      // Nothing is written when no encryptor can be obtained; -1 is returned then and on any other
      // failure.
      try {
        encoder = Encryptor.getInstance(false);
      } catch (Exception e) {
        IxnoriaLog.log(logTag, e.getMessage());
        return -1;
      }

      // Only the encrypted JSON text is stored in the row column; SQLite assigns the id.
      String encryptedRow = encoder.encrypt(json.toString());
      values.put("row", encryptedRow);
      return db.insert(TABLE_NAME, null, values);
    } catch (Exception e) {
      IxnoriaLog.log(logTag, "insertRow error: " + e.getMessage());
      return -1;
    }
  }

  public final int deleteAll() {
    int count = db.delete(TABLE_NAME, null, null);
    return count;
  }

  /**
   * where is raw SQL with no bound arguments; a null where deletes every row.
   */
  public final int deleteWhere(String where) {
    int count = db.delete(TABLE_NAME, where, null);
    return count;
  }

  private static final String[] COLUMNS = new String[]{"id", "row"};

  /**
   * Rows come back in ascending id order; null is returned if the query throws.
   */
  public final Cursor queryRows() {
    Cursor cursor = null;
    String orderBy = "id";

    try {
      cursor = db.query(false, TABLE_NAME, COLUMNS, null, null, null, null, orderBy, null);
    } catch (Exception e) {
      e.printStackTrace();
      Log.e("Exception to get cursor from table:" + TABLE_NAME, e.getMessage());
    }

    return cursor;
  }

  /**
   * The window is (now - tspan, now) in seconds with both ends excluded; gpsOnly keeps only rows
   * whose locType is 30.
   */
  public final ArrayList getRecentRows(int tspan, boolean gpsOnly) {
    int endTime = (int) (System.currentTimeMillis() / 1000);
    int startTime = endTime - tspan;

    ArrayList results = new ArrayList();

    for (int i = 0; i < rowCache.size(); i++) {
      BaseData row = (BaseData) rowCache.get(i);
      if (row.timestamp > startTime && row.timestamp < endTime) {
        if (!gpsOnly || row.locType == 30)
          results.add(row);
      }
    }

    return results;
  }
}
