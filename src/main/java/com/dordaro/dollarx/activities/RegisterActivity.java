/*
 * Collects name, surname, email and password, rejects the form if any of them is empty, and sends
 * them as URL-encoded query parameters to a signup endpoint through RegisterTask. If the signup
 * JSON has a true "result", RegisterTask stores the email in the "LoginData" preferences and
 * starts a LoginTask with the same email and password. If LoginTask succeeds, it saves the email,
 * the returned "hash" and the password in the same preferences, sets RESULT_OK and finishes. Both
 * tasks share one loading dialog and one error TextView, and they read the input fields again when
 * their results arrive rather than keeping copies.
 */
package com.dordaro.dollarx.activities;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dordaro.dollarx.R;
import com.dordaro.dollarx.classes.Utils;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends AppCompatActivity implements View.OnClickListener {

    private EditText nameRegister;
    private EditText surnameRegister;
    private EditText emailRegister;
    private EditText passRegister;
    private TextView errorText;

    /**
     * Both tasks reuse this one dialog; each shows it in onPreExecute and hides it in
     * onPostExecute or onCancelled.
     */
    private ProgressDialog loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        loading = new ProgressDialog(this);

        ImageView back = findViewById(R.id.image_back);
        Button register = findViewById(R.id.register_button);
        back.setOnClickListener(this);
        register.setOnClickListener(this);

        nameRegister = findViewById(R.id.edit_name);
        surnameRegister = findViewById(R.id.edit_surname);
        emailRegister = findViewById(R.id.edit_email);
        passRegister = findViewById(R.id.edit_pass);
        errorText = findViewById(R.id.error_register_text);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.image_back:
                finish();
                break;

            case R.id.register_button:

                // All four fields must be non-empty; a field holding only spaces still passes,
                // because isEmpty does not trim.
                if (nameRegister.getText().toString().isEmpty() || emailRegister.getText().toString().isEmpty()
                        || passRegister.getText().toString().isEmpty() || surnameRegister.getText().toString().isEmpty()) {
                    errorText.setText(getString(R.string.obligatory_fields));
                } else {
                    // Clears any earlier message so a stale error does not stay on screen while
                    // the request runs.
                    errorText.setText("");

                    String nameText = nameRegister.getText().toString();
                    String surnameText = surnameRegister.getText().toString();

                    try {
                        // Each value is URL-encoded so that characters like '&', '=' or spaces in
                        // the input cannot break the query string; for example "a b&c" becomes
                        // "a+b%26c".
                        String register_url = "http://203.0.113.10/api/signup.php?" +
                                "email=" + URLEncoder.encode(emailRegister.getText().toString(), "UTF-8") +
                                "&password=" + URLEncoder.encode(passRegister.getText().toString(), "UTF-8") +
                                "&name=" + URLEncoder.encode(nameText, "UTF-8") +
                                "&last=" + URLEncoder.encode(surnameText, "UTF-8");

                        URL url = new URL(register_url);
                        new RegisterTask().execute(url);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }
                }
                break;
        }
    }

    /**
     * Runs the signup request off the main thread through Utils.API_Execute and handles the JSON
     * it returns on the main thread.
     */
    private class RegisterTask extends AsyncTask<URL, Void, JSONObject> {

        @Override
        protected void onPreExecute() {
            Utils.DialogShow(loading, getString(R.string.register), getString(R.string.registering));
        }

        @Override
        protected JSONObject doInBackground(URL... urls) {
            return Utils.API_Execute(urls);
        }

        @Override
        protected void onPostExecute(JSONObject object) {
            Utils.DialogHide(loading);

            // A null object means no usable answer came back, so the generic server error string
            // is shown.
            if (object == null) {
                errorText.setText(getString(R.string.server_err));
                Log.e("RES_JSON", "null");

            } else {
                try {
                    // getBoolean throws JSONException if "result" is missing or cannot be read as
                    // a boolean; the catch below then leaves the error text unchanged.
                    if (object.getBoolean("result")) {
                        String email = emailRegister.getText().toString();
                        // The email is saved here, before the login call, so it stays stored even
                        // if the login that follows fails.
                        SharedPreferences preferences = getSharedPreferences("LoginData", MODE_PRIVATE);
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString("email", email);
                        editor.apply();
                        try {
                            // The login request reuses the email and password still in the fields,
                            // so the user is signed in right after registering.
                            String login_url = "http://203.0.113.10/api/login.php?" +
                                    "email=" + URLEncoder.encode(emailRegister.getText().toString(), "UTF-8") + "&" +
                                    "password=" + URLEncoder.encode(passRegister.getText().toString(), "UTF-8");

                            Log.e("RES_JSON", object.toString());
                            URL url = new URL(login_url);
                            new LoginTask().execute(url);
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }


                    } else {
                        // On a false result the server's "errorDesc" text is shown as is; if that
                        // key is missing, getString throws and the catch swallows it.
                        String error = object.getString("errorDesc");
                        errorText.setText(error);
                        Log.e("RES_JSON", object.toString());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onCancelled() {
            Utils.DialogHide(loading);
        }
    }

    /**
     * Runs the login request with the same dialog and error view as RegisterTask; on success it
     * fills the "LoginData" keys that SplashActivity checks.
     */
    private class LoginTask extends AsyncTask<URL, Void, JSONObject> {

        @Override
        protected void onPreExecute() {
            Utils.DialogShow(loading, getString(R.string.login), getString(R.string.logging_in));
        }

        @Override
        protected JSONObject doInBackground(URL... urls) {
            return Utils.API_Execute(urls);
        }

        @Override
        protected void onPostExecute(JSONObject object) {
            Utils.DialogHide(loading);

            if (object == null) {
                errorText.setText(getString(R.string.server_err));
                Log.e("RES_JSON", "null");

            } else {
                try {
                    if (object.getBoolean("result")) {
                        SharedPreferences preferences = getSharedPreferences("LoginData", MODE_PRIVATE);
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString("email", emailRegister.getText().toString());
                        // If "hash" is missing, getString throws before apply, so none of this
                        // block's edits are saved.
                        editor.putString("hash", object.getString("hash"));
                        editor.putString("password", passRegister.getText().toString());
                        editor.apply();

                        // RESULT_OK tells the activity that started this one for a result that
                        // login finished.
                        setResult(RESULT_OK);
                        finish();

                    } else {
                        String error = object.getString("errorDesc");
                        errorText.setText(error);
                        Log.e("RES_JSON", object.toString());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onCancelled() {
            Utils.DialogHide(loading);
        }
    }
}
