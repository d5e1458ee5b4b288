/* Stand-in for the AppBrain ad SDK's start-up call, which no package registry serves (see README, "Stand-ins"). */
package com.appbrain;

import android.content.Context;

public class f {
    public static void a(Context context) {
    }
}
