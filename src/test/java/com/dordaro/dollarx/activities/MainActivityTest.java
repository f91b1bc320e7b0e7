/*
 * Checks MainActivity's start: for a signed-in user with storage permission, it shows the
 * transactions tab with 12sp bottom-navigation labels. Without the permission it asks for it and
 * finishes when refused.
 */
package com.dordaro.dollarx.activities;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.util.TypedValue;
import android.widget.TextView;

import com.dordaro.dollarx.AppTest;
import com.dordaro.dollarx.R;
import com.dordaro.dollarx.fragments.TransactionsFragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

public class MainActivityTest extends AppTest {

    @Test
    public void opensOnTransactionsWithFourSmallLabels() throws Exception {
        signedIn();
        MainActivity main = mainScreen();
        // mainScreen already granted READ_EXTERNAL_STORAGE, so no permission request may be made.
        assertNull(shadowOf(main).getLastRequestedPermission());
        BottomNavigationView nav = main.findViewById(R.id.bottom_navigation);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.frame_layout) instanceof TransactionsFragment);
        assertEquals(R.id.action_transactions, nav.getSelectedItemId());
        // 12sp converted to pixels at the test display's density. Each of the four items must have
        // its largeLabel at that size, within 0.01 px.
        float size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, main.getResources().getDisplayMetrics());
        for (int id : new int[]{R.id.action_transfer, R.id.action_transactions, R.id.action_profile, R.id.action_more})
            assertEquals(size, ((TextView) nav.findViewById(id).findViewById(com.google.android.material.R.id.largeLabel)).getTextSize(), 0.01);
    }

    @Test
    public void refusedStoragePermissionClosesTheApp() {
        // Built directly rather than through mainScreen, so the permission has not been granted
        // and the activity has to ask for it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(4, asked.requestCode);
        assertArrayEquals(new String[]{READ_EXTERNAL_STORAGE}, asked.requestedPermissions);
        // Answers the request with a denial, using request code 4 as the activity expects.
        main.onRequestPermissionsResult(4, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(main.isFinishing());
    }
}
