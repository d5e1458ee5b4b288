/*
 * Shows a full-screen splash, asks for storage permission on Android 6 and later, and then moves
 * to MainActivity, first trying to show an interstitial ad when online. onCreate sets immersive
 * flags and calls startLoading, which either requests the permission or calls navigateNext
 * directly. A granted or refused permission and a cancelled rationale dialog all lead to
 * navigateNext. When offline, navigateNext opens MainActivity after one second; otherwise
 * showInterstitialThenMain initialises ads with the stored consent flag and polls for a loaded ad.
 * The ad callbacks, the timeouts and the exception handlers all start MainActivity and finish this
 * screen.
 */
package com.evdetor.halloweenskinsforminecraft;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.appodeal.ads.Appodeal;
import com.appodeal.ads.InterstitialCallbacks;
import com.evdetor.halloweenkinsforminecraft.R;

import java.util.ArrayList;
import java.util.List;

public class SplashActivity extends AppCompatActivity {

    /**
     * Only interstitials are requested; the same mask is used for initialize, isLoaded and show.
     */
    private static final int APPODEAL_TYPES = Appodeal.INTERSTITIAL;
    /**
     * Immersive sticky mode with a stable layout; reapplied when the window gains focus and
     * whenever the system clears the fullscreen bit.
     */
    private static final int FULLSCREEN_FLAGS = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

    private GestureDetector gestureDetector;
    private Handler handler;
    /**
     * Set in navigateNext before the ad callbacks can fire, because onInterstitialClosed and
     * onInterstitialShowFailed start this intent.
     */
    private Intent mainIntent;

    GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // On KitKat and later, flings are ignored and the sticky immersive flags govern the
            // bars.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                return false;
            }
            // an upward swipe of more than 100px shows the system bars for two seconds
            float distanceY = e1.getY() - e2.getY();
            if (distanceY > 100.0F) {
                // Cancelling first means repeated swipes restart the two-second window instead of
                // queuing several hides.
                handler.removeCallbacks(hideNavigationRunnable);
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                handler.postDelayed(hideNavigationRunnable, 2000L);
            }
            return true;
        }
    };

    /**
     * Posted two seconds after a swipe reveal on older versions to hide the navigation bar again.
     */
    Runnable hideNavigationRunnable = new Runnable() {
        @Override
        public void run() {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    };

    @TargetApi(Build.VERSION_CODES.M)
    private void requestStoragePermissions() {
        String[] dangerousPermissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
        List<String> rationaleNames = new ArrayList<>();
        final List<String> missingPermissions = new ArrayList<>();
        String storage = "External Storage";
        // collectMissingPermission adds the permission to missingPermissions when it is not
        // granted, and returns false when the system also reports no rationale due; only in that
        // case is the name listed and the explanatory dialog shown before the request.
        if (!collectMissingPermission(missingPermissions, dangerousPermissions[0])) {
            rationaleNames.add(storage);
        }
        if (missingPermissions.size() > 0) {
            String message;
            // The array is sized to the list, so toArray fills it in place.
            final String[] permissions = missingPermissions.toArray(new String[missingPermissions.size()]);
            if (rationaleNames.size() > 0) {
                message = "This app needs some additional permissions to show you a high quality content. Therefore, it is very advisable to grant access to "
                        + rationaleNames.get(0);
                for (int i = 1; i < rationaleNames.size(); i++) {
                    message = message + ", " + rationaleNames.get(i);
                }
                showRationaleDialog(message + ".", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Request code 124 sends the outcome to onRequestPermissionsResult, which
                        // continues whether or not access was granted.
                        requestPermissions(permissions, 124);
                    }
                });
                return;
            }
            requestPermissions(permissions, 124);
            return;
        }
        // The permission is already held, so there is no dialog or request and the flow goes
        // straight on.
        navigateNext();
    }

    private void navigateNext() {
        if (isNetworkConnected()) {
            mainIntent = new Intent(SplashActivity.this, MainActivity.class);
            showInterstitialThenMain();
        } else {
            // Offline: wait one second so the splash stays visible, then open the main screen.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            startActivity(new Intent(SplashActivity.this, MainActivity.class));
                            finish();
                        }
                    });
                }
            }, 1000);
        }
    }

    private void showInterstitialThenMain() {
        try {
            // Read once before initialisation; the stored flag is false when the user was never
            // asked.
            final boolean hasConsent = HalloweenSkinsForMinecraftApp.hasGdprConsent(getApplicationContext());
            Appodeal.setInterstitialCallbacks(new InterstitialCallbacks() {
                @Override
                public void onInterstitialLoaded(boolean isPrecache) {

                }

                @Override
                public void onInterstitialFailedToLoad() {

                }

                @Override
                public void onInterstitialShown() {

                }

                @Override
                public void onInterstitialShowFailed() {
                    // Navigation goes through runOnUiThread so it runs on the main thread
                    // whichever thread delivers the callback.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            startActivity(mainIntent);
                            finish();
                        }
                    });

                }

                @Override
                public void onInterstitialClicked() {

                }

                @Override
                public void onInterstitialClosed() {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            startActivity(mainIntent);
                            finish();
                        }
                    });
                }

                @Override
                public void onInterstitialExpired() {

                }
            });

            Appodeal.muteVideosIfCallsMuted(true);
            Appodeal.disableLocationPermissionCheck();
            // The last argument passes the stored consent answer to the ad SDK.
            Appodeal.initialize(SplashActivity.this, "YOUR_APPODEAL_APP_KEY", APPODEAL_TYPES, hasConsent);
            // Gives the ad two seconds to load, then one more second if needed; if it is still not
            // loaded after about three seconds in total, or any ad call throws, the main screen
            // opens without an ad.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    try {
                        if (Appodeal.isLoaded(APPODEAL_TYPES)) {
                            // Once the ad is shown, navigation waits for onInterstitialClosed or
                            // onInterstitialShowFailed.
                            Appodeal.show(SplashActivity.this, APPODEAL_TYPES);
                        } else {
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    try {
                                        if (Appodeal.isLoaded(APPODEAL_TYPES)) {
                                            Appodeal.show(SplashActivity.this, APPODEAL_TYPES);
                                        } else {
                                            runOnUiThread(new Runnable() {
                                                public void run() {
                                                    startActivity(new Intent(SplashActivity.this, MainActivity.class));
                                                    finish();
                                                }
                                            });
                                        }
                                    } catch (Exception e) {
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                startActivity(new Intent(SplashActivity.this, MainActivity.class));
                                                finish();
                                            }
                                        });
                                    }
                                }
                            }, 1000);
                        }
                    } catch (Exception e) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                startActivity(new Intent(SplashActivity.this, MainActivity.class));
                                finish();
                            }
                        });
                    }
                }
            }, 2000);
        } catch (Exception e) {
            runOnUiThread(new Runnable() {
                public void run() {
                    startActivity(new Intent(SplashActivity.this, MainActivity.class));
                    finish();
                }
            });
        }
    }

    /**
     * Mobile is checked first, then Wi-Fi; any error counts as offline, which leads to the
     * one-second path.
     */
    private boolean isNetworkConnected() {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (netInfo != null && netInfo.getState() == NetworkInfo.State.CONNECTED) {
                return true;
            }
            netInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            return netInfo != null && netInfo.getState() == NetworkInfo.State.CONNECTED;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Shows the loading image; the permission step runs only on Android 6 and later, where runtime
     * permissions exist.
     */
    public void startLoading() {
        findViewById(R.id.splashLoadingImage).setVisibility(View.VISIBLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestStoragePermissions();
        } else {
            navigateNext();
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.handler = new Handler();
        this.gestureDetector = new GestureDetector(this, this.gestureListener);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(FULLSCREEN_FLAGS);
            final View decorView = getWindow().getDecorView();
            // Whenever the system clears the fullscreen bit, for example after the user reveals
            // the bars, the full flag set is restored.
            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                public void onSystemUiVisibilityChange(int visibility) {
                    if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                        decorView.setSystemUiVisibility(FULLSCREEN_FLAGS);
                    }
                }
            });
        } else {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
        startLoading();
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // grantResults is not checked; any result for this request moves on.
        if (requestCode == 124) {
            navigateNext();
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public boolean onTouchEvent(MotionEvent event) {
        // Every touch is fed to the detector so onFling can react, while the default handling
        // still decides the return value.
        this.gestureDetector.onTouchEvent(event);
        return super.onTouchEvent(event);
    }

    @SuppressLint({"NewApi"})
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Flags are reapplied on each focus gain, for example after the rationale dialog or the
        // permission prompt closes.
        if (hasFocus) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                getWindow().getDecorView().setSystemUiVisibility(FULLSCREEN_FLAGS);
            } else {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private boolean collectMissingPermission(List<String> missingPermissions, String permission) {
        // Starts as true, so a permission that is already granted reports true and adds nothing to
        // the list.
        boolean result = true;
        if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            missingPermissions.add(permission);
            if (!shouldShowRequestPermissionRationale(permission)) {
                result = false;
            }
        }
        return result;
    }

    private void showRationaleDialog(String message, DialogInterface.OnClickListener okListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton("OK", okListener);
        // Cancel and dismissal both skip the request and continue to navigateNext, so declining
        // the dialog still moves past the splash.
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                navigateNext();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                navigateNext();
            }
        });
        builder.create().show();
    }
}
