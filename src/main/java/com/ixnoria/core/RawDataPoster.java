package com.ixnoria.core;

import android.database.Cursor;
import android.os.Bundle;
import android.util.Base64;

import com.ixnoria.net.IxnoriaLog;
import com.ixnoria.core.model.DbRecord;
import com.ixnoria.util.Encryptor;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads all stored rows, posts them in gzip+Base64 batches of up to 200 and deletes the id range
 * that was read.
 */
public final class RawDataPoster {
  private static RawDataStore store;

  public static void setStore(RawDataStore store) {
    RawDataPoster.store = store;
  }

  /**
   * Class-level lock, so only one upload pass runs at a time.
   */
  synchronized public static void postPendingRows() {
    Cursor cursor = null;

    try {
      cursor = store.queryRows();

      try {
        SharedState.pendingCallback = Encryptor.getInstance(false);
      } catch (Exception e) {
        IxnoriaLog.log("ALPostData", e.getMessage());
        return;
      }

      if (cursor != null) {
        int numRows = cursor.getCount();
        cursor.moveToFirst();
        int invalidRows = 0;
        int maxBatchSize = 200;
        boolean error = false;
        int max_id = Integer.MIN_VALUE;
        int min_id = Integer.MAX_VALUE;
        int currentBatchRows = 0;
        long currentTime = System.currentTimeMillis();
        ArrayList dataArray = new ArrayList();

        int i = 0;
        while (i < numRows) {
          // The row is read and the cursor advanced before validation, so an invalid row is
          // skipped but still counted.
          String jsonStr = DbRecord.readColumn(cursor, SharedState.pendingCallback);
          int id = cursor.getInt(0);

          i++;
          cursor.moveToNext();

          if (jsonStr != null && isValidJson(jsonStr)) {
            dataArray.add(jsonStr);
            currentBatchRows++;
          } else {
            invalidRows++;
          }

          // min and max include invalid rows, so those are deleted along with the posted ones.
          if (id > max_id) max_id = id;
          if (id < min_id) min_id = id;

          // A failed batch stops the scan; rows not yet read stay in the table.
          if (currentBatchRows >= maxBatchSize) {
            if (postBatch(dataArray, invalidRows)) {

              SharedState.counter += dataArray.size();
              EventBuffer.addEntry(currentTime, MotionType.LOCKED, invalidRows);
              invalidRows = 0;
              currentBatchRows = 0;
              dataArray.clear();

            } else {
              error = true;
              break;
            }
          }
        }

        // Any rows left under the 200 limit are posted as a final batch.
        if (!error && currentBatchRows > 0) {
          if (postBatch(dataArray, invalidRows)) {
            EventBuffer.addEntry(currentTime, MotionType.LOCKED, invalidRows);
            SharedState.counter += dataArray.size();

          } else {
            error = true;
          }
        }

        // After a failure, rows are kept until pendingCount (raised on server error_code 2)
        // exceeds 2; after that the read range is deleted anyway.
        if (error && SharedState.pendingCount <= 2) return;    // something wrong, wait for next session

        // Every row read is deleted, a single one (min equals max) included.
        if (min_id <= max_id) {
          String whereClause = " id >=" + min_id + " AND id <=" + max_id;
          store.deleteWhere(whereClause);
          SharedState.pendingCount = 0;
        }

      }

    } catch (Exception e) {
      e.printStackTrace();
      IxnoriaLog.log("ALPostData", e.getMessage());
    } finally {
      if (cursor != null) cursor.close();
    }
  }

  /**
   * Only checks that the text parses as a JSON object.
   */
  private static boolean isValidJson(String str) {
    try {
      new JSONObject(str);
      return true;
    } catch (JSONException e) {
      e.printStackTrace();
      return false;
    }
  }

  /**
   * The body is the list's toString, e.g. [a, b], gzipped and then Base64 encoded; Base64.DEFAULT
   * inserts line breaks.
   */
  private static boolean postBatch(ArrayList values, int invalidCount) {
    String post_str = values.toString();
    boolean success = false;

    // Compress the data - gzip it.
    ByteArrayOutputStream gzipBuffer = new ByteArrayOutputStream();
    String postData = null;

    try {
      GZIPOutputStream zipStream = new GZIPOutputStream(gzipBuffer);
      // getBytes uses the platform default charset.
      zipStream.write(post_str.getBytes());
      zipStream.flush();
      // close writes the gzip trailer, so toByteArray must come after it.
      zipStream.close();

      byte[] output = gzipBuffer.toByteArray();
      int encType = Base64.DEFAULT;

      postData = Base64.encodeToString(output, encType);

      Bundle bundle = new Bundle();
      bundle.putString("userId", String.valueOf(TrackingState.getInstance().userId));
      bundle.putString("token", TrackingState.getInstance().token);
      bundle.putString("deviceId", String.valueOf(TrackingState.getInstance().deviceId));
      bundle.putString("data", postData);
      bundle.putString("realTime", StateFlags.realTime.get() ? "1" : "0");
      bundle.putString("postTime", String.valueOf(System.currentTimeMillis() / 1000));

      if (invalidCount > 0) {
        bundle.putString("errorCount", String.valueOf(invalidCount));
      }

      String response = SharedState.helper.request("/raw/save/secure/", bundle, "POST");
      // A null response leaves success false; a body without status counts as an error.
      if (response != null) {
        JSONObject responseObj = new JSONObject(response);
        String status = responseObj.optString("status", "error");

        // realTime is reset after any reply, ok or not.
        StateFlags.realTime.set(false);

        if (!status.equalsIgnoreCase("ok")) {
          int errorCode = responseObj.optInt("error_code", -1);
          // error_code 2 raises pendingCount, which postPendingRows checks before deleting after a
          // failure.
          if (errorCode == 2) SharedState.pendingCount++;
        }

        success = status.equalsIgnoreCase("ok");
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    return success;
  }
}
