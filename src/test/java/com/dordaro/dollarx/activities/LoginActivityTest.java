/*
 * Drives LoginActivity against the test backend: email login, failures of the login request,
 * password recovery, Facebook sign-in and the privacy link. Each test starts with the account from
 * AppTest already registered, and then reads results from SharedPreferences, from started
 * activities and from what the backend recorded.
 */
package com.dordaro.dollarx.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.dordaro.dollarx.AppTest;
import com.dordaro.dollarx.R;
import com.facebook.login.LoginManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

public class LoginActivityTest extends AppTest {

    private LoginActivity login;
    private TextView warning;

    @Before
    public void open() throws Exception {
        // Registers the account first, so a correct password logs in and a wrong one gets the
        // backend's refusal.
        api("api/signup.php?email=" + EMAIL + "&password=" + PASSWORD + "&name=Ana&last=Souza");
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        warning = login.findViewById(R.id.warning_text);
    }

    @After
    public void noFacebookAccount() {
        // Clears the Facebook test account after every test, so one test's account never signs in
        // during another.
        LoginManager.setTestAccount(null, null, null);
    }

    private void type(String email, String pass) {
        ((EditText) login.findViewById(R.id.email_login)).setText(email);
        ((EditText) login.findViewById(R.id.pass_login)).setText(pass);
    }

    private void click(int id) {
        login.findViewById(id).performClick();
    }

    private static SharedPreferences prefs() {
        return context().getSharedPreferences("LoginData", Context.MODE_PRIVATE);
    }

    /**
     * Login answers asynchronously, so this waits for the started activity. The started activity
     * must be MainActivity, opened for a result with request code 0.
     */
    private IntentForResult mainOpened() {
        waitFor(() -> shadowOf(login).peekNextStartedActivityForResult() != null);
        IntentForResult main = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(MainActivity.class.getName(), main.intent.getComponent().getClassName());
        assertEquals(0, main.requestCode);
        return main;
    }

    @Test
    public void logsInSavesTheSessionAndOpensMain() {
        type(EMAIL, PASSWORD);
        click(R.id.login_button);
        mainOpened();
        assertEquals(EMAIL, prefs().getString("email", null));
        assertEquals(PASSWORD, prefs().getString("password", null));
        // The saved hash must be the one the backend issued for this email's session.
        assertEquals(backend.sessionHash(EMAIL), prefs().getString("hash", null));
    }

    @Test
    public void failedLoginRequestShowsTheServerErrorAndFreesTheScreen() throws Exception {
        type(EMAIL, PASSWORD);
        for (int status : new int[]{0, 500}) { // no network, then an error status
            // Status 0 means nothing is listening, as with no network. countDown releases the 500
            // answer at once instead of holding the request.
            backendFails(status).countDown();
            // Clearing the warning first makes waitForText see the new message rather than the
            // previous round's.
            warning.setText("");
            click(R.id.login_button);
            waitForText(warning, string(R.string.server_err));
            // The progress dialog must have been dismissed, or the screen would stay blocked after
            // the failure.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }
        assertNull(shadowOf(login).peekNextStartedActivityForResult());
    }

    @Test
    public void loginWarnsOfEmptyFieldsAndRefusals() throws Exception {
        type(EMAIL, "");
        click(R.id.login_button);
        // An empty password is caught before any request is made, so the warning is checked at
        // once, without waiting.
        assertEquals(string(R.string.obligatory_fields), warning.getText().toString());

        type(EMAIL, "errada");
        click(R.id.login_button);
        // The expected text is fetched from the backend with the same wrong password, so the test
        // follows whatever wording the server uses.
        waitForText(warning, api("api/login.php?email=" + EMAIL + "&password=errada").getString("errorDesc"));
        assertNull(shadowOf(login).peekNextStartedActivityForResult());
    }

    @Test
    public void recoversPasswordOfKnownEmailOnly() throws Exception {
        click(R.id.forgotten_pass);
        // With no email typed, recovery stops at a warning.
        assertEquals(string(R.string.email_missing), warning.getText().toString());

        type(EMAIL, "");
        click(R.id.forgotten_pass);
        waitFor(() -> {
            TextView bar = login.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
            return bar != null && bar.getText().toString().equals(string(R.string.email_sent));
        });
        // Exactly one reset request, for the known email, reached the backend.
        assertEquals(java.util.List.of(EMAIL), backend.resetRequests());

        String unknown = "ninguem@mail.example";
        type(unknown, "");
        click(R.id.forgotten_pass);
        waitForText(warning, api("api/forgot.php?email=" + unknown).getString("errorDesc"));
        // The list is unchanged, so the unknown email gave only the server's error and no reset
        // request.
        assertEquals(java.util.List.of(EMAIL), backend.resetRequests());
    }

    @Test
    public void facebookSignInRegistersAndLogsIn() {
        LoginManager.setTestAccount("fb123", "Bia Lima", "bia@mail.example");
        click(R.id.facebook_button);
        mainOpened();
        assertEquals("bia@mail.example", prefs().getString("email", null));
        // For a Facebook sign-in, the Facebook id is saved as the password. The backend also
        // stores the same id as that user's password.
        assertEquals("fb123", prefs().getString("password", null));
        assertEquals(backend.sessionHash("bia@mail.example"), prefs().getString("hash", null));
        assertEquals("Bia Lima", backend.user("bia@mail.example").get("name"));
        assertEquals("fb123", backend.user("bia@mail.example").get("password"));
    }

    @Test
    public void cancelledFacebookSignInStaysHere() {
        click(R.id.facebook_button);
        // Idles the main looper once, so any work started by the click has run before the checks.
        waitFor(() -> true);
        // With no test account set, sign-in ends without showing a progress dialog, without
        // opening another screen and without finishing the login screen.
        assertNull(org.robolectric.shadows.ShadowDialog.getLatestDialog());
        assertNull(shadowOf(login).peekNextStartedActivity());
        assertFalse(login.isFinishing());
    }

    @Test
    public void privacyLinkOpensItsPage() {
        click(R.id.terms_privacy);
        Intent web = shadowOf(login).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        WebActivity page = Robolectric.buildActivity(WebActivity.class, web).setup().get();
        // The page path is loaded from the backend's host.
        assertEquals("http://203.0.113.10/politica-de-privacidade",
                shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
    }
}
