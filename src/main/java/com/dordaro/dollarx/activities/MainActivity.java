/*
 * Home screen that hosts four fragments switched through a bottom navigation bar and opens on the
 * transactions fragment. It asks for permission to read external storage and closes if that is
 * refused. A back press reports RESULT_OK, which LoginActivity uses to finish itself as well.
 */
package com.dordaro.dollarx.activities;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.dordaro.dollarx.R;
import com.dordaro.dollarx.classes.Utils;
import com.dordaro.dollarx.fragments.MoreFragment;
import com.dordaro.dollarx.fragments.ProfileFragment;
import com.dordaro.dollarx.fragments.TransactionsFragment;
import com.dordaro.dollarx.fragments.TransferFragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Pede permissão ao usuário para ler o armazenamento externo.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, Utils.PERMISSION_CODE);
        }

        BottomNavigationView menu = findViewById(R.id.bottom_navigation);
        // Each item's largeLabel view is the label the material BottomNavigationView uses for the
        // selected item. setTextSize with a float sets the size to 12 sp.
        TextView textTransfer = menu.findViewById(R.id.action_transfer).findViewById(R.id.largeLabel);
        textTransfer.setTextSize(12);
        TextView textMovements = menu.findViewById(R.id.action_transactions).findViewById(R.id.largeLabel);
        textMovements.setTextSize(12);
        TextView texProfile = menu.findViewById(R.id.action_profile).findViewById(R.id.largeLabel);
        texProfile.setTextSize(12);
        TextView textMore = menu.findViewById(R.id.action_more).findViewById(R.id.largeLabel);
        textMore.setTextSize(12);

        // A new fragment instance is built on each selection and replaces whatever fills
        // frame_layout. Returning true marks the tapped item as selected.
        menu.setOnNavigationItemSelectedListener(item -> {
                    Fragment selectedFragment = null;
                    switch (item.getItemId()) {
                        case R.id.action_transfer:
                            selectedFragment = TransferFragment.newInstance();
                            break;
                        case R.id.action_transactions:
                            selectedFragment = TransactionsFragment.newInstance();
                            break;
                        case R.id.action_profile:
                            selectedFragment = ProfileFragment.newInstance();
                            break;
                        case R.id.action_more:
                            selectedFragment = MoreFragment.newInstance();
                            break;
                    }
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.frame_layout, selectedFragment);
                    transaction.commit();
                    return true;
                });
        // Shows TransactionsFragment first. This runs on every onCreate, including recreation
        // after a configuration change.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.frame_layout, TransactionsFragment.newInstance());
        transaction.commit();
    }

    @Override
    public void onBackPressed() {
        // The result must be set before super.onBackPressed finishes the activity, so that
        // LoginActivity's MAIN_RESULT_CODE branch sees RESULT_OK and closes too.
        setResult(RESULT_OK);
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case Utils.PERMISSION_CODE:
                // An empty result array or a denial closes this screen. If LoginActivity started
                // it for a result, the result stays RESULT_CANCELED, so the login screen shows
                // again instead of closing.
                if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)
                    finish();
                break;
        }
    }
}
