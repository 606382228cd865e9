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

/**
 * Wi-Fi scanner that compares each new scan with the last ten and sets StateFlags. The static
 * counters outlive any instance.
 */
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

	@SuppressWarnings("rawtypes")
	public static CircularBuffer scanHistory;
	@SuppressWarnings("rawtypes")
	public static List lastScanResults = null;
	private WifiLock wifiLock;
	private boolean wifiLockHeld;
	private static int lastScanTime = 0;

	private static WifiScanner instance = null;


	public static String toJson() {
		JSONObject json = new JSONObject();

		// scan
		JSONArray scanTable = new JSONArray();
		if (lastScanResults != null) {
			// Takes at most five entries. lastScanResults comes from collectScanData, so these are
			// the five strongest access points that were kept.
			for (int i=0; i<lastScanResults.size() && i<5; i++) {
				JSONArray scanTuple = new JSONArray();
				ScanResult r = (ScanResult) lastScanResults.get(i);
				scanTuple.put(r.BSSID);
				try {
					String ssid = new String(r.SSID.getBytes("UTF8"));
					scanTuple.put(ssid);
				} catch (UnsupportedEncodingException e) {
					IxnoriaLog.log2(TAG, "wifi utf8 encode error: " + e.toString());
					scanTuple.put("non-utf8 string");
				}
				scanTuple.put(r.level);
				scanTable.put(scanTuple);
			}
		}

		try {
			// Seconds since the epoch, truncated to int in scan. It stays 0 until the first
			// successful scan.
			json.put("time", lastScanTime);
			json.put("scan", scanTable);
		} catch (JSONException e) {
			// not reached: the keys are constant and non-null
		}

		return json.toString();
	}


	/**
	 * The first context passed is kept. Later calls return the same instance whatever they pass.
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

    public final void acquireWifiLock() {
        // The flag keeps acquire and release paired, so repeated calls do nothing.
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
     * Returns an empty map if connection info or results cannot be read, or if every entry is
     * filtered out. Otherwise the map has WifiInfo, ScanResults (sorted strongest first and
     * filtered in place), debug, shortDebug, and time in milliseconds.
     */
    private HashMap collectScanData() {
        String logMsg;
        HashMap hashmap = new HashMap();
        WifiInfo wifiinfo;
        try {
            wifiinfo = this.wifiManager.getConnectionInfo();
        } catch (Exception exception) {
            logMsg = "wifi scan cannot get connection info: " + exception.toString();
            return hashmap;
        }
        String s = wifiinfo.toString();
        logMsg = "Wifi info: " + s;
        List list;
        try {
            list = this.wifiManager.getScanResults();
        } catch (Exception exception) {
            logMsg = "wifi scan cannot get scan results: " + exception.toString();
            return hashmap;
        }

        if (list == null || list.size() == 0) {
            return hashmap;
        }

        // Sorting before filtering makes shortDebug list the three strongest access points that
        // were kept.
        Collections.sort(list, new SignalStrengthComparator(this));
        int stepSize = 0;
        int l = 0;
        String s1 = "wifi: ";
        String s2 = logMsg;
        l = list.size();
        int currentIndex = 0;

        while (currentIndex < l) {
            ScanResult scanresult = (ScanResult) list.get(currentIndex);
            int j = scanresult.level;
            String s3 = scanresult.SSID;
            String s5 = scanresult.BSSID;
            // Drop locally administered BSSIDs (bit 1 of the first octet set)
            if ((2 & Integer.decode((new StringBuilder()).append("0x").append(s5.substring(0, 2)).toString()).intValue()) == 2) {
                // The index is not advanced, because the removal shifts the next entry into
                // currentIndex.
                list.remove(currentIndex);
                if ((l = list.size()) == 0) {
                    return hashmap;
                }
            } else {
                s2 = (new StringBuilder()).append(s2).append("\nstrength: ").append(j).append("dBm\t").append(s3).toString();
                String s7 = s2;
                if (stepSize < 3) {
                    s1 = (new StringBuilder()).append(s1).append(s3).append("(").append(j).append("dBm) ").toString();
                    s7 = s2;
                }

                stepSize++;
                currentIndex++;
                s2 = s7;
            }
        }

        hashmap.put("WifiInfo", wifiinfo);
        hashmap.put("ScanResults", list);
        hashmap.put("debug", s2);
        hashmap.put("shortDebug", s1);
        long l1 = System.currentTimeMillis();
        hashmap.put("time", new Long(l1));

        return hashmap;
    }

    /**
     * Adds each BSSID to hashset and maps it to its result, then returns the Euclidean norm of the
     * levels. Example: -60 and -80 dBm give sqrt(3600 + 6400) = 100. A repeated BSSID counts twice
     * in the norm, but only its last result stays in the map.
     */
    private static float computeVectorNorm(List list, HashSet hashset, HashMap hashmap) {
        if (hashset == null) {
            hashset = new HashSet();
        }
        if (hashmap == null) {
            hashmap = new HashMap();
        }
        Iterator iterator = list.iterator();
        double d = 0.0D;
        while (iterator.hasNext()) {
            ScanResult scanresult = (ScanResult) iterator.next();
            String s = scanresult.BSSID;
            hashset.add(s);
            hashmap.put(s, scanresult);
            int j = scanresult.level;
            int k = j * j;
            d += k;
        }
        return (float) Math.sqrt(d);
    }

    /**
     * Compute the normalized inner product of two vectors of ScanResults, keyed by BSSID.
     *
     * @return Normalized inner product of 2 vectors, or Float.MAX_VALUE if a list is null or has zero norm
     */
    private static float computeSimilarity(List scanlist1, List scanlist2) {
        if (scanlist1 == null || scanlist2 == null) {
            return Float.MAX_VALUE;
        }
        HashSet hashset;
        HashMap hashmap;
        HashMap hashmap1;
        float f1 = 0.0F;
        hashset = new HashSet();
        hashmap = new HashMap();
        hashmap1 = new HashMap();
        f1 = computeVectorNorm(scanlist1, hashset, hashmap);
        float f = computeVectorNorm(scanlist2, hashset, hashmap1);
        // A zero norm means an empty list or all levels at 0. The Float.MAX_VALUE result lifts the
        // average in updateState above 0.6.
        if (f1 == 0.0F || f == 0.0F) {
            return Float.MAX_VALUE;
        }
        float f4 = 0.0F;
        Iterator iterator = hashset.iterator();
        do {
            if (!iterator.hasNext()) {
                break;
            }
            String s = (String) iterator.next();
            ScanResult scanresult = (ScanResult) hashmap.get(s);
            ScanResult scanresult1 = (ScanResult) hashmap1.get(s);
            // Only BSSIDs present in both scans add to the sum. Levels are negative, so each
            // product is positive.
            if (scanresult != null && scanresult1 != null) {
                int i = scanresult.level * scanresult1.level;
                f4 += (float) i;
            }
        } while (true);
        // Cosine of the two level vectors. Example: one shared access point at -50 dBm in both
        // scans gives 2500 / 50 / 50 = 1.0.
        f1 = f4 / f1 / f;
        return f1;
    }

    private static int maxSignalLevel(HashMap hashmap) {
        List list;
        Iterator iterator;
        int i = 0x80000000;
        if ((list = (List) hashmap.get("ScanResults")) == null) {
            return 0x80000000;
        }
        iterator = list.iterator();
        do {
            if (!iterator.hasNext()) {
                break;
            }
            ScanResult scanresult = (ScanResult) iterator.next();
            int j = scanresult.level;
            i = Math.max(i, j);
        } while (true);
        return i;
    }


    private void updateState(HashMap state,int PhoneState) {

        if (state == null) {
            return;
        }

        int i = maxSignalLevel(state);
        int j = 0x80000000;
        int k = 0x80000000;
        float f2 = Float.MAX_VALUE;
		List currentResults;
        float similarityScore = 0.0F;
        int matchCount = 0;

        int totalPairs = 0;

        int stateBufferLength = scanHistory.capacity();
        String shortDebugInfo = "wifi strength: " + i;
        currentResults = (List) state.get("ScanResults");
        // scan calls this only with a non-empty list, and after sorting, index 0 is the strongest
        // access point.
        String wifiSSID = ((ScanResult) currentResults.get(0)).BSSID;
        Long wifiTime = (Long) state.get("time");
        if (wifiTime == null) {
			IxnoriaLog.log2(TAG, "Long(time) is null");
            return;
        }
        long temp2 = wifiTime.longValue();
        HashMap stateHistory;
        List lastResults;
        Iterator iterator;
		for (int i2 = 0; i2 < stateBufferLength; i2++) {
			stateHistory = (HashMap) scanHistory.get(i2);
			if (stateHistory == null) {
				continue;
			}
			Long long2 = (Long) stateHistory.get("time");
			if (long2 == null) {
				continue;
			}
			// The Long is unboxed here, so values are compared. The entry with the current scan's
			// time is skipped.
			if (long2 == temp2) {
				IxnoriaLog.log2(TAG, "Long(time) is null");
				continue;
			}
			totalPairs++;
			int j4 = maxSignalLevel(stateHistory);
			if (j4 > -60) {
				j4 = -60;
			}
			j = Math.max(j, j4);
			k = Math.max(k, j4 - i);
			lastResults = (List) stateHistory.get("ScanResults");
			iterator = lastResults.iterator();
			do {
				if (!iterator.hasNext()) {
					break;
				}
				ScanResult scanresult;
				// matchCount counts the history scans that contain the current strongest BSSID.
				if (wifiSSID.equals((scanresult = (ScanResult) iterator.next()).BSSID)) {
					matchCount++;
					break;
				}
			} while (true);
			float f11 = computeSimilarity(lastResults, currentResults);
			similarityScore += f11;
			f2 = Math.min(f2, f11);
		}
        // Needs at least one history peak above -80 dBm. With no history, j stays at
        // Integer.MIN_VALUE.
        if (stateBufferLength > 0 && j > -80 && PhoneState == 10){ 
        	StateFlags.enabled.set(false);
        }

        float temp = 1.0F;
        // With no history to compare, the average stays 1.0 and counts as high similarity.
        if (totalPairs > 0) {
            temp = similarityScore / totalPairs;
        }

        // Shift the detection history and record the current detection
        for (int t = 0; t < 9; t++) {
            similarityHistory[t] = similarityHistory[t+1];
        }
        if (temp > 0.6F) {
        	similarityHistory[9] = 1;
        	// Both counters stay within 0..3, and a single low-similarity scan resets
        	// entranceCount.
        	exitCount = Math.min(exitCount + 1, 3);
        	entranceCount = Math.min(entranceCount + 1, 3);
        } else {
        	similarityHistory[9] = 0;
        	exitCount = Math.max(exitCount - 1, 0);
        	entranceCount = 0;
        }

        int totalGoodDetections = 0;
        for (int t = 0; t < 10; t++) {
        	totalGoodDetections += similarityHistory[t]; 
        }

		String logString = "Average Similarity: " + temp + ", High Simi Count: " + totalGoodDetections;
		logString = logString + "Exit certainty: " + exitCount + ", Entrance centainty: " + entranceCount;
		boolean strongSignal = (i > -70);
		
		// True when fewer than three history scans contained the current strongest BSSID.
		boolean lowSimilarity = (matchCount < 3);
		int gpsState = this.prefs.getInt("gps_state", 30);
		// From the cap of 3, exitCount reaches 0 only after three more low-similarity scans than
		// high-similarity ones.
		if ((exitCount == 0) && (gpsState == 10) && !strongSignal && lowSimilarity) {
			StateFlags.wakeRequested.set(true);
			entranceCount = 0;
		} else {
			StateFlags.wakeRequested.set(false);
		}

		// entranceCount is 3 only after three high-similarity scans in a row, and reaching it
		// refills exitCount.
		if ((entranceCount == 3) && ((gpsState == 20) || (gpsState == 30) || 
				(gpsState == 25))) {
			StateFlags.speedSensorOn.set(true);
			exitCount = 3;
		} else {
			StateFlags.speedSensorOn.set(false);
		}
    }


    public final void scan(int phoneState) {
        boolean isWifiEnabled = this.wifiManager.isWifiEnabled();
        if (!isWifiEnabled) {
        	StateFlags.gpsEnabled.set(true);
        } else {
        	StateFlags.gpsEnabled.set(false);
        }

        String logString = "Current GPS State =" + phoneState + "|enableWifiScan=" + true + "|isWifiEnabled="
            + isWifiEnabled;

        if(isWifiEnabled) {
            HashMap wifiHashMap = this.collectScanData();
            if (wifiHashMap != null && wifiHashMap.containsKey("time")) {
            	lastScanTime = (int) (((Long)(wifiHashMap.get("time"))) / 1000);
				List results;
				results = (List) wifiHashMap.get("ScanResults");
				if (results == null || results.size() == 0) {
					StateFlags.gpsAvailable.set(true);
				} else {
					StateFlags.gpsAvailable.set(false);
					// updateState runs before add, so the current scan is not yet in history when
					// it is compared.
					updateState(wifiHashMap, phoneState);
					scanHistory.add(wifiHashMap);
					lastScanResults = results;
				}
			}
		} else {
			// Turning Wi-Fi off clears only the exported results; scanHistory is kept.
			lastScanResults = null;
		}
	}
}
