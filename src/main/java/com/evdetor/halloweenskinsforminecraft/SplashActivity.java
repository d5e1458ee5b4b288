package com.evdetor.halloweenskinsforminecraft;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.ImageView;

import com.appodeal.ads.Appodeal;
import com.appodeal.ads.InterstitialCallbacks;
import com.evdetor.halloweenkinsforminecraft.R;

import java.util.ArrayList;
import java.util.List;

public class SplashActivity extends AppCompatActivity {

    private static final int APPODEAL_TYPES = 3;

    private GestureDetector gestureDetector;
    private Handler handler;
    private Intent mainIntent;

    GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (Build.VERSION.SDK_INT >= 19) {
                return false;
            }
            // an upward swipe of more than 100px shows the system bars for two seconds
            float distanceY = e1.getY() - e2.getY();
            if (distanceY > 0.0F && distanceY > 100.0F) {
                handler.removeCallbacks(hideNavigationRunnable);
                getWindow().getDecorView().setSystemUiVisibility(0);
                handler.postDelayed(hideNavigationRunnable, 2000L);
            }
            return true;
        }
    };

    Runnable hideNavigationRunnable = new Runnable() {
        @Override
        public void run() {
            getWindow().getDecorView().setSystemUiVisibility(2);
        }
    };

    @TargetApi(23)
    private void requestStoragePermissions() {
        String[] dangerous_permissions = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};
        List<String> mRequestPermissions = new ArrayList();
        final List<String> missing_permissions = new ArrayList();
        String storage = "External Storage";
        if (!collectMissingPermission(missing_permissions, dangerous_permissions[0])) {
            mRequestPermissions.add(storage);
        }
        if (missing_permissions.size() > 0) {
            String message;
            final String[] permissions = (String[]) missing_permissions.toArray(new String[missing_permissions.size()]);
            if (mRequestPermissions.size() > 0) {
                StringBuilder sb = new StringBuilder();
                sb.append("This app needs some additional permissions to show you a high quality content. Therefore, it is very advisable to grant access to ");
                sb.append(mRequestPermissions.get(0));
                message = sb.toString();
                for (int i = 1; i < mRequestPermissions.size(); i++) {
                    StringBuilder sb2 = new StringBuilder();
                    sb2.append(message);
                    sb2.append(", ");
                    sb2.append(mRequestPermissions.get(i));
                    message = sb2.toString();
                }
                StringBuilder sb3 = new StringBuilder();
                sb3.append(message);
                sb3.append(".");
                showRationaleDialog(sb3.toString(), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        requestPermissions(permissions, 124);
                    }
                });
                return;
            }
            requestPermissions(permissions, 124);
            return;
        }
        navigateNext();
    }

    private void navigateNext() {
        if (isNetworkConnected()) {
            mainIntent = new Intent(SplashActivity.this, MainActivity.class);
            showInterstitialThenMain();
        } else {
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
            final boolean hasConsent = HalloweenSkinsForMinecraftApp.hasGdprConsent(getApplicationContext());
            Appodeal.setInterstitialCallbacks(new InterstitialCallbacks() {
                @Override
                public void onInterstitialLoaded(boolean b) {

                }

                @Override
                public void onInterstitialFailedToLoad() {

                }

                @Override
                public void onInterstitialShown() {

                }

                @Override
                public void onInterstitialShowFailed() {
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
            Appodeal.initialize(SplashActivity.this, "YOUR_APPODEAL_APP_KEY", APPODEAL_TYPES, hasConsent);
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    try {
                        if (Appodeal.isLoaded(APPODEAL_TYPES)) {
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

    public void startLoading() {
        ((ImageView) findViewById(R.id.splashLoadingImage)).setVisibility(View.VISIBLE);
        if (Build.VERSION.SDK_INT >= 23) {
            requestStoragePermissions();
        } else {
            navigateNext();
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        getWindow().setFlags(1024, 1024);
        this.handler = new Handler();
        this.gestureDetector = new GestureDetector(this, this.gestureListener);
        if (Build.VERSION.SDK_INT >= 19) {
            getWindow().getDecorView().setSystemUiVisibility(5894);
            final View decorView = getWindow().getDecorView();
            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                public void onSystemUiVisibilityChange(int visibility) {
                    if ((visibility & 4) == 0) {
                        decorView.setSystemUiVisibility(5894);
                    }
                }
            });
        } else {
            getWindow().getDecorView().setSystemUiVisibility(2);
        }
        startLoading();
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 124) {
            navigateNext();
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public boolean onTouchEvent(MotionEvent event) {
        this.gestureDetector.onTouchEvent(event);
        return super.onTouchEvent(event);
    }

    @SuppressLint({"NewApi"})
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            if (Build.VERSION.SDK_INT >= 19) {
                getWindow().getDecorView().setSystemUiVisibility(5894);
            } else {
                getWindow().getDecorView().setSystemUiVisibility(2);
            }
        }
    }

    @TargetApi(23)
    private boolean collectMissingPermission(List<String> missing_permissions, String permission) {
        boolean result = true;
        if (checkSelfPermission(permission) != 0) {
            missing_permissions.add(permission);
            if (!shouldShowRequestPermissionRationale(permission)) {
                result = false;
            }
        }
        return result;
    }

    private void showRationaleDialog(String message, DialogInterface.OnClickListener okListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder((Context) this);
        builder.setMessage((CharSequence) message);
        builder.setPositiveButton("OK", okListener);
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
