/*
 * Orders Wi-Fi ScanResults by descending signal level: -40 against -70 gives -70 - (-40) = -30, so
 * -40 sorts first. The stored WifiScanner plays no part in the comparison.
 */
package com.ixnoria.core.cell;

import android.net.wifi.ScanResult;

import java.util.Comparator;

public final class SignalStrengthComparator implements Comparator {

    private WifiScanner scanner;

    
    public SignalStrengthComparator(WifiScanner scanner) {
        this.scanner = scanner;
    }

    public final int compare(Object first, Object second) {
        ScanResult firstResult = (ScanResult) first;
        ScanResult secondResult = (ScanResult) second;
        return secondResult.level - firstResult.level;
    }
}
