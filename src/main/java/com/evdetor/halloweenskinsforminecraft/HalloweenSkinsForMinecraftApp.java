/*
 * An application class that only delegates startup to MultiDexApplication and offers a static read
 * of the consent flag that GDPRActivity writes under the same preferences file and key.
 */
package com.evdetor.halloweenskinsforminecraft;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.multidex.MultiDexApplication;

public class HalloweenSkinsForMinecraftApp extends MultiDexApplication {

    @Override
    public void onCreate() {
        super.onCreate();
    }

    public static boolean hasGdprConsent(Context context) {
        // check for gdpr consent: return false if not agreed by user
        final SharedPreferences preferences = context.getSharedPreferences("gdpr_consent_1.0.0", Context.MODE_PRIVATE);
        // A missing entry reads as false, so a user who was never asked counts as not consenting.
        return preferences.getBoolean("gdpr_result", false);
    }

}
