/*
 * Acts as the launch gate: it fetches a minimum version string from the server and compares it
 * part by part with the app's VERSION_NAME, sending outdated installs to the store. A current
 * install goes to loginApp, which reads the "LoginData" preferences. If an email is stored, it
 * asks hashverify whether the saved email and hash are still valid and opens MainActivity or
 * LoginActivity accordingly. Otherwise it shows the tour once, recorded in "FirstTimeUse", or
 * opens LoginActivity. Each screen opened for a result returns to onActivityResult, which finishes
 * this activity.
 */
package com.dordaro.dollarx.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.dordaro.dollarx.BuildConfig;
import com.dordaro.dollarx.R;
import com.dordaro.dollarx.classes.Utils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // No layout is set; the screen only decides where to go next once the version check
        // answers.
        checkAppVersion();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any return from a screen started for a result, whether RESULT_OK or cancelled, ends the
        // splash.
        finish();
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_OK);
        finish();
    }

    private void outdated() {
        final String appPackageName = getPackageName();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
        finish();
    }

    private void checkAppVersion() {

        try {
            URL url = new URL("http://203.0.113.10/api/androidminimumversion.php");
            new MinimumVersionTask().execute(url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            // With no request started there is nothing to wait for, so the activity closes at
            // once.
            finish();
        }
    }

    /**
     * Without a stored email it goes straight to LoginActivity, with no first-use tour; with one
     * it runs the same hash check as loginApp.
     */
    private void loginFb() {
        SharedPreferences preferences = getSharedPreferences("LoginData", MODE_PRIVATE);

        if (!preferences.contains("email")) {
            startActivityForResult(new Intent(this, LoginActivity.class), Utils.LOGIN_RESULT_CODE);
        } else {
            try {
                // Missing keys fall back to "0", so a stored email without a hash still produces a
                // verify request.
                String hash_url = "http://203.0.113.10/api/hashverify.php?" +
                        "email=" + URLEncoder.encode(preferences.getString("email", "0"), "UTF-8") + "&" +
                        "hash=" + URLEncoder.encode(preferences.getString("hash", "0"), "UTF-8");
                URL url = new URL(hash_url);
                new HashTask().execute(url);
            } catch (MalformedURLException | UnsupportedEncodingException e) {
                e.printStackTrace();
                startActivityForResult(new Intent(this, LoginActivity.class), Utils.LOGIN_RESULT_CODE);
            }
        }
    }

    /**
     * Chooses the route after a passed version check; a stored email in "LoginData" means a login
     * or signup happened before.
     */
    private void loginApp() {

        SharedPreferences preferences = getSharedPreferences("LoginData", MODE_PRIVATE);

        if (preferences.contains("email")) {
            try {
                String hash_url = "http://203.0.113.10/api/hashverify.php?" +
                        "email=" + URLEncoder.encode(preferences.getString("email", "0"), "UTF-8") + "&" +
                        "hash=" + URLEncoder.encode(preferences.getString("hash", "0"), "UTF-8");
                URL url = new URL(hash_url);
                new HashTask().execute(url);
            } catch (MalformedURLException | UnsupportedEncodingException e) {
                e.printStackTrace();
                startActivityForResult(new Intent(this, LoginActivity.class), Utils.LOGIN_RESULT_CODE);
            }

        } else {
            // The "tour" flag is written before the tour starts, so the tour shows only on the
            // first launch with no stored email. The splash finishes here because TourActivity
            // opens LoginActivity itself.
            SharedPreferences firstUsePreferences = getSharedPreferences("FirstTimeUse", MODE_PRIVATE);
            if (!firstUsePreferences.contains("tour")) {
                SharedPreferences.Editor editor = firstUsePreferences.edit();
                editor.putString("tour", "done");
                editor.apply();
                startActivity(new Intent(this, TourActivity.class));
                finish();
            } else {
                startActivityForResult(new Intent(this, LoginActivity.class), Utils.LOGIN_RESULT_CODE);
            }
        }
    }

    private class MinimumVersionTask extends AsyncTask<URL, Void, String> {

        @Override
        protected String doInBackground(URL... urls) {
            try {
                return Utils.GetStringFromAPI(urls[0]);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String minimum) {
            if (minimum == null) {
                Toast.makeText(getApplicationContext(), getString(R.string.server_err), Toast.LENGTH_SHORT).show();
                finish();
            } else {
                String currentVersion = BuildConfig.VERSION_NAME;

                // Splits on a literal dot (the regex "\\.", since a bare "." matches any
                // character); "1.4.2" gives ["1","4","2"].
                String[] minimumVersionNumbers = minimum.split("\\.");
                String[] currentVersionNumbers = currentVersion.split("\\.");

                // Part counts are compared first: if the current version has fewer dot-separated
                // parts than the minimum, outdated() runs without comparing any numbers.
                if (currentVersionNumbers.length < minimumVersionNumbers.length) {
                    outdated();
                } else {
                    // Compares major, then minor, then patch, going one level deeper only when the
                    // parts are equal; for minimum "1.4.2" and current "1.4.5", major and minor
                    // tie and 2 > 5 is false, so loginApp runs. Parts are parsed as integers, so
                    // "1.10" is newer than "1.9". The length check above ensures every index read
                    // from currentVersionNumbers exists.
                    if (Integer.parseInt(minimumVersionNumbers[0]) > Integer.parseInt(currentVersionNumbers[0])) {
                        outdated();
                    } else if (Integer.parseInt(minimumVersionNumbers[0]) == Integer.parseInt(currentVersionNumbers[0])) {
                        if (minimumVersionNumbers.length > 1 && Integer.parseInt(minimumVersionNumbers[1]) > Integer.parseInt(currentVersionNumbers[1])) {
                            outdated();
                        } else if (minimumVersionNumbers.length > 1 && Integer.parseInt(minimumVersionNumbers[1]) == Integer.parseInt(currentVersionNumbers[1])) {
                            if (minimumVersionNumbers.length > 2 && Integer.parseInt(minimumVersionNumbers[2]) > Integer.parseInt(currentVersionNumbers[2])) {
                                outdated();
                            } else {
                                loginApp();
                            }
                        } else {
                            loginApp();
                        }
                    } else {
                        loginApp();
                    }
                }
            }
        }
    }

    /**
     * Checks the stored email and hash; a true "result" opens MainActivity, while a false or
     * unreadable reply opens LoginActivity, both started for a result.
     */
    private class HashTask extends AsyncTask<URL, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(URL... urls) {
            return Utils.API_Execute(urls);
        }

        @Override
        protected void onPostExecute(JSONObject object) {
            // With no answer at all, neither screen is opened; the server error is shown and the
            // splash closes.
            if (object == null) {
                Toast.makeText(getApplicationContext(), getString(R.string.server_err), Toast.LENGTH_SHORT).show();
                finish();
            } else {
                try {
                    if (object.getBoolean("result")) {
                        startActivityForResult(new Intent(SplashActivity.this, MainActivity.class), Utils.LOGIN_RESULT_CODE);
                    } else {
                        startActivityForResult(new Intent(SplashActivity.this, LoginActivity.class), Utils.LOGIN_RESULT_CODE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    startActivityForResult(new Intent(SplashActivity.this, LoginActivity.class), Utils.LOGIN_RESULT_CODE);
                }
            }
        }
    }

}
