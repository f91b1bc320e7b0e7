/*
 * Shows a four-page onboarding sequence built with PaperOnboardingFragment, each page combining a
 * title, text, background color, image and icon from resources; the "got it" text leads on to
 * LoginActivity.
 */
package com.dordaro.dollarx.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.dordaro.dollarx.R;
import com.ramotion.paperonboarding.PaperOnboardingFragment;
import com.ramotion.paperonboarding.PaperOnboardingPage;

import java.util.ArrayList;

public class TourActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tour);

        TextView got_it = findViewById(R.id.got_it);
        // This activity is not finished here, so pressing back in LoginActivity returns to the
        // tour.
        got_it.setOnClickListener(view -> {
            startActivity(new Intent(TourActivity.this, LoginActivity.class));
        });

        // Colors are parsed from hex strings at run time; Color.parseColor throws
        // IllegalArgumentException for a malformed value.
        PaperOnboardingPage scr1 = new PaperOnboardingPage(getString(R.string.tour_page1_title),
                getString(R.string.tour_page1_text),
                Color.parseColor("#548EA1"), R.drawable.tour_img_0, R.drawable.tour_icon_0);
        PaperOnboardingPage scr2 = new PaperOnboardingPage(getString(R.string.tour_page2_title),
                getString(R.string.tour_page2_text),
                Color.parseColor("#699EE6"), R.drawable.tour_img_1, R.drawable.tour_icon_1);
        PaperOnboardingPage scr3 = new PaperOnboardingPage(getString(R.string.tour_page3_title),
                getString(R.string.tour_page3_text),
                Color.parseColor("#006AE5"), R.drawable.tour_img_2, R.drawable.tour_icon_2);
        PaperOnboardingPage scr4 = new PaperOnboardingPage(getString(R.string.tour_page4_title),
                getString(R.string.tour_page4_text),
                Color.parseColor("#33547B"), R.drawable.tour_img_3, R.drawable.tour_icon_3);

        // Pages appear in the order they are added to this list.
        ArrayList<PaperOnboardingPage> elements = new ArrayList<>();
        elements.add(scr1);
        elements.add(scr2);
        elements.add(scr3);
        elements.add(scr4);

        PaperOnboardingFragment fragment = PaperOnboardingFragment.newInstance(elements);

        // a recreated screen gets its fragment back from the saved state
        if (savedInstanceState == null) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.frame, fragment);
            fragmentTransaction.commit();
        }
    }
}
