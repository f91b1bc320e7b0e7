/*
 * Drives RegisterActivity as LoginActivity opens it: a successful sign-up that saves the session
 * and reports RESULT_OK back to login, which then opens MainActivity, and refusals for empty
 * fields or an email already taken.
 */
package com.dordaro.dollarx.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TextView;

import com.dordaro.dollarx.AppTest;
import com.dordaro.dollarx.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

public class RegisterActivityTest extends AppTest {

    private LoginActivity login;
    private IntentForResult asked;
    private RegisterActivity reg;

    @Before
    public void openFromLogin() {
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.register_button).performClick();
        // Login must open registration for a result with request code 1. The activity is then
        // built with that same intent.
        asked = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(RegisterActivity.class.getName(), asked.intent.getComponent().getClassName());
        assertEquals(1, asked.requestCode);
        reg = Robolectric.buildActivity(RegisterActivity.class, asked.intent).setup().get();
    }

    private void fill(String name, String email) {
        // ids and values are paired by position: name, surname, email and password.
        int[] ids = {R.id.edit_name, R.id.edit_surname, R.id.edit_email, R.id.edit_pass};
        String[] values = {name, "Souza", email, PASSWORD};
        for (int i = 0; i < 4; i++) ((EditText) reg.findViewById(ids[i])).setText(values[i]);
        reg.findViewById(R.id.register_button).performClick();
    }

    @Test
    public void registersLogsInAndLoginOpensMain() {
        fill("Ana", EMAIL);
        // Sign-up is asynchronous. Finishing the activity marks that it is done.
        waitFor(reg::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(reg).getResultCode());
        // The backend stores the name and surname joined with one space.
        assertEquals("Ana Souza", backend.user(EMAIL).get("name"));
        SharedPreferences prefs = context().getSharedPreferences("LoginData", Context.MODE_PRIVATE);
        assertEquals(backend.sessionHash(EMAIL), prefs.getString("hash", null));
        assertEquals(PASSWORD, prefs.getString("password", null));

        // Handing RESULT_OK back to login has to make login open MainActivity and finish.
        shadowOf(login).receiveResult(asked.intent, Activity.RESULT_OK, null);
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void warnsOfEmptyFieldsAndTakenEmail() throws Exception {
        TextView error = reg.findViewById(R.id.error_register_text);
        // An empty name is rejected before any request, so the warning shows at once and the
        // backend has no user.
        fill("", EMAIL);
        assertEquals(string(R.string.obligatory_fields), error.getText().toString());
        assertNull(backend.user(EMAIL));

        String signup = "api/signup.php?email=" + EMAIL + "&password=outra&name=Bia";
        api(signup);
        // The first call takes the email and the second returns the backend's taken-email message.
        // That message is what the screen must show.
        String taken = api(signup).getString("errorDesc");
        fill("Ana", EMAIL);
        waitForText(error, taken);
        assertFalse(reg.isFinishing());
    }
}
