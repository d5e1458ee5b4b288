/* Stand-in for the AppBrain ad SDK's ad placement ids (see README, "Stand-ins"). */
package com.appbrain;

public class b {
    public static final b f = new b();
    public static final b j = new b();
    public static final b k = new b();
}
