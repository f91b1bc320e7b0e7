/*
 * Checks where SplashActivity sends the user. A first launch goes to the tour and later launches
 * to login. A session the backend accepts goes to MainActivity. A minimum version above the app's
 * own opens the store page instead.
 */
package com.dordaro.dollarx.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.dordaro.dollarx.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SplashActivityTest extends AppTest {

    private SplashActivity splash;

    /**
     * Each call builds a new splash screen and waits, because the choice follows a backend reply.
     */
    private Intent startApp() {
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        return shadowOf(splash).getNextStartedActivity();
    }

    private static String target(Intent intent) {
        return intent.getComponent().getClassName();
    }

    @Test
    public void newUserSeesTheTourOnceThenTheLoginScreen() {
        assertEquals(TourActivity.class.getName(), target(startApp()));
        assertTrue(splash.isFinishing());
        // A second launch in the same test skips the tour, so having seen it is remembered across
        // activity instances.
        assertEquals(LoginActivity.class.getName(), target(startApp()));
    }

    @Test
    public void savedSessionOpensMainAndARefusedOneTheLoginScreen() throws Exception {
        signedIn();
        assertEquals(MainActivity.class.getName(), target(startApp()));

        // Replaces the saved hash with one the backend never issued, so the session check fails.
        context().getSharedPreferences("LoginData", Context.MODE_PRIVATE).edit().putString("hash", "stale").commit();
        assertEquals(LoginActivity.class.getName(), target(startApp()));
    }

    @Test
    public void olderAppThanTheMinimumOpensTheStorePage() {
        // Each of these minimums is above the app's version, so every launch must go to the store
        // and close the splash screen.
        for (String minimum : new String[]{"1.2.11", "1.3.0", "2.0.0"}) {
            backend.minimumVersion = minimum;
            Intent store = startApp();
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            assertEquals("market://details?id=com.dordaro.dollarx", store.getDataString());
            assertTrue(splash.isFinishing());
        }
        backend.minimumVersion = "1.2.10";
        // This is the first launch not blocked by the version check, so it still shows the tour,
        // and every later launch goes to login.
        assertEquals(TourActivity.class.getName(), target(startApp()));
        for (String minimum : new String[]{"1", "1.2", "1.2.10"}) { // the parts a minimum leaves out count as 0
            backend.minimumVersion = minimum;
            assertEquals(LoginActivity.class.getName(), target(startApp()));
        }
    }
}
