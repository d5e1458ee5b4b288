package com.evdetor.halloweenskinsforminecraft;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * The app's start, as a device runs it: the README's start command runs this class alone.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void startLeadsThroughConsentAndSplashToTheSkinGrid() {
        Device device = new Device(System.out);
        device.launch();
        MainActivity main = device.runUntil(MainActivity.class, 20000);
        assertNotNull("MainActivity did not show; screens: " + device.screens(), main);
        assertEquals(Arrays.asList(GDPRActivity.class, SplashActivity.class, MainActivity.class), device.screens());
    }
}
