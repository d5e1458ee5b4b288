/* Stand-in for the AppBrain ad SDK's interstitial listener (see README, "Stand-ins"). */
package com.appbrain;

public interface j {
    /** Why an ad failed. */
    enum a {
        NO_FILL, ERROR
    }

    void onClick();

    void a(boolean value);

    void onAdLoaded();

    void a(a reason);

    void a();
}
