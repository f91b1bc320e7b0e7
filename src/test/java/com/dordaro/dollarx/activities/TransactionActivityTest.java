package com.dordaro.dollarx.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dordaro.dollarx.AppTest;
import com.dordaro.dollarx.R;
import com.dordaro.dollarx.classes.Transaction;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

public class TransactionActivityTest extends AppTest {

    private Intent detail;
    private String cardId;
    private TransactionActivity a;

    @Before
    public void fromTheCard() throws Exception {
        MainActivity main = transactionsList("1205");
        cardId = ((TextView) main.findViewById(R.id.card_id)).getText().toString();
        main.findViewById(R.id.card).performClick();
        detail = shadowOf(main).getNextStartedActivityForResult().intent;
    }

    private TransactionActivity open(String status, String comprovante) {
        Transaction t = (Transaction) detail.getSerializableExtra("transaction");
        if (status != null) { t.setDollarxStatus(status); t.setComprovante(comprovante); }
        return a = Robolectric.buildActivity(TransactionActivity.class, new Intent(detail).putExtra("transaction", t)).setup().get();
    }

    private String text(int id) { return ((TextView) a.findViewById(id)).getText().toString(); }
    private int shown(int id) { return a.findViewById(id).getVisibility(); }
    private int payment() { return shown(R.id.send_file) | shown(R.id.transfer_button) | shown(R.id.comprovante_text); }

    @Test
    public void detailShowsTransactionRatesAndTransferDialog() {
        open(null, null);
        assertEquals(cardId, text(R.id.transaction_id));
        assertEquals("$ 12.05 R$ 63.26", text(R.id.usd_value) + " " + text(R.id.brl_value));
        assertEquals("Bia Lima 12345678909 bia@mail.example 001 1234-5 98765", text(R.id.edit_name_card) + " " + text(R.id.edit_cpf_card)
                + " " + text(R.id.edit_email_card) + " " + text(R.id.edit_bank_card) + " " + text(R.id.edit_agency_card) + " " + text(R.id.edit_account_card));
        assertEquals(View.VISIBLE, payment());
        waitForText(a.findViewById(R.id.taxes_textview), string(R.string.taxes_model) + " 5.12");
        assertEquals(string(R.string.cotation_model) + " 5.25", text(R.id.rates_textview));

        a.findViewById(R.id.transfer_button).performClick();
        ArrayList<View> found = new ArrayList<>();
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(found, string(R.string.transfer_deposit), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
    }

    @Test
    public void paymentAndDownloadFollowTheStatus() {
        open("Comprovante Enviado", "none");
        assertEquals(View.GONE, payment());
        assertEquals(View.GONE, shown(R.id.download_comprovante));
        open("Concluído", "none");
        assertEquals(View.GONE, payment() | shown(R.id.download_comprovante));
        open("Concluído", "comprovante_1_r.jpg");
        assertEquals(View.GONE, payment());
        assertEquals(View.VISIBLE, shown(R.id.download_comprovante));
        a.findViewById(R.id.download_comprovante).performClick();
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://203.0.113.10/comprovantes/dollarx/comprovante_1_r.jpg", view.getDataString());
    }

    @Test
    public void sentReceiptReachesTheBackend() throws Exception {
        open(null, null).findViewById(R.id.send_file).performClick();
        IntentForResult chooser = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(3, chooser.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_PICK + " image/*", pick.getAction() + " " + pick.getType());

        File file = new File(a.getFilesDir(), "recibo.jpg");
        byte[] bytes = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3};
        Files.write(file.toPath(), bytes);
        shadowOf(a).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        waitForToast(string(R.string.sent));
        waitFor(() -> "Comprovante Enviado".equals(backend.transactionsOf(EMAIL).get(0).get("statusDollarx")));
        assertArrayEquals(bytes, backend.receiptOf(1));
        assertEquals(View.GONE, payment());
    }

    @Test
    public void repeatMakesTheSameTransferAgain() {
        open(null, null).findViewById(R.id.bt_repeat).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(a::isFinishing);
        List<Map<String, Object>> txs = backend.transactionsOf(EMAIL);
        assertEquals(2, txs.size());
        for (String k : new String[]{"valor", "nome", "emailBeneficiario", "cpf", "banco", "agencia", "digAgencia", "conta", "digConta", "tipoConta"})
            assertEquals(k, txs.get(0).get(k), txs.get(1).get(k));
        assertEquals("1205", txs.get(1).get("valor"));
    }
}
