package com.evdetor.halloweenskinsforminecraft;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.evdetor.halloweenkinsforminecraft.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The consent screen against the stub server's country lookup.
 */
@RunWith(RobolectricTestRunner.class)
public class GDPRActivityTest {

    private final Path countries = Paths.get(System.getProperty("stub.dir"), "countries.txt");
    private final SharedPreferences consent = RuntimeEnvironment.getApplication().getSharedPreferences("gdpr_consent_1.0.0", Context.MODE_PRIVATE);
    private byte[] savedCountries;

    @Before
    public void saveCountries() throws Exception {
        savedCountries = Files.readAllBytes(countries);
    }

    @After
    public void restoreCountries() throws Exception {
        Files.write(countries, savedCountries);
    }

    private static boolean opened(GDPRActivity activity, Class<?> screen) {
        Intent next = shadowOf(activity).peekNextStartedActivity();
        return next != null && next.getComponent().getClassName().equals(screen.getName());
    }

    @Test
    public void outsideTheEeaConsentIsSavedAsGivenAndTheSplashOpens() throws Exception {
        Files.write(countries, "127.0.0.1 BR\n".getBytes());
        GDPRActivity activity = Robolectric.buildActivity(GDPRActivity.class).setup().get();

        assertTrue(Device.waitUntil(() -> opened(activity, SplashActivity.class), 5000));
        assertTrue(consent.getBoolean("gdpr_result", false));
        assertTrue(HalloweenSkinsForMinecraftApp.hasGdprConsent(activity));
    }

    @Test
    public void insideTheEeaWithoutAnAdvertisingIdConsentIsRefusedAndTheOptOutShows() throws Exception {
        Files.write(countries, "127.0.0.1 DE\n".getBytes());
        GDPRActivity activity = Robolectric.buildActivity(GDPRActivity.class).setup().get();

        assertTrue(Device.waitUntil(() -> activity.findViewById(R.id.tv_text_result) != null
                && ((TextView) activity.findViewById(R.id.tv_text_result)).length() > 0, 5000));
        assertEquals(activity.getString(R.string.gdpr_opt_out_enabled), ((TextView) activity.findViewById(R.id.tv_text_result)).getText().toString());
        assertEquals(1, ((ViewFlipper) activity.findViewById(R.id.viewFlipperPanel)).getDisplayedChild());
        assertTrue(consent.contains("gdpr_result"));
        assertFalse(consent.getBoolean("gdpr_result", true));

        activity.findViewById(R.id.ll_button_close).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutANetworkTheSplashOpensAtOnce() {
        Device.goOffline();
        GDPRActivity activity = Robolectric.buildActivity(GDPRActivity.class).setup().get();

        assertTrue(opened(activity, SplashActivity.class));
        assertFalse(consent.contains("gdpr_result"));
    }
}
