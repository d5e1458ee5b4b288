/*
 * Robolectric tests for RateThisApp's prompt. Launches are recorded with recordLaunch, the tests
 * ask showIfDue whether the prompt is due, and the dialog is answered by pressing one of its
 * buttons. Each test starts with a fresh Activity and the same config set in setUp. The prompt's
 * state lives in a shared preferences file, which two tests read or edit directly.
 */
package com.evdetor.halloweenskinsforminecraft;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RateThisAppTest {

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The tests expect this config to make the prompt due after five launches, or once two
        // days have passed since install.
        RateThisApp.setConfig(new RateThisApp.RateConfig(2, 5));
    }

    private void launches(int count) {
        for (int i = 0; i < count; i++) {
            RateThisApp.recordLaunch(activity);
        }
    }

    /**
     * Clicks a button on the newest dialog, first asserting that the dialog is still showing.
     */
    private void answer(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(button).performClick();
        // Idling the main looper runs work the click posted, so the next check sees the saved
        // answer.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void thePromptIsDueOnlyAfterItsLaunchesOrDays() {
        launches(4);
        assertFalse(RateThisApp.showIfDue(activity));
        launches(1);
        assertTrue(RateThisApp.showIfDue(activity));

        // Clearing the file resets the launch count, and the install date is then set two days
        // back. A single launch then makes the prompt due by age alone.
        activity.getSharedPreferences("RateThisAppGirlsSkinsForMinecraft", 0).edit().clear()
                .putLong("rta_install_date", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(2)).commit();
        launches(1);
        assertTrue(RateThisApp.showIfDue(activity));
    }

    @Test
    public void rateOpensTheStorePageAndNeverAsksAgain() {
        launches(5);
        RateThisApp.showIfDue(activity);
        answer(DialogInterface.BUTTON_POSITIVE);

        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store page is opened by a VIEW intent whose data ends with "id=" plus this app's
        // package name.
        assertTrue(store.getDataString().endsWith("id=" + activity.getPackageName()));
        launches(5);
        assertFalse(RateThisApp.showIfDue(activity));
    }

    @Test
    public void noNeverAsksAgain() {
        launches(5);
        RateThisApp.showIfDue(activity);
        answer(DialogInterface.BUTTON_NEGATIVE);
        launches(5);
        assertFalse(RateThisApp.showIfDue(activity));
    }

    @Test
    public void laterStartsTheCountAgain() {
        launches(5);
        RateThisApp.showIfDue(activity);
        answer(DialogInterface.BUTTON_NEUTRAL);
        // "Later" deletes the launch count instead of storing a flag. Counting restarts from zero,
        // so four launches are not enough and the fifth makes the prompt due again.
        assertFalse(activity.getSharedPreferences("RateThisAppGirlsSkinsForMinecraft", Context.MODE_PRIVATE).contains("rta_launch_times"));
        launches(4);
        assertFalse(RateThisApp.showIfDue(activity));
        launches(1);
        assertTrue(RateThisApp.showIfDue(activity));
    }
}
