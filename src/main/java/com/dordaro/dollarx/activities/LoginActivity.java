/*
 * Login screen that signs the user in either with typed email and password or through Facebook,
 * then opens MainActivity. The typed path calls getLogin through Retrofit, and loginCallback
 * passes the reply to loginResponseHandler. The Facebook path reads name and email from a Graph
 * request and calls signup through RegisterTask, which then always starts LoginTask. Both success
 * paths store email, hash and password in the "LoginData" preferences, and the shared User's
 * Facebook flag decides which credentials are stored. When MainActivity returns RESULT_OK, this
 * screen finishes as well.
 */
package com.dordaro.dollarx.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dordaro.dollarx.APIService;
import com.dordaro.dollarx.R;
import com.dordaro.dollarx.classes.User;
import com.dordaro.dollarx.classes.Utils;
import com.dordaro.dollarx.responses.LoginResponse;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.Profile;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Shows validation messages and server errors for every flow on this screen.
     */
    private TextView warningText;
    private EditText emailEdit, passEdit;
    LoginManager fbLoginManager;
    /**
     * One progress dialog is shared by all requests and is shown and hidden through Utils.
     */
    private ProgressDialog loading;
    /**
     * Only the Facebook flow fills this object, and its isFb flag later picks which credentials
     * are saved.
     */
    private User user;
    /**
     * Must receive onActivityResult so that Facebook login results reach fbCallback.
     */
    CallbackManager callbackManager;

    /**
     * Handles the outcome of the Facebook login started from the facebook button.
     */
    private FacebookCallback<LoginResult> fbCallback = new FacebookCallback<LoginResult>() {
        @Override
        public void onSuccess(LoginResult loginResult) {
            GraphRequest request = GraphRequest.newMeRequest(
                    loginResult.getAccessToken(),
                    (object, response) -> {
                        try {
                            // getString throws JSONException when the Graph object lacks a field.
                            // The catch below then stops the flow, so no signup request is made.
                            user.setName(object.getString("name"));
                            user.setEmail(object.getString("email"));
                            user.setFb(true);
                            // The Facebook profile id serves as the password for both signup and
                            // the later login.
                            user.setFbId(Profile.getCurrentProfile().getId());
                            // Email and name are URL-encoded, while the id is appended as it is.
                            String url = "http://203.0.113.10/api/signup.php?" +
                                    "email=" + URLEncoder.encode(user.getEmail(), "UTF-8") + "&" +
                                    "password=" + user.getFbId() + "&" +
                                    "name=" + URLEncoder.encode(user.getName(), "UTF-8");
                            URL apiUrl = new URL(url);
                            // Whatever the signup result, RegisterTask follows it with a
                            // LoginTask.
                            new RegisterTask().execute(apiUrl);
                        } catch (JSONException | MalformedURLException | UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                    });
            Bundle parameters = new Bundle();
            // Restricts the Graph reply to the two fields that the lambda above reads.
            parameters.putString("fields", "name,email");
            request.setParameters(parameters);
            // Returns at once, and the lambda runs when the Graph response arrives.
            request.executeAsync();
        }

        @Override
        public void onCancel() {

        }

        @Override
        public void onError(FacebookException error) {
            error.printStackTrace();

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Sets up the SDK before LoginManager is obtained near the end of this method.
        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);

        loading = new ProgressDialog(this);
        // A new User is made on each creation, and only the Facebook path sets its fields.
        user = new User();

        warningText = findViewById(R.id.warning_text);
        emailEdit = findViewById(R.id.email_login);
        passEdit = findViewById(R.id.pass_login);

        TextView privacyTerms = findViewById(R.id.terms_privacy);
        // The OR keeps the existing paint flags and adds underlining.
        privacyTerms.setPaintFlags(privacyTerms.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        privacyTerms.setOnClickListener(this);

        TextView forgottenPass = findViewById(R.id.forgotten_pass);
        forgottenPass.setPaintFlags(forgottenPass.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        forgottenPass.setOnClickListener(this);

        Button loginButton = findViewById(R.id.login_button);
        loginButton.setOnClickListener(this);

        Button regButton = findViewById(R.id.register_button);
        regButton.setOnClickListener(this);

        Button facebookButton = findViewById(R.id.facebook_button);
        facebookButton.setOnClickListener(this);

        fbLoginManager = LoginManager.getInstance();
        callbackManager = CallbackManager.Factory.create();
        fbLoginManager.registerCallback(callbackManager, fbCallback);
    }

    @Override
    public void onClick(View view) {

        // Dispatches the five views that onCreate registered with this listener.
        switch (view.getId()) {
            case R.id.login_button:
                // The dialog is shown before doLogin runs. doLogin hides it if validation fails,
                // and loginCallback hides it otherwise.
                Utils.DialogShow(loading, getString(R.string.login), getString(R.string.logging_in));
                doLogin();
                break;

            case R.id.register_button:
                // The request code sends the result to the REGISTER_RESULT_CODE branch of
                // onActivityResult.
                startActivityForResult(new Intent(this, RegisterActivity.class), Utils.REGISTER_RESULT_CODE);
                break;

            case R.id.terms_privacy:
                Intent intent = new Intent(this, WebActivity.class);
                intent.putExtra("url", "http://203.0.113.10/politica-de-privacidade");
                startActivity(intent);
                break;

            case R.id.forgotten_pass:
                passRecovery();
                break;

            case R.id.facebook_button:
                // The outcome returns through onActivityResult to callbackManager, which then
                // calls fbCallback.
                fbLoginManager.logInWithReadPermissions(this, Arrays.asList("email", "public_profile"));
                break;
        }
    }

    /**
     * Recovery uses whatever is typed in the email field. An empty field focuses it and shows a
     * warning instead of sending a request.
     */
    private void passRecovery() {
        String email = emailEdit.getText().toString();
        if (email.isEmpty()) {
            emailEdit.requestFocus();
            warningText.setText(R.string.email_missing);
            return;
        }

        warningText.setText("");
        // UnsupportedEncodingException and MalformedURLException both extend IOException, so one
        // catch covers encoding and URL building.
        try {
            String url = "http://203.0.113.10/api/forgot.php?" +
                    "email=" + URLEncoder.encode(email, "UTF-8");
            URL apiUrl = new URL(url);
            new RecoveryTask().execute(apiUrl);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Both fields are required. On a missing field the method hides the dialog that onClick showed
     * and sends nothing.
     */
    private void doLogin() {

        if (emailEdit.getText().toString().isEmpty() || passEdit.getText().toString().isEmpty()) {
            Utils.DialogHide(loading);
            warningText.setText(getString(R.string.obligatory_fields));
            return;
        }
        warningText.setText("");
        String email = emailEdit.getText().toString();
        String password = passEdit.getText().toString();

        // Criando um objeto Gson e configurando para aceitar JSON incompleto
        Gson gson = new GsonBuilder().setLenient().create();

        // Instanciando um objeto Retrofit passando como parametro a url base e conversor Gson
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("http://203.0.113.10/")
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();

        // Serviço API, é nescessario passar a Classe de APIService e npassar como parametro para create
        APIService service = retrofit.create(APIService.class);

        // Criado chamada, passando os parametros que são usados na requisição
        Call<LoginResponse> call = service.getLogin(email, password);

        // Criado um callback de notificação para conexão assincrínica
        call.enqueue(loginCallback);
    }

    /**
     * Writes only email and password and leaves any stored hash untouched. LoginTask adds the new
     * hash after its login succeeds.
     */
    private void saveLoginInfo(String email, String password) {
        SharedPreferences sharedPref = getSharedPreferences("LoginData", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("email", email);
        editor.putString("password", password);
        editor.apply();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwarded before the switch so that Facebook results reach fbCallback whatever their
        // request code.
        callbackManager.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // MainActivity sets RESULT_OK on back press, so leaving it closes this screen too
            // instead of returning to login.
            case Utils.MAIN_RESULT_CODE:
                if (resultCode == RESULT_OK)
                    finish();
                break;
            // After a successful registration, MainActivity is started without a request code
            // because this screen finishes right away.
            case Utils.REGISTER_RESULT_CODE:
                if (resultCode == RESULT_OK) {
                    startActivity(new Intent(this, MainActivity.class));
                    finish();
                }
                break;
        }
    }

    /**
     * Runs the URL-based login used after Facebook signup. It expects JSON with "result", and also
     * "hash" on success or "errorDesc" on failure.
     */
    private class LoginTask extends AsyncTask<URL, Void, JSONObject> {

        @Override
        protected void onPreExecute() {
            Utils.DialogShow(loading, getString(R.string.login), getString(R.string.logging_in));
        }

        @Override
        protected JSONObject doInBackground(URL... url) {
            // A null return is shown as a server error in onPostExecute.
            return Utils.API_Execute(url);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            Utils.DialogHide(loading);
            if (result == null) {
                warningText.setText(getString(R.string.server_err));
            } else {
                try {
                    // A missing "result" key throws JSONException, which only prints a trace
                    // because the dialog is already hidden.
                    if (result.getBoolean("result")) {
                        // On the Facebook path the profile id is stored as the password, and
                        // otherwise the typed fields are stored.
                        if (user.isFb()) {
                            SharedPreferences sharedPref = getSharedPreferences("LoginData", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedPref.edit();
                            editor.putString("email", user.getEmail());
                            editor.putString("hash", result.getString("hash"));
                            editor.putString("password", user.getFbId());
                            editor.apply();
                        } else {
                            SharedPreferences sharedPref = getSharedPreferences("LoginData", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedPref.edit();
                            editor.putString("email", emailEdit.getText().toString());
                            editor.putString("hash", result.getString("hash"));
                            editor.putString("password", passEdit.getText().toString());
                            editor.apply();
                        }
                        // The request code lets onActivityResult finish this screen once
                        // MainActivity returns RESULT_OK.
                        startActivityForResult(new Intent(LoginActivity.this, MainActivity.class), Utils.MAIN_RESULT_CODE);
                    } else {
                        warningText.setText(result.getString("errorDesc"));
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
     * On Android, Retrofit delivers these callbacks on the main thread, so views can be updated
     * directly.
     */
    private Callback<LoginResponse> loginCallback = new Callback<LoginResponse>() {

        @Override
        public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
            Utils.DialogHide(loading);
            // Only the path and status code are logged; the query string carries the password
            Log.w("TAG", call.request().url().encodedPath());
            Log.w("TAG", String.valueOf(response.code()));
            // Retrofit gives a null body for non-2xx replies, so a failed HTTP status and an empty
            // reply both end as a server error.
            if (response.body() == null) {
                warningText.setText(LoginActivity.this.getString(R.string.server_err));
                return;
            }

            // The four reply fields are copied into a fresh LoginResponse before the handler
            // receives it.
            LoginResponse success = new LoginResponse();
            success.setHash(response.body().getHash());
            success.setErrorDesc(response.body().getErrorDesc());
            success.setErrorNum(response.body().getErrorNum());
            success.setResult(response.body().isResult());

            loginResponseHandler(success);
        }

        @Override
        public void onFailure(Call<LoginResponse> call, Throwable t) {
            Utils.DialogHide(loading);
            warningText.setText(LoginActivity.this.getString(R.string.server_err));
            t.printStackTrace();
        }
    };

    /**
     * Applies the same storage rules as LoginTask.onPostExecute, but to a parsed LoginResponse.
     * For a typed login the stored values are read from the fields when the reply arrives.
     */
    private void loginResponseHandler(LoginResponse response) {
        if (response.isResult()) {
            if (user.isFb()) {
                SharedPreferences sharedPref = getSharedPreferences("LoginData", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putString("email", user.getEmail());
                editor.putString("hash", response.getHash());
                editor.putString("password", user.getFbId());
                editor.apply();
            } else {
                SharedPreferences sharedPref = getSharedPreferences("LoginData", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putString("email", emailEdit.getText().toString());
                editor.putString("hash", response.getHash());
                editor.putString("password", passEdit.getText().toString());
                editor.apply();
            }
            // Opens MainActivity for a result so that its RESULT_OK closes this screen.
            startActivityForResult(new Intent(LoginActivity.this, MainActivity.class), Utils.MAIN_RESULT_CODE);
        } else {
            warningText.setText(response.getErrorDesc());
        }
    }

    /**
     * Calls signup with the Facebook name, email and id, then logs in with the same email and id.
     */
    private class RegisterTask extends AsyncTask<URL, Void, JSONObject> {

        @Override
        protected void onPreExecute() {
            Utils.DialogShow(loading, getString(R.string.register), getString(R.string.registering));
        }

        @Override
        protected JSONObject doInBackground(URL... url) {
            return Utils.API_Execute(url);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            Utils.DialogHide(loading);
            if (result == null) {
                warningText.setText(getString(R.string.server_err));
            } else {
                try {
                    // On success the credentials are also saved before login, so they exist even
                    // if the login request fails.
                    if (result.getBoolean("result")) {
                        saveLoginInfo(user.getEmail(), user.getFbId());
                        String url = "http://203.0.113.10/api/login.php?" +
                                "email=" + URLEncoder.encode(user.getEmail(), "UTF-8") + "&" +
                                "password=" + URLEncoder.encode(user.getFbId(), "UTF-8");
                        URL apiUrl = new URL(url);
                        new LoginTask().execute(apiUrl);
                    } else {
                        String url = "http://203.0.113.10/api/login.php?" +
                                "email=" + URLEncoder.encode(user.getEmail(), "UTF-8") + "&" +
                                "password=" + URLEncoder.encode(user.getFbId(), "UTF-8");
                        URL apiUrl = new URL(url);
                        new LoginTask().execute(apiUrl);
                    }
                } catch (JSONException | MalformedURLException | UnsupportedEncodingException e) {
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
     * Sends the password-recovery request and reports the outcome on this screen.
     */
    private class RecoveryTask extends AsyncTask<URL, Void, JSONObject> {

        @Override
        protected void onPreExecute() {
            Utils.DialogShow(loading, getString(R.string.password_recovery), getString(R.string.recovering));
        }

        @Override
        protected JSONObject doInBackground(URL... url) {
            return Utils.API_Execute(url);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            Utils.DialogHide(loading);
            if (result == null) {
                warningText.setText(getString(R.string.server_err));
            } else {
                try {
                    // On success a short snackbar confirms the email was sent, and on failure the
                    // server's errorDesc text is shown.
                    if (result.getBoolean("result")) {
                        // The snackbar is anchored on the root view of the warning text.
                        Snackbar.make(warningText.getRootView(), getString(R.string.email_sent), Snackbar.LENGTH_SHORT).show();
                    } else {
                        warningText.setText(result.getString("errorDesc"));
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
