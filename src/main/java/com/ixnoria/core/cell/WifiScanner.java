/*
 * Scans nearby Wi-Fi networks and sets the wifiEntrance and wifiExit flags from how similar each
 * scan is to recent ones. scan checks that Wi-Fi is on and gets results from collectScanData,
 * sorted strongest first with locally administered BSSIDs removed. updateState then compares them
 * against the earlier scans in the static scanHistory, after which they are stored there and in
 * lastScanResults for toJson. The entrance and exit counters are static and carry over between
 * scans and instances.
 */
package com.ixnoria.core.cell;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.preference.PreferenceManager;

import com.ixnoria.core.StateFlags;
import com.ixnoria.core.model.CircularBuffer;
import com.ixnoria.net.IxnoriaLog;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WifiScanner {

	private static final String TAG = WifiScanner.class.getSimpleName();
	private Context context;
	private SharedPreferences prefs;
	private WifiManager wifiManager;

	/* Entrance certainty: consecutive high-similarity scans, capped at 3. */
	private static int entranceCount = 0;
	/* Exit certainty: lowered by each low-similarity scan, raised by each high-similarity scan, capped at 3. */
	private static int exitCount = 3;

	private int[] similarityHistory = new int[10]; /* Detection history buffer*/

	/**
	 * Created by the constructor with room for 10. Each entry is a map built by collectScanData,
	 * and updateState reads it before the current scan is added.
	 */
	@SuppressWarnings("rawtypes")
	public static CircularBuffer scanHistory;
	/**
	 * Sorted, filtered results of the latest non-empty scan, read by toJson; set to null when
	 * Wi-Fi is off.
	 */
	@SuppressWarnings("rawtypes")
	public static List lastScanResults = null;
	private WifiLock wifiLock;
	private boolean wifiLockHeld;
	private static int lastScanTime = 0;

	private static WifiScanner instance = null;


	/**
	 * Produces {"time": seconds, "scan": [[BSSID, SSID, level], ...]} for at most the first five
	 * results, which are the strongest because collectScanData sorted them. With no results, the
	 * scan array is empty.
	 */
	public static String toJson() {
		JSONObject json = new JSONObject();

		// scan
		JSONArray scanTable = new JSONArray();
		if (lastScanResults != null) {
			for (int i=0; i<lastScanResults.size() && i<5; i++) {
				JSONArray scanTuple = new JSONArray();
				ScanResult r = (ScanResult) lastScanResults.get(i);
				scanTuple.put(r.BSSID);
				try {
					// The SSID is encoded to UTF-8 and decoded again; if encoding fails, a
					// placeholder goes in its place.
					String ssid = new String(r.SSID.getBytes("UTF8"));
					scanTuple.put(ssid);
				} catch (UnsupportedEncodingException e) {
					IxnoriaLog.log(TAG, "wifi utf8 encode error: " + e.toString());
					scanTuple.put("non-utf8 string");
				}
				scanTuple.put(r.level);
				scanTable.put(scanTuple);
			}
		}

		try {
			json.put("time", lastScanTime);
			json.put("scan", scanTable);
		} catch (JSONException e) {
			// not reached: the keys are constant and non-null
		}

		return json.toString();
	}


	/**
	 * Creates the instance on the first call and keeps that call's context; contexts passed later
	 * are ignored.
	 */
	public static WifiScanner getInstance(Context context) {
        if (WifiScanner.instance == null) {
            WifiScanner.instance = new WifiScanner(context);
        }
        return WifiScanner.instance;
    }


    private WifiScanner(Context context) {

        this.context = context;
        this.wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        this.wifiLock = this.wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Cobra");
        this.wifiLockHeld = false;
        /* History of recent scans */
        scanHistory = new CircularBuffer(10);
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * wifiLockHeld keeps acquire and release paired, so repeated calls to either have no further
     * effect.
     */
    public final void acquireWifiLock() {
        if (!this.wifiLockHeld) {
            this.wifiLockHeld = true;
            this.wifiLock.acquire();
        }
    }

    public final void releaseWifiLock() {
        if (this.wifiLockHeld) {
            this.wifiLockHeld = false;
            this.wifiLock.release();
        }
    }

    /**
     * Returns an empty map when connection info or scan results cannot be read, when there are
     * none, or when every result is filtered out. Otherwise the map holds WifiInfo, ScanResults,
     * debug, shortDebug and time in milliseconds.
     */
    private HashMap collectScanData() {
        String logMsg;
        HashMap scanData = new HashMap();
        WifiInfo wifiInfo;
        try {
            wifiInfo = this.wifiManager.getConnectionInfo();
        } catch (Exception exception) {
            logMsg = "wifi scan cannot get connection info: " + exception.toString();
            return scanData;
        }
        String wifiInfoText = wifiInfo.toString();
        logMsg = "Wifi info: " + wifiInfoText;
        List results;
        try {
            results = this.wifiManager.getScanResults();
        } catch (Exception exception) {
            logMsg = "wifi scan cannot get scan results: " + exception.toString();
            return scanData;
        }

        if (results == null || results.size() == 0) {
            return scanData;
        }

        // Sorting first puts the strongest network at index 0, which updateState relies on, and
        // lets shortDebug list the three strongest kept networks.
        Collections.sort(results, new SignalStrengthComparator(this));
        int keptCount = 0;
        int resultCount = 0;
        String shortDebug = "wifi: ";
        String debug = logMsg;
        resultCount = results.size();
        int currentIndex = 0;

        while (currentIndex < resultCount) {
            ScanResult scanResult = (ScanResult) results.get(currentIndex);
            int level = scanResult.level;
            String ssid = scanResult.SSID;
            String bssid = scanResult.BSSID;
            // Drop locally administered BSSIDs (bit 1 of the first octet set)
            if ((2 & Integer.decode((new StringBuilder()).append("0x").append(bssid.substring(0, 2)).toString()).intValue()) == 2) {
                // Example: first octet a6 (166) has bit 1 set and is removed, while ac (172) is
                // kept. The index is not advanced, because the next result shifts into this
                // position.
                results.remove(currentIndex);
                if ((resultCount = results.size()) == 0) {
                    return scanData;
                }
            } else {
                debug = (new StringBuilder()).append(debug).append("\nstrength: ").append(level).append("dBm\t").append(ssid).toString();
                if (keptCount < 3) {
                    shortDebug = (new StringBuilder()).append(shortDebug).append(ssid).append("(").append(level).append("dBm) ").toString();
                }

                keptCount++;
                currentIndex++;
            }
        }

        scanData.put("WifiInfo", wifiInfo);
        scanData.put("ScanResults", results);
        scanData.put("debug", debug);
        scanData.put("shortDebug", shortDebug);
        long now = System.currentTimeMillis();
        scanData.put("time", new Long(now));

        return scanData;
    }

    /**
     * Returns the Euclidean norm of the signal levels while adding each BSSID to the shared set
     * and mapping it to its result. Levels -60 and -80 give sqrt(3600 + 6400) = 100.
     */
    private static float computeVectorNorm(List results, HashSet bssids, HashMap resultsByBssid) {
        if (bssids == null) {
            bssids = new HashSet();
        }
        if (resultsByBssid == null) {
            resultsByBssid = new HashMap();
        }
        Iterator iterator = results.iterator();
        double sumOfSquares = 0.0D;
        while (iterator.hasNext()) {
            ScanResult scanResult = (ScanResult) iterator.next();
            String bssid = scanResult.BSSID;
            bssids.add(bssid);
            resultsByBssid.put(bssid, scanResult);
            int level = scanResult.level;
            int square = level * level;
            sumOfSquares += square;
        }
        return (float) Math.sqrt(sumOfSquares);
    }

    /**
     * Compute the normalized inner product of two vectors of ScanResults, keyed by BSSID.
     *
     * @return Normalized inner product of 2 vectors, or Float.MAX_VALUE if a list is null or has zero norm
     */
    private static float computeSimilarity(List firstScan, List secondScan) {
        if (firstScan == null || secondScan == null) {
            return Float.MAX_VALUE;
        }
        HashSet bssids;
        HashMap firstByBssid;
        HashMap secondByBssid;
        float firstNorm = 0.0F;
        bssids = new HashSet();
        firstByBssid = new HashMap();
        secondByBssid = new HashMap();
        // Passing one set to both calls makes it the union of BSSIDs, but only BSSIDs present in
        // both scans add to the dot product. Example: {A: -60, B: -80} against {A: -60} gives 3600
        // / 100 / 60 = 0.6, and identical scans give 1.
        firstNorm = computeVectorNorm(firstScan, bssids, firstByBssid);
        float secondNorm = computeVectorNorm(secondScan, bssids, secondByBssid);
        if (firstNorm == 0.0F || secondNorm == 0.0F) {
            return Float.MAX_VALUE;
        }
        float dotProduct = 0.0F;
        Iterator iterator = bssids.iterator();
        do {
            if (!iterator.hasNext()) {
                break;
            }
            String bssid = (String) iterator.next();
            ScanResult firstResult = (ScanResult) firstByBssid.get(bssid);
            ScanResult secondResult = (ScanResult) secondByBssid.get(bssid);
            if (firstResult != null && secondResult != null) {
                int product = firstResult.level * secondResult.level;
                dotProduct += product;
            }
        } while (true);
        return dotProduct / firstNorm / secondNorm;
    }

    /**
     * Strongest level in the map's ScanResults, or Integer.MIN_VALUE when the list is missing or
     * empty.
     */
    private static int maxSignalLevel(HashMap scanData) {
        List results;
        Iterator iterator;
        int maxLevel = Integer.MIN_VALUE;
        if ((results = (List) scanData.get("ScanResults")) == null) {
            return Integer.MIN_VALUE;
        }
        iterator = results.iterator();
        do {
            if (!iterator.hasNext()) {
                break;
            }
            ScanResult scanResult = (ScanResult) iterator.next();
            int level = scanResult.level;
            maxLevel = Math.max(maxLevel, level);
        } while (true);
        return maxLevel;
    }


    /**
     * Expects a map with non-empty ScanResults that is not yet in scanHistory, as scan ensures. It
     * compares the scan with each stored one, updates the entrance and exit counters, and sets
     * wifiEntrance and wifiExit.
     */
    private void updateState(HashMap scanData, int currentGpsState) {

        if (scanData == null) {
            return;
        }

        int maxLevel = maxSignalLevel(scanData);
        int historyMaxLevel = Integer.MIN_VALUE;
        int maxLevelGain = Integer.MIN_VALUE;
        float minSimilarity = Float.MAX_VALUE;
		List currentResults;
        float similarityScore = 0.0F;
        int matchCount = 0;

        int totalPairs = 0;

        int stateBufferLength = scanHistory.capacity();
        currentResults = (List) scanData.get("ScanResults");
        // Results are sorted, so index 0 holds the strongest BSSID.
        String strongestBssid = ((ScanResult) currentResults.get(0)).BSSID;
        Long scanTime = (Long) scanData.get("time");
        if (scanTime == null) {
			IxnoriaLog.log(TAG, "Long(time) is null");
            return;
        }
        long scanTimeMillis = scanTime.longValue();
        HashMap historyScan;
        List lastResults;
        Iterator iterator;
		// Slots that are empty, lack a time, or share the current scan's time are not compared and
		// do not count in totalPairs.
		for (int slot = 0; slot < stateBufferLength; slot++) {
			historyScan = (HashMap) scanHistory.get(slot);
			if (historyScan == null) {
				continue;
			}
			Long historyTime = (Long) historyScan.get("time");
			if (historyTime == null) {
				continue;
			}
			if (historyTime == scanTimeMillis) {
				IxnoriaLog.log(TAG, "Long(time) is null");
				continue;
			}
			totalPairs++;
			int historyLevel = maxSignalLevel(historyScan);
			// Stored peaks are capped at -60 dBm before being taken into historyMaxLevel.
			if (historyLevel > -60) {
				historyLevel = -60;
			}
			historyMaxLevel = Math.max(historyMaxLevel, historyLevel);
			maxLevelGain = Math.max(maxLevelGain, historyLevel - maxLevel);
			lastResults = (List) historyScan.get("ScanResults");
			iterator = lastResults.iterator();
			// matchCount counts the stored scans that contain the current strongest BSSID, at most
			// once per scan.
			do {
				if (!iterator.hasNext()) {
					break;
				}
				ScanResult scanResult;
				if (strongestBssid.equals((scanResult = (ScanResult) iterator.next()).BSSID)) {
					matchCount++;
					break;
				}
			} while (true);
			float similarity = computeSimilarity(lastResults, currentResults);
			similarityScore += similarity;
			minSimilarity = Math.min(minSimilarity, similarity);
		}
        // Needs at least one history peak above -80 dBm. With no history, historyMaxLevel stays at
        // Integer.MIN_VALUE.
        if (stateBufferLength > 0 && historyMaxLevel > -80 && currentGpsState == 10){ 
        	StateFlags.networkListeningOn.set(false);
        }

        // With nothing to compare, the average stays 1.0, so a first scan counts as similar:
        // entranceCount goes to 1 and exitCount stays 3.
        float averageSimilarity = 1.0F;
        if (totalPairs > 0) {
            averageSimilarity = similarityScore / totalPairs;
        }

        // Shift the detection history and record the current detection
        for (int t = 0; t < 9; t++) {
            // Shifts the ten-entry record left so this scan's 1 or 0 can be written at the end.
            similarityHistory[t] = similarityHistory[t+1];
        }
        // Above 0.6, both counters rise, up to 3. Otherwise exitCount drops by one and
        // entranceCount restarts at 0. Starting from 3, three dissimilar scans in a row bring
        // exitCount to 0.
        if (averageSimilarity > 0.6F) {
        	similarityHistory[9] = 1;
        	exitCount = Math.min(exitCount + 1, 3);
        	entranceCount = Math.min(entranceCount + 1, 3);
        } else {
        	similarityHistory[9] = 0;
        	exitCount = Math.max(exitCount - 1, 0);
        	entranceCount = 0;
        }

		boolean strongSignal = (maxLevel > -70);
		
		// True when fewer than three stored scans contain the current strongest BSSID.
		boolean lowSimilarity = (matchCount < 3);
		// The GPS state for both decisions below comes from shared preferences under gps_state,
		// with default 30, not from the parameter.
		int gpsState = this.prefs.getInt("gps_state", 30);
		// Exit needs all four conditions and resets entranceCount, so entrance has to build up
		// again from zero.
		if ((exitCount == 0) && (gpsState == 10) && !strongSignal && lowSimilarity) {
			StateFlags.wifiExit.set(true);
			entranceCount = 0;
		} else {
			StateFlags.wifiExit.set(false);
		}

		// Entrance needs three similar scans in a row under GPS state 20, 25 or 30, and it resets
		// exitCount to 3.
		if ((entranceCount == 3) && ((gpsState == 20) || (gpsState == 30) || 
				(gpsState == 25))) {
			StateFlags.wifiEntrance.set(true);
			exitCount = 3;
		} else {
			StateFlags.wifiEntrance.set(false);
		}
    }


    /**
     * Records whether Wi-Fi is off, then collects and evaluates a scan; while Wi-Fi is off,
     * lastScanResults is cleared.
     */
    public final void scan(int gpsState) {
        boolean isWifiEnabled = this.wifiManager.isWifiEnabled();
        if (!isWifiEnabled) {
        	StateFlags.wifiDisabled.set(true);
        } else {
        	StateFlags.wifiDisabled.set(false);
        }

        if(isWifiEnabled) {
            HashMap wifiHashMap = this.collectScanData();
            // A map without time, as collectScanData returns on failure or when no usable results
            // remain, leaves the scan flags and stored results unchanged.
            if (wifiHashMap != null && wifiHashMap.containsKey("time")) {
            	lastScanTime = (int) (((Long)(wifiHashMap.get("time"))) / 1000);
				List results;
				results = (List) wifiHashMap.get("ScanResults");
				if (results == null || results.size() == 0) {
					StateFlags.wifiScanEmpty.set(true);
				} else {
					StateFlags.wifiScanEmpty.set(false);
					// updateState runs before the scan is added to history, so it is never
					// compared with itself.
					updateState(wifiHashMap, gpsState);
					scanHistory.add(wifiHashMap);
					lastScanResults = results;
				}
			}
		} else {
			lastScanResults = null;
		}
	}
}
