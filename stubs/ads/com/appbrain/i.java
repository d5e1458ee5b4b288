/*
 * Stand-in for the AppBrain ad SDK's interstitial, which no package registry serves (see README,
 * "Stand-ins"). It never has an ad: b(activity) answers false, so the app goes on at once.
 */
package com.appbrain;

import android.app.Activity;
import android.content.Context;

public class i {

    public static i b() {
        return new i();
    }

    public void a(b placement) {
    }

    public void a(Runnable onClosed) {
    }

    public void a(j listener) {
    }

    public void a(Context context) {
    }

    public boolean b(Activity activity) {
        return false;
    }
}
