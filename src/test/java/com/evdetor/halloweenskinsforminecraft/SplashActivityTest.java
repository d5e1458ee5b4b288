/*
 * Checks that SplashActivity always goes on to MainActivity. This holds when its storage
 * permission rationale is cancelled by button or by Back, and when it is offline with the
 * permission already granted, in which case the switch comes after a fixed delay. nextScreen
 * reports the class of the next started activity, or null if none has started yet.
 */
package com.evdetor.halloweenskinsforminecraft;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private static String nextScreen(Activity activity) {
        // peek leaves the intent queued, so waitUntil can call this repeatedly and the assertion
        // after it sees the same intent.
        Intent next = shadowOf(activity).peekNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void cancellingThePermissionRationaleStillOpensTheSkinGrid() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(rationale.isShowing());

        rationale.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        // Cancelling must not lead to a permission request.
        assertNull(shadowOf(splash).getLastRequestedPermission());
        assertTrue(Device.waitUntil(() -> nextScreen(splash) != null, 5000));
        assertEquals(MainActivity.class.getName(), nextScreen(splash));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void dismissingThePermissionRationaleWithBackStillOpensTheSkinGrid() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();

        // Back dismisses the dialog as a cancel, not through a button.
        rationale.onBackPressed();

        assertTrue(Device.waitUntil(() -> nextScreen(splash) != null, 5000));
        assertEquals(MainActivity.class.getName(), nextScreen(splash));
    }

    @Test
    public void offlineTheSplashOpensTheSkinGridAfterAShortWait() {
        Device.goOffline();
        // The permission is granted before the activity starts, so this test's timing is measured
        // without any rationale dialog being answered.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        // Nothing has started by 900 ms and MainActivity has by 1100 ms, so the delay falls
        // between the two.
        ShadowLooper.idleMainLooper(900, TimeUnit.MILLISECONDS);
        assertNull(nextScreen(splash));
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals(MainActivity.class.getName(), nextScreen(splash));
        assertTrue(splash.isFinishing());
    }
}
