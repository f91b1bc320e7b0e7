/*
 * Walks the two-step transfer stepper on the transfer tab against the test backend. Step one takes
 * a USD amount typed as cents. It shows the BRL value and fee returned by the simulation requests,
 * and on Next it stores the amount and rate in the "TransferData" preferences. Step two collects
 * the receiver: fields can be filled by tapping a saved favorite, and each field is checked in a
 * fixed order before Complete sends the transfer. A sent transfer opens TransactionActivity for a
 * result, and RESULT_OK from it moves the main screen to the transactions tab. The stepper's
 * buttons are found by visible label through a recursive view search. Several tests hold or fail
 * backend answers so that errors and late replies can be checked.
 */
package com.dordaro.dollarx.stepper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import androidx.recyclerview.widget.RecyclerView;

import com.dordaro.dollarx.AppTest;
import com.dordaro.dollarx.R;
import com.dordaro.dollarx.activities.MainActivity;
import com.dordaro.dollarx.activities.TransactionActivity;
import com.dordaro.dollarx.classes.Transaction;
import com.dordaro.dollarx.fragments.TransactionsFragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.text.NumberFormat;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class TransferStepsTest extends AppTest {

    private MainActivity main;

    @Before
    public void openTransfer() throws Exception {
        main = mainScreenOn(R.id.action_transfer, R.id.edit_usd);
    }

    private BottomNavigationView nav() { return main.findViewById(R.id.bottom_navigation); }

    private TextView t(int id) { return main.findViewById(id); }

    private String text(int id) { return t(id).getText().toString(); }

    private static String toast() { return ShadowToast.getTextOfLatestToast(); }

    /**
     * Mode 0 is MODE_PRIVATE. Step one writes "real", "dollars" and "valueDollar" here.
     */
    private static SharedPreferences transferData() { return context().getSharedPreferences("TransferData", 0); }

    /** Clicks the stepper's bottom-bar button showing this label. */
    private void press(int label) { assertTrue(click(main.findViewById(R.id.stepperLayout), string(label))); }

    /**
     * Depth-first search for a shown Button whose text equals the label, returning its
     * performClick result. It returns false when none matches, so press fails if the label is
     * missing or hidden.
     */
    private static boolean click(ViewGroup g, String label) {
        for (int i = 0; i < g.getChildCount(); i++) {
            View v = g.getChildAt(i);
            if (v instanceof Button && v.isShown() && label.equals(((Button) v).getText().toString())) return v.performClick();
            if (v instanceof ViewGroup && click((ViewGroup) v, label)) return true;
        }
        return false;
    }

    /**
     * Digits are cents. A non-empty BRL field means the simulation answer has arrived and been
     * shown.
     */
    private void typeUsd(String digits) {
        t(R.id.edit_usd).setText(digits);
        waitFor(() -> !text(R.id.edit_brl).isEmpty());
    }

    private void toStepTwo() {
        typeUsd("1205");
        press(R.string.next);
    }

    @Test
    public void amountIsSimulatedAndCarriedToStepTwo() {
        // The rate text is built with the default locale, the same way the app formats it, so the
        // decimal separator matches.
        waitForText(t(R.id.text_rate), "1 USD = " + String.format(Locale.getDefault(), "%.2f", 5.25) + " BRL");
        typeUsd("1205");
        assertEquals("$12.05", text(R.id.edit_usd));
        // 12.05 × 5.25 = 63.2625, shown as 63.26 in the pt-BR currency format.
        assertEquals(NumberFormat.getCurrencyInstance(new Locale("pt", "BR")).format(63.26), text(R.id.edit_brl));
        // The fee is 5.00 plus 1% of 12.05, which is 5.1205, shown as 5.12 and subtracted.
        assertEquals("- $ " + String.format(Locale.getDefault(), "%.2f", 5.12) + " Taxas", text(R.id.text_taxes));
        press(R.string.next);
        assertTrue(t(R.id.text_receive).isShown());
        // BRL is stored exactly as displayed, while dollars and rate are stored as plain decimal
        // text.
        assertEquals(text(R.id.edit_brl), transferData().getString("real", null));
        assertEquals("12.05", transferData().getString("dollars", null));
        assertEquals("5.25", transferData().getString("valueDollar", null));
    }

    @Test
    public void nextRefusesEmptyLoadingAndOverLimitAmounts() {
        press(R.string.next);
        assertEquals("Valor inválido!", toast());
        // 200001 cents is US$ 2000.01, just over the limit. Next is pressed before the simulation
        // answers, which triggers the waiting message first.
        t(R.id.edit_usd).setText("200001");
        press(R.string.next); // the simulation's answer has not been let in yet
        assertEquals("Espere carregar a simulação de valor!", toast());
        waitFor(() -> !text(R.id.edit_brl).isEmpty());
        press(R.string.next);
        assertEquals("Valor inválido! O limite máximo permitido é US$ 2.000,00", toast());
        // Step two was never built and nothing was stored, so the stepper stayed on step one.
        assertNull(main.findViewById(R.id.text_receive));
        assertFalse(transferData().contains("real"));
    }

    @Test
    public void missingRateOrLeavingDuringTheSimulationIsHarmless() throws Exception {
        tab(main, R.id.action_more);
        // Armed while on More, so the rate request made when the transfer tab opens again is the
        // one that fails.
        backendFails(0);
        tab(main, R.id.action_transfer);
        waitForToast(string(R.string.server_err)); // the dollar rate didn't load
        backendAgain();
        // Clears the toast history so the count checked at the end starts from the Next error
        // below.
        ShadowToast.reset();
        typeUsd("1205");
        press(R.string.next);
        // With no rate loaded, Next refuses even after a successful simulation.
        assertEquals(string(R.string.server_err), toast());
        assertNull(main.findViewById(R.id.text_receive));

        CountDownLatch answer = backendFails(503);
        t(R.id.edit_usd).setText("1");
        tab(main, R.id.action_more);
        answer.countDown();
        // Two toasts: the server error from Next above, plus one from the failed answer released
        // after the tab was left.
        waitFor(() -> ShadowToast.shownToastCount() == 2);
    }

    @Test
    public void favoriteFillsReceiverAndCompleteSendsTransfer() throws Exception {
        // The favorite is created directly through the API before step two opens, so the favorites
        // list has exactly one entry. The values are percent-encoded as in any URL query.
        api("api/newfavorite.php?email=" + EMAIL + "&hash=" + backend.sessionHash(EMAIL) + "&nome=Bia&emailbeneficiario=bia@mail.example"
                + "&cpf=12345678901&banco=237%20-%20Bradesco&agencia=1234&digagencia=5&conta=98765&digconta=0&tipoconta=Conta%20Poupan%C3%A7a");
        toStepTwo();
        assertEquals("onStepSelected! -> 1", toast());
        assertEquals(string(R.string.receive) + " " + transferData().getString("real", null), text(R.id.text_receive));
        RecyclerView faves = main.findViewById(R.id.rv_favorites);
        waitFor(() -> faves.getChildCount() == 1);
        faves.getChildAt(0).performClick();
        // The 11 CPF digits come back masked as 123.456.789-01.
        assertEquals("Bia|bia@mail.example|123.456.789-01|1234|5|98765|0", String.join("|", text(R.id.edit_name), text(R.id.edit_email),
                text(R.id.edit_cpf), text(R.id.edit_agency), text(R.id.edit_agency_digit), text(R.id.edit_account), text(R.id.edit_account_digit)));
        assertEquals("237 - Bradesco", ((Spinner) main.findViewById(R.id.spinner_banks)).getSelectedItem());
        RadioButton savings = main.findViewById(R.id.radio_contapoupanca);
        assertTrue(savings.isChecked());
        ((RadioGroup) savings.getParent()).clearCheck();
        press(R.string.complete);
        assertEquals(string(R.string.account_type_err), toast());
        assertNull(ShadowDialog.getLatestDialog()); // no transfer request was started

        savings.setChecked(true);
        t(R.id.edit_name).setText("Bia Lima");
        ((CheckBox) main.findViewById(R.id.cb_save_faves)).setChecked(true);
        press(R.string.complete);
        waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(1, backend.transactionsOf(EMAIL).size());
        Map<String, Object> sent = backend.transactionsOf(EMAIL).get(0);
        // The amount is sent as the typed cents, not as a decimal.
        assertEquals("1205", sent.get("valor"));
        assertEquals(TransactionActivity.class.getName(), started.intent.getComponent().getClassName());
        assertTrue(started.intent.getBooleanExtra("new", false));
        assertEquals(sent.get("id"), ((Transaction) started.intent.getSerializableExtra("transaction")).getId());
        waitFor(() -> backend.favoritesOf(EMAIL).stream().anyMatch(f -> f.get("nome").equals("Bia Lima")));

        // RESULT_OK from the detail must swap the frame to TransactionsFragment and select its
        // bottom-bar item.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, new Intent());
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.frame_layout) instanceof TransactionsFragment);
        assertEquals(R.id.action_transactions, nav().getSelectedItemId());
    }

    /**
     * Presses Complete and compares the field's error. String.valueOf turns a missing error into
     * "null", so the assertion fails instead of throwing.
     */
    private void refused(int field, String error) {
        press(R.string.complete);
        assertEquals(error, String.valueOf(t(field).getError()));
    }

    @Test
    public void receiverFieldsAreMaskedAndCheckedInOrder() {
        toStepTwo();
        // Validation stops at the first bad field, so fixing one field moves the error on to the
        // next: name, email, CPF, agency, account, account digit.
        refused(R.id.edit_name, string(R.string.empty_field_err));
        t(R.id.edit_name).setText("Bia");
        refused(R.id.edit_email, string(R.string.empty_field_err));
        t(R.id.edit_email).setText("bia@mail.example");
        t(R.id.edit_cpf).setText("123456");
        refused(R.id.edit_cpf, string(R.string.cpf_err));
        t(R.id.edit_cpf).setText("12345678901234");
        t(R.id.edit_agency).setText("12a3");
        refused(R.id.edit_agency, string(R.string.agency_err));
        t(R.id.edit_agency).setText("12a345");
        // The agency mask drops letters and keeps at most four digits.
        assertEquals("1234", text(R.id.edit_agency));
        refused(R.id.edit_account, string(R.string.account_err));
        t(R.id.edit_account).setText("98765");
        t(R.id.edit_account_digit).setText("a");
        refused(R.id.edit_account_digit, "Dígito de conta inválido!");
        t(R.id.edit_account_digit).setText("a7");
        t(R.id.edit_agency_digit).setText("-x9");
        // The account digit mask keeps only the "7" from "a7", and the agency digit mask keeps
        // only the "x" from "-x9".
        assertEquals("7x", text(R.id.edit_account_digit) + text(R.id.edit_agency_digit));
        assertNull(ShadowDialog.getLatestDialog()); // no transfer request was started

        // The agency info icon shows the tutorial overlay with its image, and tapping the overlay
        // sets it to GONE.
        main.findViewById(R.id.iv_agency).performClick();
        View tutorial = main.findViewById(R.id.rl_second_step_tutorial);
        assertTrue(tutorial.isShown());
        assertNotNull(((ImageView) main.findViewById(R.id.iv_second_step_tutorial)).getDrawable());
        tutorial.performClick();
        assertEquals(View.GONE, tutorial.getVisibility());
    }
}
