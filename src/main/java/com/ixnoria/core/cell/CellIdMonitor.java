package com.ixnoria.core.cell;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.ixnoria.core.ALCoreService;
import com.ixnoria.core.StateFlags;
import com.ixnoria.core.model.GeoPoint;

import java.util.HashMap;

/**
 * Singleton that records every cell it sees in lastSeenCells. Live changes arrive through a
 * separate CellLocationListener, which is registered in the constructor.
 */
public class CellIdMonitor extends PhoneStateListener {
    /**
     * context of the service
     */
    private Context context = null;

    /**
     * telephony manager
     */
    private TelephonyManager telephony = null;

    /**
     * cell location listener
     */
    private CellLocationListener cellListener = null;

    /**
     * single instance of itself
     */
    private static CellIdMonitor instance = null;

    /**
     * Maps a cell id string to a ScanSample whose value counts sightings. CellLocationListener
     * reads and updates this map directly.
     */
    HashMap lastSeenCells;
    ALCoreService service;

    private static final String TAG = CellIdMonitor.class.getSimpleName();
    /**
     * Record the cell id and decide whether it should be logged: only a cell
     * seen for the first time, outside the five minutes after the given time,
     * and not the very first cell is logged.
     */
    private boolean shouldLogCell(String cellId, long t, GeoPoint location) {
        boolean ret = false;
        // Counted before the put below, so zero means no cell has been recorded yet.
        int cellCount = lastSeenCells.keySet().size();
        int totalCount = 0;
        try {
            // For an unknown id the lookup gives null and the cast access throws. The catch leaves
            // totalCount at 0, so it becomes 1 on a first sighting.
            totalCount = ((ScanSample) lastSeenCells.get(cellId)).value;
        } catch (Exception e) {
        }
        totalCount++;
        long current = System.currentTimeMillis();
        // The sample is stored even when this method returns false, so a later sighting of the
        // same id counts as a repeat.
        lastSeenCells.put(cellId, new ScanSample(this, t, location, totalCount));
        if (cellCount == 0)
            return ret;

        // skip if the given time lies within the last five minutes
        if (current - t < 300000) {
            return false;
        }

        // check if it's new

        if (totalCount > 1) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * constructor
     */
    private CellIdMonitor(ALCoreService service) {
        context = service.appContext;
        this.service = service;
        telephony = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        // The map exists before listen, which may deliver the current cell at once.
        lastSeenCells = new HashMap();
        cellListener = new CellLocationListener(this);
        telephony.listen(cellListener, PhoneStateListener.LISTEN_CELL_LOCATION);

        // log current cell id
        String currCellId = "";
        GeoPoint location = null;
        // Phone types 1 and 2 are GSM and CDMA. The GSM id is "cid-lac", but the CDMA id is
        // "networkId-baseStationId". Other types, or a null cell location, keep the empty id.
        if (telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
            GsmCellLocation cellLocation = (GsmCellLocation) telephony
                    .getCellLocation();
            if (cellLocation != null) {
                int cid = cellLocation.getCid();
                int lac = cellLocation.getLac();
                currCellId = "" + cid + "-" + lac;
            }
        } else {
            if (telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
                CdmaCellLocation cellLocation = (CdmaCellLocation) telephony
                        .getCellLocation();
                if (cellLocation != null) {
                    int cid = cellLocation.getBaseStationId();
                    int lac = cellLocation.getNetworkId();
                    currCellId = "" + lac + "-" + cid;

                    double lat = cellLocation.getBaseStationLatitude();
                    double longi = cellLocation.getBaseStationLongitude();

                    location = new GeoPoint((int) (lat / 1e6),
                            (int) (longi / 1e6));
                }
            }
        }

        boolean shouldLog = shouldLogCell(currCellId, service.getLastHeartbeat(), location);
        // Tracking is forced on only when the GPS state is 10 and shouldLogCell accepted the cell.
        if (this.service.getGpsState() == 10 && shouldLog == true)

        {
            StateFlags.newCellSeen.set(true);
        }
    }

    /**
     * get instance, singleton pattern
     */
    public static CellIdMonitor getInstance(ALCoreService service) {
        // Later calls ignore their service argument and return the first instance.
        if (instance == null) {
            instance = new CellIdMonitor(service);
        }
        return instance;
    }

    /**
     * clear all cached cell ids
     */
    public final void clearCells() {
        lastSeenCells.clear();
    }

    /**
     * Stops cell callbacks and drops recorded cells. The instance is kept, so getInstance will not
     * register the listener again.
     */
    public final void stopMonitoring() {
        lastSeenCells.clear();
        telephony.listen(cellListener, PhoneStateListener.LISTEN_NONE);
    }
}
