/*
 * Drives TransactionActivity, opened from the card of one transaction made in setup. It checks the
 * details and rates, which payment and download views each status shows, and sending a receipt
 * from a file path, a content URI with no path, or the camera after the screen was recreated. It
 * also checks failed sends and repeating a transfer. open rebuilds the screen from the card's
 * intent, optionally with another status.
 */
package com.dordaro.dollarx.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dordaro.dollarx.AppTest;
import com.dordaro.dollarx.R;
import com.dordaro.dollarx.classes.Transaction;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class TransactionActivityTest extends AppTest {

    private Intent detail;
    private String cardId;
    private TransactionActivity a;

    @Before
    public void fromTheCard() throws Exception {
        // One transaction of 1205 cents with a total of 63.26. Its card is the only one in the
        // list.
        MainActivity main = transactionsList("1205");
        cardId = ((TextView) main.findViewById(R.id.card_id)).getText().toString();
        main.findViewById(R.id.card).performClick();
        // The detail intent is kept so each test can open the screen again from it.
        detail = shadowOf(main).getNextStartedActivityForResult().intent;
    }

    /**
     * A null status keeps the transaction exactly as the backend sent it, which has status
     * "Aguardando Pagamento". Otherwise status and comprovante are overwritten in a copy of the
     * intent.
     */
    private TransactionActivity open(String status, String comprovante) {
        Transaction t = (Transaction) detail.getSerializableExtra("transaction");
        if (status != null) { t.setDollarxStatus(status); t.setComprovante(comprovante); }
        return a = Robolectric.buildActivity(TransactionActivity.class, new Intent(detail).putExtra("transaction", t)).setup().get();
    }

    private String text(int id) { return ((TextView) a.findViewById(id)).getText().toString(); }
    private int shown(int id) { return a.findViewById(id).getVisibility(); }
    /**
     * VISIBLE is 0, so this OR equals VISIBLE only when all three payment views are visible.
     */
    private int payment() { return shown(R.id.send_file) | shown(R.id.transfer_button) | shown(R.id.comprovante_text); }

    @Test
    public void detailShowsTransactionRatesAndTransferDialog() {
        open(null, null);
        assertEquals(cardId, text(R.id.transaction_id));
        // 1205 cents appear as "$ 12.05" and the total as "R$ 63.26".
        assertEquals("$ 12.05 R$ 63.26", text(R.id.usd_value) + " " + text(R.id.brl_value));
        // Agency and digagencia are joined with a hyphen. The empty digconta adds nothing after
        // the account.
        assertEquals("Bia Lima 12345678909 bia@mail.example 001 1234-5 98765", text(R.id.edit_name_card) + " " + text(R.id.edit_cpf_card)
                + " " + text(R.id.edit_email_card) + " " + text(R.id.edit_bank_card) + " " + text(R.id.edit_agency_card) + " " + text(R.id.edit_account_card));
        assertEquals(View.VISIBLE, payment());
        // The rates load asynchronously, so this waits for the taxes line. The quote line is read
        // only after that.
        waitForText(a.findViewById(R.id.taxes_textview), string(R.string.taxes_model) + " 5.12");
        assertEquals(string(R.string.cotation_model) + " 5.25", text(R.id.rates_textview));

        a.findViewById(R.id.transfer_button).performClick();
        ArrayList<View> found = new ArrayList<>();
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(found, string(R.string.transfer_deposit), View.FIND_VIEWS_WITH_TEXT);
        // The transfer dialog must show the deposit text exactly once.
        assertEquals(1, found.size());
    }

    @Test
    public void paymentAndDownloadFollowTheStatus() {
        // A sent receipt hides payment but offers no download yet.
        open("Comprovante Enviado", "none");
        assertEquals(View.GONE, payment());
        assertEquals(View.GONE, shown(R.id.download_comprovante));
        // A completed transaction with comprovante "none" offers no download.
        open("Concluído", "none");
        assertEquals(View.GONE, payment() | shown(R.id.download_comprovante));
        // With a real file name, the download view shows and opens that file under the backend's
        // receipts path.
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
        // The file's URI is given back as the picked image, as a gallery that exposes a path would
        // return it.
        shadowOf(a).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        waitForToast(string(R.string.sent));
        // After the upload, the backend marks the transaction as having its receipt sent, and
        // payment is hidden.
        waitFor(() -> "Comprovante Enviado".equals(backend.transactionsOf(EMAIL).get(0).get("statusDollarx")));
        // Transaction 1 is the one made in setup, and its stored receipt must match the file byte
        // for byte.
        assertArrayEquals(bytes, backend.receiptOf(1));
        assertEquals(View.GONE, payment());
    }

    @Test
    public void failedReceiptSendIsReportedAndKeepsThePayment() throws Exception {
        File file = new File(context().getFilesDir(), "recibo.jpg");
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        open(null, null);
        // Waiting for the rates lets the screen's own start-up requests finish before the network
        // is cut.
        waitForText(a.findViewById(R.id.taxes_textview), string(R.string.taxes_model) + " 5.12");
        // Status 0: the upload finds nothing listening.
        backendFails(0); // no network
        sendReceipt(new Intent().setData(Uri.fromFile(file)));
        waitForToast(string(R.string.server_err));
        assertEquals(View.VISIBLE, payment());

        backendAgain(); // the upload goes through, but the deposit is refused
        // With a hash the backend never issued, the upload still gets through but the deposit call
        // is refused. The expected message is fetched from the backend with that same hash.
        context().getSharedPreferences("LoginData", 0).edit().putString("hash", "stale").commit();
        String refused = api("api/transacaodeposito.php?email=" + EMAIL + "&hash=stale&transacao=1").getString("errorDesc");
        sendReceipt(new Intent().setData(Uri.fromFile(file)));
        waitForToast(refused);
        assertEquals(View.VISIBLE, payment());
        // The refusal leaves the status unchanged and payment still offered.
        assertEquals("Aguardando Pagamento", backend.transactionsOf(EMAIL).get(0).get("statusDollarx"));
    }

    /**
     * Clicks send_file and answers the chooser it opened with the given picked intent.
     */
    private void sendReceipt(Intent picked) {
        a.findViewById(R.id.send_file).performClick();
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, picked);
    }

    /** A gallery whose images have no file path (no DATA column): only their bytes can be read. */
    public static class PathlessGallery extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * The cursor has only a _display_name column, whatever the projection asks for.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor images = new MatrixCursor(new String[]{"_display_name"});
            images.addRow(new Object[]{"recibo.jpg"});
            return images;
        }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void receiptWithoutFilePathOrFromTheCameraIsSent() throws Exception {
        Robolectric.setupContentProvider(PathlessGallery.class, "gallery");
        Uri image = Uri.parse("content://gallery/images/7");
        byte[] bytes = {(byte) 0xFF, (byte) 0xD8, 4, 5};
        open(null, null);
        // Supplies the image's bytes for that URI through the content resolver, the only way to
        // read it.
        shadowOf(a.getContentResolver()).registerInputStream(image, new ByteArrayInputStream(bytes));
        sendReceipt(new Intent().setData(image));
        waitForToast(string(R.string.sent));
        assertArrayEquals(bytes, backend.receiptOf(1));

        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Shoot";
        // Once an activity answers IMAGE_CAPTURE, the chooser offers a capture intent among its
        // initial intents.
        shadowOf(context().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        ActivityController<TransactionActivity> screen = Robolectric.buildActivity(TransactionActivity.class, detail).setup();
        screen.get().findViewById(R.id.send_file).performClick();
        Intent chooser = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
        // The capture intent's EXTRA_OUTPUT is where the camera must write the photo.
        Uri output = ((Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0]).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", output.getScheme()); // a file: URI may not leave the app on Android 7+
        byte[] photo = {(byte) 0xFF, (byte) 0xD8, 6};
        // Acts as the camera, writing the photo to external storage under dollarx with the output
        // URI's last segment as the file name.
        Files.write(new File(Environment.getExternalStorageDirectory(), "dollarx/" + output.getLastPathSegment()).toPath(), photo);
        a = screen.recreate().get(); // the system recreated the screen while the camera was open
        // onActivityResult is called with request code 3, RESULT_OK and no data intent, so the
        // recreated screen can find the photo only through what it kept across recreation.
        ReflectionHelpers.callInstanceMethod(a, "onActivityResult",
                ClassParameter.from(int.class, 3), ClassParameter.from(int.class, Activity.RESULT_OK), ClassParameter.from(Intent.class, null));
        waitFor(() -> Arrays.equals(photo, backend.receiptOf(1)));
    }

    @Test
    public void repeatWithoutNetworkFreesTheScreen() throws Exception {
        open(null, null);
        waitForText(a.findViewById(R.id.taxes_textview), string(R.string.taxes_model) + " 5.12");
        backendFails(0);
        a.findViewById(R.id.bt_repeat).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast(string(R.string.server_err));
        // The activity's loading field must have been shown and then dismissed after the failure.
        Dialog loading = ReflectionHelpers.getField(a, "loading");
        assertTrue(ShadowDialog.getShownDialogs().contains(loading));
        assertFalse(loading.isShowing());
        // Only the transaction from setup exists, so the failed repeat created nothing.
        assertEquals(1, backend.transactionsOf(EMAIL).size());
    }

    @Test
    public void repeatMakesTheSameTransferAgain() {
        open(null, null).findViewById(R.id.bt_repeat).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A successful repeat finishes the screen.
        waitFor(a::isFinishing);
        List<Map<String, Object>> txs = backend.transactionsOf(EMAIL);
        assertEquals(2, txs.size());
        // The new transaction must copy each listed field from the original, with the value still
        // 1205 cents.
        for (String k : new String[]{"valor", "nome", "emailBeneficiario", "cpf", "banco", "agencia", "digAgencia", "conta", "digConta", "tipoConta"})
            assertEquals(k, txs.get(0).get(k), txs.get(1).get(k));
        assertEquals("1205", txs.get(1).get("valor"));
    }
}
