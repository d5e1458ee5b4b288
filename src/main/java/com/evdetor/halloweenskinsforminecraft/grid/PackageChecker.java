package com.evdetor.halloweenskinsforminecraft.grid;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * A utility class for checking if a specific app is installed
 */

public class PackageChecker {
    /**
     * @return true if the queriedAppPackageName app is installed on the device
     * and accessible
     */
    public static boolean isPackageInstalled(Context currentActivity, String queriedAppPackageName) {
        try {
            currentActivity.getPackageManager().getPackageInfo(queriedAppPackageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }
}
