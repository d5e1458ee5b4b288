package com.evdetor.halloweenskinsforminecraft;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.app.AlertDialog;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device's part of a run under Robolectric: launches the manifest's launcher activity, lets
 * time pass, answers the splash's permission questions as a user who grants them, and follows
 * each startActivity to the next screen.
 */
public class Device {

    private static final Duration STEP = Duration.ofMillis(100);

    private final PrintStream out;
    private final List<Class<?>> screens = new ArrayList<Class<?>>();
    private ActivityController<? extends Activity> controller;
    private ShadowActivity.PermissionsRequest answeredRequest;

    public Device(PrintStream out) {
        this.out = out;
    }

    public Activity launch() {
        Application app = RuntimeEnvironment.getApplication();
        return open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /**
     * Runs the device until a screen of this class shows, for at most maxMillis of its clock.
     */
    public <T extends Activity> T runUntil(Class<T> screen, long maxMillis) {
        for (long t = 0; t < maxMillis && !screen.isInstance(current()); t += STEP.toMillis()) {
            step();
        }
        return screen.isInstance(current()) ? screen.cast(current()) : null;
    }

    /**
     * Lets STEP of the device's clock pass, and as much real time for the app's own threads,
     * then answers what the app asked and follows a started activity.
     */
    public void step() {
        pass();
        Activity activity = current();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (activity instanceof SplashActivity && dialog instanceof AlertDialog && dialog.isShowing()) {
            ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null && request != answeredRequest) {
            answeredRequest = request;
            grant(activity, request.requestCode, request.requestedPermissions);
        }
        // The system's permission screen is answered above; an app screen is opened
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next != null && next.getComponent() != null) {
            open(next);
        }
    }

    /**
     * Lets time pass, STEP at a time, until done or for at most maxMillis of the device's clock.
     */
    public static boolean waitUntil(BooleanSupplier done, long maxMillis) {
        for (long t = 0; t < maxMillis && !done.getAsBoolean(); t += STEP.toMillis()) {
            pass();
        }
        return done.getAsBoolean();
    }

    private static void pass() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        ShadowLooper.idleMainLooper(STEP.toMillis(), TimeUnit.MILLISECONDS);
    }

    /**
     * Takes the device off its mobile and wifi networks.
     */
    public static void goOffline() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        for (int type : new int[]{ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
            shadowOf(connectivity).setNetworkInfo(type, ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.DISCONNECTED, type, 0, false, NetworkInfo.State.DISCONNECTED));
        }
    }

    /**
     * Answers a permission request as a user who grants it.
     */
    public static void grant(Activity activity, int requestCode, String[] permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        int[] results = new int[permissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(requestCode, permissions, results);
    }

    public Activity current() {
        return controller == null ? null : controller.get();
    }

    public List<Class<?>> screens() {
        return screens;
    }

    @SuppressWarnings("unchecked")
    private Activity open(Intent intent) {
        Activity previous = current();
        if (previous != null) {
            controller.pause().stop();
            if (previous.isFinishing()) {
                controller.destroy();
            }
        }
        try {
            Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            controller = Robolectric.buildActivity(screen, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        screens.add(current().getClass());
        out.println("screen: " + current().getClass().getSimpleName());
        return current();
    }
}
