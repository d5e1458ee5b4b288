/*
 * Decides when to ask the user to rate the app, and shows that prompt. recordLaunch must run first
 * on each start. It adds one to a launch counter kept in a private SharedPreferences file, stamps
 * the install time once, and copies the counter, install time and opt-out flag into static fields.
 * showIfDue reads only those fields, through isDue. When the prompt is due, its buttons either
 * open the store page and opt out, opt out alone, or wipe the counters so the countdown restarts.
 */
package com.evdetor.halloweenskinsforminecraft;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.evdetor.halloweenkinsforminecraft.R;

import java.util.Date;

public class RateThisApp {
    private static boolean optedOut = false;
    private static Date installDate = new Date();
    private static int launchCount = 0;

    private static RateConfig config = new RateConfig();

    /**
     * Removes the install time and launch count but keeps the opt-out flag, so the next
     * recordLaunch treats the app as newly installed, with one launch.
     */
    private static void clearRatingPrefs(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("RateThisAppGirlsSkinsForMinecraft", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("rta_install_date");
        editor.remove("rta_launch_times");
        editor.commit();
    }

    public static void recordLaunch(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("RateThisAppGirlsSkinsForMinecraft", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Zero means no install time is stored yet, as on the first run or after clearRatingPrefs;
        // the current time is saved then and kept on later launches.
        long installDate = prefs.getLong("rta_install_date", 0L);
        if (installDate == 0L) {
            editor.putLong("rta_install_date", new Date().getTime());
        }
        editor.putInt("rta_launch_times", prefs.getInt("rta_launch_times", 0) + 1);
        editor.commit();

        // These are read back after commit, so the static fields match what was just stored.
        // Before the first call they hold a zero count and the time the class was loaded.
        RateThisApp.installDate = new Date(prefs.getLong("rta_install_date", 0L));
        launchCount = prefs.getInt("rta_launch_times", 0);
        optedOut = prefs.getBoolean("rta_opt_out", false);
    }

    public static void showRateDialog(final Context context) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);

        int title, message;
        if (config.titleResId != 0) {
            title = config.titleResId;
        } else {
            title = R.string.rta_dialog_title;
        }

        if (config.messageResId != 0) {
            message = config.messageResId;
        } else {
            message = R.string.rta_dialog_message;
        }

        builder.setTitle(title);
        builder.setMessage(message);

        builder.setPositiveButton(R.string.rta_dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String appId = context.getPackageName();
                Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appId));
                context.startActivity(rateIntent);
                // Rating ends the prompts: the flag stops further dialogs once recordLaunch has
                // reloaded it.
                RateThisApp.setOptOut(context, true);
            }
        });

        builder.setNeutralButton(R.string.rta_dialog_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The neutral button and cancelling with back or an outside touch (onCancel) only
                // reset the counters, so the prompt comes back after another full wait.
                RateThisApp.clearRatingPrefs(context);
            }
        });

        builder.setNegativeButton(R.string.rta_dialog_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                RateThisApp.setOptOut(context, true);
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                RateThisApp.clearRatingPrefs(context);
            }
        });

        builder.create().show();
    }

    public static boolean showIfDue(Context context) {
        if (isDue()) {
            showRateDialog(context);
            return true;
        }

        return false;
    }

    public static void setConfig(RateConfig config) {
        RateThisApp.config = config;
    }

    private static boolean isDue() {
        if (optedOut)
            return false;

        // The two limits are alternatives. With the default 7 days and 10 launches, the tenth
        // launch is due even on day one, and day seven is due even at launch three.
        if (RateThisApp.launchCount >= config.launchesUntilPrompt)
            return true;

        // Days become milliseconds: 7 days gives 7 * 86400 * 1000 = 604800000 ms, counted from the
        // stored install time.
        long threshold = config.daysUntilPrompt * 24 * 60 * 60 * 1000L;

        long curr = new Date().getTime();
        return (curr - installDate.getTime() >= threshold);
    }

    /**
     * Writes only the stored flag; the static optedOut field keeps its old value until the next
     * recordLaunch.
     */
    private static void setOptOut(Context context, boolean optout) {
        SharedPreferences prefs = context.getSharedPreferences("RateThisAppGirlsSkinsForMinecraft", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("rta_opt_out", optout);
        editor.commit();
    }

    public static class RateConfig {
        private int daysUntilPrompt;
        private int launchesUntilPrompt;
        private int titleResId = 0;
        private int messageResId = 0;

        public RateConfig() {
            // Defaults to a prompt after 7 days or 10 launches. The zero title and message ids
            // select the built-in strings.
            this(7, 10);
        }

        public RateConfig(int promptAfterDays, int promptAfterLaunches) {
            daysUntilPrompt = promptAfterDays;
            launchesUntilPrompt = promptAfterLaunches;
        }
    }
}
