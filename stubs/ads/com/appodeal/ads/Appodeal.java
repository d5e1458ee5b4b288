/*
 * Stand-in for the Appodeal ad SDK, which no package registry serves (see README, "Stand-ins").
 * It never has an ad: isLoaded answers false and show shows nothing, so the app goes on at once.
 */
package com.appodeal.ads;

import android.app.Activity;

public class Appodeal {

    public static final int INTERSTITIAL = 3;
    public static final int REWARDED_VIDEO = 128;

    private Appodeal() {
    }

    public static void initialize(Activity activity, String appKey, int adTypes, boolean hasConsent) {
    }

    public static boolean isLoaded(int adTypes) {
        return false;
    }

    public static boolean show(Activity activity, int adTypes) {
        return false;
    }

    public static void hide(Activity activity, int adTypes) {
    }

    /**
     * Drops the callbacks, so none ever fires; the real SDK calls them.
     */
    public static void setInterstitialCallbacks(InterstitialCallbacks callbacks) {
    }

    public static void setBannerCallbacks(BannerCallbacks callbacks) {
    }

    public static void setRewardedVideoCallbacks(RewardedVideoCallbacks callbacks) {
    }

    public static void setBannerViewId(int viewId) {
    }

    public static void setMrecViewId(int viewId) {
    }

    public static void set728x90Banners(boolean enabled) {
    }

    public static void muteVideosIfCallsMuted(boolean mute) {
    }

    public static void disableLocationPermissionCheck() {
    }
}
