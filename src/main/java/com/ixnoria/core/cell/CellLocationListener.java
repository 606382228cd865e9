/*
 * Counts each cell location change in the owner's lastSeenCells map, keyed by the location's
 * string form. When a new cell is seen and it is not the first one, this starts network listening
 * on the service and records the start time.
 */
package com.ixnoria.core.cell;

import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;

import com.ixnoria.core.StateFlags;

final class CellLocationListener extends PhoneStateListener {

    private CellIdMonitor owner;

    CellLocationListener(CellIdMonitor owner) {
        this.owner = owner;
    }

    @Override
    public final void onCellLocationChanged(CellLocation location) {
        String currCellId = location.toString();
        long current = System.currentTimeMillis();
        if (owner.lastSeenCells.containsKey(currCellId)) {
            int count = ((ScanSample) (owner.lastSeenCells.get(currCellId))).value;
            ((ScanSample) (owner.lastSeenCells.get(currCellId))).value = count + 1;
            ((ScanSample) (owner.lastSeenCells.get(currCellId))).timestamp = current;
        } else {
            owner.lastSeenCells.put(currCellId, new ScanSample(owner, current, null, 1));
            // The first cell ever recorded only seeds the map, so listening starts from the second
            // distinct cell onward.
            if (owner.lastSeenCells.keySet().size() == 1) {
                return;
            }

            owner.service.startNetworkListening();
            StateFlags.networkListeningOn.set(true);
            owner.service.runPendingCheck();
            owner.service.networkStartTime = current;
        }
    }
}
