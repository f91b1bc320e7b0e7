package com.dordaro.dollarx.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dordaro.dollarx.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class SplashActivityTest extends AppTest {

    private Intent startApp() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        waitFor(() -> shadowOf(splash.get()).peekNextStartedActivity() != null);
        return shadowOf(splash.get()).getNextStartedActivity();
    }

    @Test
    public void newUserSeesTheTourThenTheLoginScreen() {
        Intent first = startApp();
        assertEquals(TourActivity.class.getName(), first.getComponent().getClassName());

        Intent second = startApp();
        assertEquals(LoginActivity.class.getName(), second.getComponent().getClassName());
    }
}
