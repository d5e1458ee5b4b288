package com.evdetor.halloweenskinsforminecraft.grid;

import android.app.ActivityManager;
import android.content.Context;

import com.evdetor.halloweenkinsforminecraft.R;

/**
 * Checks if Minecraft is installed
 */

public class MinecraftInstallChecker {
    /**
     * @return true if the Minecraft package is installed on the device
     */
    public static boolean isMinecraftInstalled(Context currentActivity) {
        // The Minecraft package name comes from a string resource, not a constant.
        String minecraftPackageName = currentActivity.getString(R.string.minecraft_pe);
        return PackageChecker.isPackageInstalled(currentActivity, minecraftPackageName);
    }

    /**
     * Kills the background processes of Minecraft.
     */
    public static void killMinecraft(Context currentActivity) {
        String minecraftPackageName = currentActivity.getString(R.string.minecraft_pe);
        ((ActivityManager) currentActivity.getSystemService(Context.ACTIVITY_SERVICE)).killBackgroundProcesses(minecraftPackageName);
    }
}
