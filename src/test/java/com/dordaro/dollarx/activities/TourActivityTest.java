/*
 * Checks that TourActivity shows four onboarding pages, that the first page's title becomes
 * visible, and that the got_it button opens LoginActivity.
 */
package com.dordaro.dollarx.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.dordaro.dollarx.AppTest;
import com.dordaro.dollarx.R;
import com.ramotion.paperonboarding.PaperOnboardingFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

public class TourActivityTest extends AppTest {

    @Test
    public void showsFourPagesThenGotItOpensLogin() {
        TourActivity tour = Robolectric.buildActivity(TourActivity.class).setup().get();
        PaperOnboardingFragment pages = (PaperOnboardingFragment) tour.getSupportFragmentManager().findFragmentById(R.id.frame);
        assertEquals(4, pages.getElements().size());
        // The pages are drawn asynchronously, so this waits until the first title is really
        // visible.
        waitFor(() -> hasText(tour.getWindow().getDecorView(), string(R.string.tour_page1_title)));

        tour.findViewById(R.id.got_it).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(tour).getNextStartedActivity().getComponent().getClassName());
    }

    private static boolean hasText(android.view.View root, String text) {
        java.util.ArrayList<android.view.View> found = new java.util.ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches text that contains the string, ignoring case.
        root.findViewsWithText(found, text, android.view.View.FIND_VIEWS_WITH_TEXT);
        // isShown needs the view and all its ancestors to be visible, so pages that exist but are
        // hidden do not count.
        return found.stream().anyMatch(v -> v.isShown());
    }
}
