package com.ixnoria.core.cell;

import android.net.wifi.ScanResult;

import java.util.Comparator;

public final class SignalStrengthComparator implements Comparator {

    private WifiScanner scanner;

    
    public SignalStrengthComparator(WifiScanner scanner) {
        this.scanner = scanner;
    }

    public final int compare(Object o, Object obj1) {
        ScanResult scanresult = (ScanResult)o;
        ScanResult scanresult1 = (ScanResult)obj1;
        // Subtracting the first level from the second sorts the strongest signal first.
        return scanresult1.level - scanresult.level;
    }
}
