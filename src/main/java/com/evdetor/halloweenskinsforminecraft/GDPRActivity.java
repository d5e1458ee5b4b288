/*
 * Decides at launch whether to ask for ad consent, then hands off to SplashActivity. onCreate
 * refreshes servers and calls checkCountryAndConsent, which fetches a country code over HTTP when
 * a network is up. For countries outside the list, consent is saved as granted. For countries in
 * the list, AdIdTask reads the advertising ID info in the background, and its callback chooses
 * between an opt-out message, the consent buttons, or going straight on. The answer lives in one
 * private preferences file, written by saveConsent and read through hasStoredConsent and
 * getStoredConsent. No network, a failed request or an unusable response all end in
 * openSplashAndFinish.
 */
package com.evdetor.halloweenskinsforminecraft;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.evdetor.halloweenkinsforminecraft.R;
import com.evdetor.halloweenskinsforminecraft.grid.AppInitializer;

import java.io.IOException;
import java.util.Arrays;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class GDPRActivity extends AppCompatActivity {

    /**
     * HalloweenSkinsForMinecraftApp.hasGdprConsent reads this same file and key, so renaming
     * either one here would make the splash screen see no consent.
     */
    private final static String GDPR_PREFS_NAME = "gdpr_consent_1.0.0";
    private final static String GDPR_CONSENT_KEY = "gdpr_result";

    /**
     * Compared case-sensitively against the last two characters of the response body, so each
     * entry must be exactly two upper-case letters.
     */
    private final static String[] EEA_COUNTRY_CODES = {
            "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE",
            "GR", "HU", "IS", "IE", "IT", "LV", "LI", "LT", "LU", "MT",
            "NL", "NO", "PL", "PT", "RO", "SK", "SI", "ES", "SE", "CH", "GB"
    };

    private TextView messageView;
    private TextView resultView;
    private TextView agreeButton;
    private TextView disagreeButton;
    private TextView closeButton;
    private LinearLayout closeContainer;
    private ViewFlipper viewFlipper;

    /**
     * Runs from the HTTP callbacks as well as from button handlers; finish removes this screen, so
     * Back does not return to it.
     */
    private void openSplashAndFinish() {
        Intent splashIntent = new Intent(this, SplashActivity.class);
        startActivity(splashIntent);
        finish();
    }

    /**
     * Inflation waits until the ad ID result arrives, so every view field is null until then and
     * setupConsentButtons or showResult must not run earlier.
     */
    private void bindViews() {
        setContentView(R.layout.activity_gdpr);
        messageView = findViewById(R.id.tv_text);
        agreeButton = findViewById(R.id.tv_yes);
        disagreeButton = findViewById(R.id.tv_no);
        resultView = findViewById(R.id.tv_text_result);
        closeContainer = findViewById(R.id.ll_button_close);
        closeButton = findViewById(R.id.tv_close);
        viewFlipper = findViewById(R.id.viewFlipperPanel);
    }

    private boolean isNetworkConnected() {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            // Mobile is checked before Wi-Fi; any other connection type, or an exception from the
            // system service, counts as offline.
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

    private void setupConsentButtons() {
        final String mainText = getString(R.string.gdpr_main_text, getAppName(this));
        // Both policy phrases are 15 characters long, so each link span starts at the phrase's
        // index in the formatted text and covers exactly that phrase.
        int appodealIndex = mainText.indexOf("Appodeal Policy");
        SpannableString ss = new SpannableString(mainText);
        ss.setSpan(new URLSpan("https://www.appodeal.com/privacy-policy"), appodealIndex, appodealIndex + 15, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        int adbIndex = mainText.indexOf("AppBrain Policy");
        ss.setSpan(new URLSpan("https://www.appbrain.com/info/help/privacy/sdk-privacy.html"), adbIndex, adbIndex + 15, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // LinkMovementMethod is what makes the URL spans respond to taps; without it the text
        // would only look linked.
        messageView.setMovementMethod(LinkMovementMethod.getInstance());
        messageView.setText(ss);

        agreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Agreeing stores true and moves to the result panel, whose close row continues to
                // the splash screen.
                saveConsent(GDPRActivity.this, true);
                onConsentRecorded(true);
                showResult(getString(R.string.gdpr_agree_text), true);
            }
        });
        String disagreeText = getString(R.string.gdpr_disagree).toUpperCase();
        SpannableString disagreeString = new SpannableString(disagreeText);
        disagreeString.setSpan(new UnderlineSpan(), 0, disagreeString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        disagreeButton.setText(disagreeString, TextView.BufferType.SPANNABLE);
        disagreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Refusing stores false but, like agreeing, continues to the splash screen when
                // the result panel is closed.
                saveConsent(GDPRActivity.this, false);
                onConsentRecorded(true);
                showResult(getString(R.string.gdpr_disagree_text), true);
            }
        });

        String closeText = getString(R.string.gdpr_close).toUpperCase();
        SpannableString closeString = new SpannableString(closeText);
        closeString.setSpan(new UnderlineSpan(), 0, closeString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Reveals the flipper, which still shows its first child holding the message and the
        // buttons.
        viewFlipper.setVisibility(View.VISIBLE);
    }

    private void checkCountryAndConsent() {
        if (isNetworkConnected()) {
            try {
                OkHttpClient client = new OkHttpClient();
                Request.Builder builder = new Request.Builder();
                builder.url("http://api.wipmania.com");
                client.newCall(builder.build()).enqueue(new Callback() {

                    @Override
                    public void onFailure(Call call, IOException exception) {
                        openSplashAndFinish();
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (response != null) {
                            try {
                                ResponseBody responseBody = response.body();
                                if (responseBody != null) {
                                    // Only the final two characters of the body are used; a body
                                    // ending in "DE" gives "DE", and the EEA branch runs. A
                                    // one-character body makes substring throw, and the catch
                                    // below sends the user on to the splash screen.
                                    String countryCode = responseBody.string();
                                    if (countryCode != null && !countryCode.isEmpty()) {
                                        countryCode = countryCode.substring(countryCode.length() - 2);
                                        if (Arrays.asList(EEA_COUNTRY_CODES).contains(countryCode)) {

                                            // The ad ID lookup runs in the task's background step,
                                            // and the decision is finished in its callback once
                                            // doInBackground returns.
                                            AdIdTask task = new AdIdTask(new AdIdCallback() {
                                                @Override
                                                public void onAdIdResult(AdvertisingIdClient.Info info) {
                                                    bindViews();
                                                    // A failed lookup gives null and is handled like
                                                    // limited ad tracking: a refusal is stored only if
                                                    // no answer exists yet, and panel 1 is shown
                                                    // directly with the opt-out text.
                                                    if (info == null || info.isLimitAdTrackingEnabled()) {
                                                        if (!hasStoredConsent(getApplicationContext())) {
                                                            saveConsent(GDPRActivity.this, false);
                                                            onConsentRecorded(false);
                                                        }
                                                        viewFlipper.setDisplayedChild(1);
                                                        viewFlipper.setVisibility(View.VISIBLE);
                                                        // Passing false means closing this panel finishes
                                                        // the activity without opening the splash screen.
                                                        showResult(getString(R.string.gdpr_opt_out_enabled), false);
                                                    } else {
                                                        // With tracking allowed, a missing answer or a
                                                        // stored refusal shows the consent buttons; only a
                                                        // stored true skips straight to the splash screen.
                                                        if (!hasStoredConsent(getApplicationContext())) {
                                                            setupConsentButtons();
                                                        } else {
                                                            if (getStoredConsent(getApplicationContext())) {
                                                                openSplashAndFinish();
                                                            } else {
                                                                setupConsentButtons();
                                                            }
                                                        }
                                                    }
                                                }
                                            });
                                            task.execute(getApplicationContext());
                                        } else {
                                            // Not in EEA: Auto GDPR Consent
                                            if (!hasStoredConsent(getApplicationContext())) {
                                                saveConsent(GDPRActivity.this, true);
                                                onConsentRecorded(true);
                                            }
                                            openSplashAndFinish();
                                        }

                                    } else {
                                        openSplashAndFinish();
                                    }
                                } else {
                                    openSplashAndFinish();
                                }
                            } catch (Exception ee) {
                                openSplashAndFinish();
                            }
                        } else {
                            openSplashAndFinish();
                        }

                    }
                });
            } catch (Exception e) {
                openSplashAndFinish();
            }
        } else {
            openSplashAndFinish();
        }
    }


    /**
     * Carries the ad ID info, or null on failure, from AdIdTask back to the activity.
     */
    private interface AdIdCallback {
        void onAdIdResult(AdvertisingIdClient.Info info);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The server refresh runs before the consent check; no layout is set here, so the screen
        // stays blank until the ad ID callback inflates it or a redirect happens.
        AppInitializer.refreshServers(getApplicationContext());
        checkCountryAndConsent();
    }

    private static class AdIdTask extends AsyncTask<Context, Void, AdvertisingIdClient.Info> {

        private AdIdCallback callback;

        public AdIdTask(AdIdCallback callback) {
            this.callback = callback;
        }

        @Override
        protected AdvertisingIdClient.Info doInBackground(Context... contexts) {
            try {
                // Any exception during the lookup yields null rather than propagating.
                return AdvertisingIdClient.getAdvertisingIdInfo(contexts[0]);
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(AdvertisingIdClient.Info info) {
            super.onPostExecute(info);
            callback.onAdIdResult(info);
        }
    }

    /**
     * contains tells "never asked" apart from a stored refusal, which getStoredConsent alone
     * cannot do, because its default is also false.
     */
    private boolean hasStoredConsent(Context context) {
        final SharedPreferences preferences = context.getSharedPreferences(GDPR_PREFS_NAME, Context.MODE_PRIVATE);
        return preferences.contains(GDPR_CONSENT_KEY);
    }

    private boolean getStoredConsent(Context context) {
        final SharedPreferences preferences = context.getSharedPreferences(GDPR_PREFS_NAME, Context.MODE_PRIVATE);
        return preferences.getBoolean(GDPR_CONSENT_KEY, false);
    }

    public static String getAppName(Context ctx) {
        ApplicationInfo applicationInfo = ctx.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        // labelRes is zero when the manifest label is a literal string rather than a resource, so
        // the raw label is used instead.
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : ctx.getString(stringId);
    }

    private void saveConsent(Context context, boolean isConsent) {
        SharedPreferences preferences = context.getSharedPreferences(GDPR_PREFS_NAME, Context.MODE_PRIVATE);
        // apply writes to disk asynchronously, but later reads in this process already see the new
        // value.
        preferences.edit().putBoolean(GDPR_CONSENT_KEY, isConsent).apply();
    }

    /**
     * Puts resultText on the second flipper panel and sets what the close row does.
     */
    private void showResult(String resultText, final boolean openSplash) {
        resultView.setMovementMethod(LinkMovementMethod.getInstance());
        resultView.setText(resultText);
        String closeText = getString(R.string.gdpr_close).toUpperCase();
        SpannableString closeString = new SpannableString(closeText);
        closeString.setSpan(new UnderlineSpan(), 0, closeString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        closeButton.setText(closeString);
        closeContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // openSplash is captured per call, so the last showResult call decides whether
                // closing continues to the splash screen.
                if (openSplash) {
                    Intent i = new Intent(GDPRActivity.this, SplashActivity.class);
                    startActivity(i);
                }
                finish();
            }
        });
        // Advances only from panel 0, so the opt-out path, which has already selected panel 1,
        // does not make showNext wrap back to panel 0.
        if (viewFlipper.getDisplayedChild() == 0) {
            viewFlipper.setInAnimation(GDPRActivity.this, R.anim.view_transition_in_left);
            viewFlipper.setOutAnimation(GDPRActivity.this, R.anim.view_transition_out_left);
            viewFlipper.showNext();
        }
    }

    private void onConsentRecorded(boolean finished) {
    }

}
