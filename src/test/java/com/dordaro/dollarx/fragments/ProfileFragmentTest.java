/*
 * Exercises the profile tab of MainActivity against the backend that the AppTest base class
 * exposes as backend. The setup waits until the profile fetched from the backend has filled the
 * form, so every test starts from loaded data. Tests then act through the real views and check two
 * places: the "LoginData" shared preferences, where the app keeps the password and session hash,
 * and the backend's stored user. The password test depends on its steps running in order. A wrong
 * old password is tried first, then a corrupted hash that the server must refuse. The hash is
 * restored before the last change, so that change runs with a valid session. Two tests hold a
 * backend answer on a latch until the fragment has been left, which checks that a late reply is
 * handled without a crash.
 */
package com.dordaro.dollarx.fragments;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dordaro.dollarx.AppTest;
import com.dordaro.dollarx.R;
import com.dordaro.dollarx.activities.MainActivity;

import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class ProfileFragmentTest extends AppTest {

    private MainActivity main;

    @Before
    public void openProfile() throws Exception {
        main = mainScreenOn(R.id.action_profile, R.id.name_edit);
        // Saving or validating before this wait would race the initial profile fetch, which fills
        // the fields asynchronously.
        waitFor(() -> text(R.id.name_edit).equals("Ana Souza"));
        assertEquals(EMAIL, text(R.id.email_edit));
    }

    private TextView view(int id) { return main.findViewById(id); }
    private String text(int id) { return view(id).getText().toString(); }
    /**
     * Mode 0 is MODE_PRIVATE. The app stores "password" and the session "hash" in this file.
     */
    private SharedPreferences prefs() { return main.getSharedPreferences("LoginData", 0); }

    @Test
    public void savesNameAddressAndPickedBirthday() {
        view(R.id.birthday_button).performClick();
        // The dialog only exists once the picker fragment has been added under this tag, so the
        // test waits for that before reading the latest dialog.
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("Escolher data") instanceof DatePickerFragment);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months are zero-based, so (1990, 4, 7) is the 7th of May. It is shown
        // below as "7/5/1990": day, then 1-based month, then year.
        picker.updateDate(1990, 4, 7);
        picker.getButton(BUTTON_POSITIVE).performClick();
        waitFor(() -> text(R.id.birthday_button).equals("7/5/1990"));
        view(R.id.name_edit).setText("Ana Maria Souza");
        view(R.id.city_edit).setText("Recife");
        view(R.id.save_button).performClick();
        // The request is asynchronous, so the test waits for the success toast before reading the
        // backend.
        waitForToast(string(R.string.updated));
        assertEquals("Ana Maria Souza", backend.user(EMAIL).get("name"));
        // The backend keys the city as "cidade" and the birthday as "dataNasc", in the same
        // day/month/year text the button shows.
        assertEquals("Recife", backend.user(EMAIL).get("cidade"));
        assertEquals("7/5/1990", backend.user(EMAIL).get("dataNasc"));
    }

    @Test
    public void singleNameIsRefusedAndNotSent() {
        view(R.id.name_edit).setText("Ana");
        view(R.id.save_button).performClick();
        // A single word fails the "name and surname" rule. The error sits on the field, no
        // progress dialog opens and the backend still holds the loaded name.
        assertEquals("Preencha com seu nome e sobrenome!", view(R.id.name_edit).getError().toString());
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertEquals("Ana Souza", backend.user(EMAIL).get("name"));
    }

    /**
     * Fills the change-password dialog and confirms it, then waits for the dialog to close.
     * Callers check the outcome afterwards.
     */
    private void changePassword(String old, String fresh) {
        view(R.id.change_pass).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.edit_old_pass)).setText(old);
        ((TextView) dialog.findViewById(R.id.edit_new_pass)).setText(fresh);
        dialog.getButton(BUTTON_POSITIVE).performClick();
        waitFor(() -> !dialog.isShowing());
    }

    @Test
    public void changesPasswordOnlyWithTheRightOldOne() {
        // Kept so the session can be restored after the forced refusal below.
        String hash = prefs().getString("hash", null);
        changePassword("errada", "outra123");
        assertEquals(PASSWORD, prefs().getString("password", null));
        // A wrong old password must show no progress dialog and must leave both the stored and the
        // backend passwords unchanged.
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertEquals(PASSWORD, backend.user(EMAIL).get("password"));

        prefs().edit().putString("hash", "stale").commit(); // the server refuses the change
        changePassword(PASSWORD, "recusada1");
        waitForToast(string(R.string.update_err));
        assertEquals(PASSWORD, prefs().getString("password", null));
        // Restored so the final change runs with the backend's valid session hash.
        prefs().edit().putString("hash", hash).commit();

        changePassword(PASSWORD, "novasenha9");
        // The stored hash changes only when the answer arrives. It must then match the new session
        // the backend issued for the new password.
        waitFor(() -> !hash.equals(prefs().getString("hash", hash)));
        assertEquals(backend.sessionHash(EMAIL), prefs().getString("hash", null));
        assertEquals("novasenha9", prefs().getString("password", null));
        assertEquals("novasenha9", backend.user(EMAIL).get("password"));
    }

    @Test
    public void answerAfterLeavingTheProfileIsHarmless() throws Exception {
        // Moving to More first means the return to Profile below starts a fresh profile request.
        tab(main, R.id.action_more);
        // The failing answer is held on this latch and released only after the profile has been
        // left again. The test passes if the error toast still appears and nothing throws.
        CountDownLatch answer = backendFails(503);
        tab(main, R.id.action_profile);
        tab(main, R.id.action_more);
        answer.countDown();
        waitForToast(string(R.string.server_err));
    }

    @Test
    public void logoutClearsSessionAndCloses() {
        view(R.id.logout_button).performClick();
        // Logout must remove every key from LoginData, not just the hash, and finish MainActivity
        // with RESULT_OK.
        assertTrue(prefs().getAll().isEmpty());
        assertTrue(main.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(main).getResultCode());
    }
}
