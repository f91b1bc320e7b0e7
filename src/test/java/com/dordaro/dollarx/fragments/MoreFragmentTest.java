/*
 * Drives the More tab and checks what each of its controls starts. It first checks the version
 * label, formatted with the version string. It then clicks each button in turn and checks the
 * intent that click started before making the next click. Page buttons must open WebActivity with
 * the page's URL in the "url" extra. The two ava controls must fire ACTION_VIEW on the site root.
 * The support button must open SupportActivity.
 */
package com.dordaro.dollarx.fragments;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import com.dordaro.dollarx.AppTest;
import com.dordaro.dollarx.R;
import com.dordaro.dollarx.activities.MainActivity;
import com.dordaro.dollarx.activities.SupportActivity;
import com.dordaro.dollarx.activities.WebActivity;

import org.junit.Test;

public class MoreFragmentTest extends AppTest {

    @Test
    public void showsVersionAndOpensPagesAndSupport() throws Exception {
        MainActivity main = mainScreenOn(R.id.action_more, R.id.version_text);
        assertEquals(main.getString(R.string.version_label, "1.2.10"), ((TextView) main.findViewById(R.id.version_text)).getText().toString());

        // buttons and pages are paired by index, so the two arrays must stay the same length and
        // in the same order.
        int[] buttons = {R.id.about_button, R.id.taxes_button, R.id.terms_button};
        String[] pages = {"quem-somos", "valores", "politica-de-privacidade"};
        // The bound of 3 is the length of both arrays and has to change if a button is added.
        for (int i = 0; i < 3; i++) {
            main.findViewById(buttons[i]).performClick();
            Intent web = nextStarted();
            assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
            assertEquals("http://203.0.113.10/" + pages[i], web.getStringExtra("url"));
        }
        // The text and the image of ava are both expected to open the same external root page.
        for (int id : new int[]{R.id.text_ava, R.id.image_ava}) {
            main.findViewById(id).performClick();
            Intent view = nextStarted();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals("http://203.0.113.10/", view.getDataString());
        }
        main.findViewById(R.id.support_button).performClick();
        assertEquals(SupportActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
