/*
 * Shows a single transfer read from the launching intent and lets the user pay for it, attach a
 * receipt image or repeat it. onCreate fills the form, picks which payment controls are visible
 * from the status, and starts GetValuesTask to fill in the rate and tax lines. A receipt goes
 * through imageIntent, onActivityResult, UploadTask and then sendPost, where the upload must
 * succeed before the deposit call is sent. Repeating runs APITask to fetch a total and then
 * NewTransferTask to create the new transfer, which closes the screen on success. The tasks share
 * the one loading dialog field.
 */
package com.dordaro.dollarx.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.dordaro.dollarx.APIService;
import com.dordaro.dollarx.R;
import com.dordaro.dollarx.classes.FileUpload;
import com.dordaro.dollarx.classes.Transaction;
import com.dordaro.dollarx.classes.Utils;
import com.dordaro.dollarx.responses.APIResponse;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Handles every button click itself through onClick, which routes by view id.
 */
public class TransactionActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Read once in onCreate from the "transaction" extra; every later step reads amounts and
     * receiver data from it.
     */
    private Transaction transaction;
    private Button paypalButton;
    private Button sendFile;
    private Button transferButton;
    private TextView comprovanteText;
    /**
     * The activity itself, kept so the Retrofit callbacks in sendPost can pass it as the Toast
     * context.
     */
    private Activity thisA;
    /**
     * One progress dialog shared by sendPost, APITask and NewTransferTask; each shows or hides it
     * through Utils.
     */
    private ProgressDialog loading;
    private TextView ratesTextview;
    private TextView taxesTextview;
    /**
     * Target file of the camera photo, set in imageIntent and read in onActivityResult; it is
     * saved in onSaveInstanceState so it survives the activity being recreated while the camera
     * app is in front.
     */
    private Uri outputFileUri;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transaction);
        // Restores the camera target written by onSaveInstanceState, so a photo taken after
        // recreation can still be found.
        if (savedInstanceState != null)
            outputFileUri = savedInstanceState.getParcelable("outputFileUri");

        loading = new ProgressDialog(this);
        thisA = this;

        // True only when the launcher passed "new"; in that case a thank-you dialog is shown at
        // the end of onCreate.
        boolean newT = getIntent().getBooleanExtra("new", false);

        paypalButton = findViewById(R.id.paypal_button);
        sendFile = findViewById(R.id.send_file);
        final Button download = findViewById(R.id.download_comprovante);
        transferButton = findViewById(R.id.transfer_button);
        ImageView backButton = findViewById(R.id.back_button);
        final Button repeat_transaction = findViewById(R.id.bt_repeat);


        // The card payment button starts hidden, and showPayment does not touch it.
        paypalButton.setVisibility(View.GONE);

        paypalButton.setOnClickListener(this);
        sendFile.setOnClickListener(this);
        download.setOnClickListener(this);
        transferButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        repeat_transaction.setOnClickListener(this);

        comprovanteText = findViewById(R.id.comprovante_text);
        TextView transactionId = findViewById(R.id.transaction_id);
        TextView dollarValue = findViewById(R.id.usd_value);
        TextView realValue = findViewById(R.id.brl_value);
        EditText name = findViewById(R.id.edit_name_card);
        EditText cpf = findViewById(R.id.edit_cpf_card);
        EditText email = findViewById(R.id.edit_email_card);
        EditText bank = findViewById(R.id.edit_bank_card);
        EditText agency = findViewById(R.id.edit_agency_card);
        EditText account = findViewById(R.id.edit_account_card);
        ratesTextview = findViewById(R.id.rates_textview);
        taxesTextview = findViewById(R.id.taxes_textview);

        // Cast from a Serializable extra; the caller must put a Transaction under "transaction",
        // since every line below reads from it.
        transaction = (Transaction) getIntent().getSerializableExtra("transaction");


        String status = transaction.getDollarxStatus();

        // Awaiting payment and a null status both show the receipt and transfer controls; a
        // completed status and any other status hide them.
        if (status != null)
            switch (status) {
                case "Aguardando Pagamento":
                    showPayment();
                    break;
                case "Concluído":
                        hidePayment();
                        // The download button appears only when a receipt name is stored and it is
                        // not the literal "none".
                        if (!transaction.getComprovante().isEmpty() && !transaction.getComprovante().equals("none"))
                            download.setVisibility(View.VISIBLE);

                    break;
                default:
                    hidePayment();
            }
        else showPayment();

        // An id of 0 gets the plain title; otherwise the id is appended, e.g. id 42 gives the
        // transfer_with_id string followed by "42", then " - " and the date.
        String transID = transaction.getId() == 0 ? getString(R.string.transfer) : getString(R.string.transfer_with_id) + transaction.getId();
        transID += " - " + transaction.getDate();

        transactionId.setText(transID);
        name.setText(transaction.getReceiverName());
        cpf.setText(transaction.getReceiverCPF());
        email.setText(transaction.getReceiverEmail());
        bank.setText(transaction.getReceiverBank());


        // The digit fields hold the text "null" when absent, and then only the number is shown;
        // otherwise number and digit are joined, e.g. agency "1234" with digit "5" shows "1234-5".
        String ag = transaction.getReceiverAgencyDigit().equals("null") ? transaction.getReceiverAgency() : transaction.getReceiverAgency() + "-" + transaction.getReceiverAgencyDigit();
        String co = transaction.getReceiverAccountDigit().equals("null") ? transaction.getReceiverAccount() : transaction.getReceiverAccount() + "-" + transaction.getReceiverAccountDigit();
        agency.setText(ag);
        account.setText(co);


        // Formatted with the device locale, so the decimal separator may be a comma, e.g. 100.5
        // can show as "$ 100,50".
        String valor = "$ " + String.format(Locale.getDefault(), "%.2f", transaction.getSentValueDollar());

        String valorB = "R$ " + String.format(Locale.getDefault(), "%.2f", transaction.getSentValueReal());

        dollarValue.setText(valor);
        realValue.setText(valorB);

        URL url, jurosUrl;
        try {
            // Both simulation URLs carry the dollar amount as the Double's toString text.
            // GetValuesTask fetches them in the order given, and its onPostExecute reads the
            // second result as the interest value.
            String strUrl = "http://203.0.113.10/simular?valor=" + URLEncoder.encode(transaction.getSentValueDollar().toString(), "UTF-8");
            String strJurosUrl = "http://203.0.113.10/simularJuros?valor=" + URLEncoder.encode(transaction.getSentValueDollar().toString(), "UTF-8");

            url = new URL(strUrl);
            jurosUrl = new URL(strJurosUrl);
            new GetValuesTask().execute(url, jurosUrl);
        } catch (MalformedURLException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        if (newT) {
            AlertDialog.Builder btDialogBuilder = new AlertDialog.Builder(this);
            btDialogBuilder.setTitle("Obrigado pelo seu pedido!");
            btDialogBuilder.setMessage("Acompanhe na aba Histórico a sua negociação.");
            btDialogBuilder.setPositiveButton("OK", (dialog, i) -> {
                dialog.dismiss();
            });
            AlertDialog dialog = btDialogBuilder.create();
            dialog.show();
        }

    }

    @Override
    public void onClick(View v) {
        // Every listener set in onCreate is this activity, so each button's action is chosen here.
        switch (v.getId()) {
            case R.id.transfer_button:
                transfer();
                break;
            case R.id.paypal_button:
                paypalPayment();
                break;
            case R.id.send_file:
                imageIntent();
                break;
            case R.id.download_comprovante:
                download();
                break;
            case R.id.back_button:
                // Both the back button and the system back return RESULT_OK to the caller.
                setResult(RESULT_OK);
                finish();
                break;
            case R.id.bt_repeat:
                repeatTransaction();
                break;

        }
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Only the "Sim" button starts work: it rebuilds the amount text and runs APITask with the two
     * simulation URLs.
     */
    private void repeatTransaction() {
        AlertDialog.Builder btDialogBuilder = new AlertDialog.Builder(this);
        btDialogBuilder.setTitle("Repetir Transação");
        btDialogBuilder.setMessage("Gostaria de repetir esta transação?");
        btDialogBuilder.setNegativeButton("Não", (dialog, i) -> {
            dialog.dismiss();
        });

        btDialogBuilder.setPositiveButton("Sim", (dialog, i) -> {
            URL url, jurosUrl;
            try {
                String Valor = String.valueOf(transaction.getSentValueDollar());
                int Dol = Integer.parseInt(Valor.split("\\.")[0]);
                // Keep the fractional digits as text so leading zeros (e.g. "05") survive
                String Cent = Valor.contains(".") ? Valor.split("\\.")[1] : "0";

                // Rebuilds the amount as whole part, dot and fraction, padding a single fraction
                // digit, e.g. 12.5 gives "12.50" and 12.0 gives "12.00".
                String sentValor = String.valueOf(Dol) + "." + Cent;
                if (Cent.length() < 2)
                    sentValor += "0";
                String strUrl = "http://203.0.113.10/simular?valor=" + URLEncoder.encode(sentValor, "UTF-8");
                String strJurosUrl = "http://203.0.113.10/simularJuros?valor=" + URLEncoder.encode(sentValor, "UTF-8");
                Log.w("TAG", strJurosUrl);
                Log.w("TAG", strUrl);
                Log.w("TAG", sentValor);

                url = new URL(strUrl);
                jurosUrl = new URL(strJurosUrl);
                // APITask shows the loading dialog and, on success, chains into NewTransferTask.
                new APITask().execute(url, jurosUrl);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        });

        AlertDialog dialog = btDialogBuilder.create();
        dialog.show();
    }

    /**
     * Shows the transfer instructions layout in a dialog; the OK button only closes it.
     */
    private void transfer() {
        final AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setPositiveButton("OK", (dialog, which) -> {
                    dialog.dismiss();
                })
                .setView(getLayoutInflater().inflate(R.layout.dialog_layout_transfer, null))
                .create();

        alertDialog.show();
    }

    private void paypalPayment() {
        // Nothing opens until the user taps OK on the indefinite Snackbar.
        Snackbar.make(findViewById(R.id.coordinator), "Haverá um acrescimo de 3,25% para pagamentos com cartão de crédito", Snackbar.LENGTH_INDEFINITE)
                .setAction("OK", view -> {
                    double r = transaction.getSentValueDollar();
                    // Adds a 3.25% card fee to the amount, e.g. 100 becomes 103.25. The sum goes
                    // through Utils.round and is appended to the payment page path opened in
                    // WebActivity.
                    double cardFee = transaction.getSentValueDollar() * 0.0325;
                    String url = "https://www.paypal.me/dollarxbr/" + Utils.round(r + cardFee);
                    Intent in = new Intent(this, WebActivity.class);
                    in.putExtra("url", url);
                    startActivity(in);
                })
                .setActionTextColor(getResources().getColor(R.color.colorAccent))
                .show();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the camera target across recreation; onCreate reads it back.
        outState.putParcelable("outputFileUri", outputFileUri);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == Utils.FILE_UPLOAD_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                boolean isCamera;
                // A camera that wrote to EXTRA_OUTPUT may return no data, so a null intent is
                // treated as a camera result. A non-null intent with no action is taken as a
                // gallery pick.
                if (data == null) {
                    isCamera = true;
                } else {
                    String action = data.getAction();
                    if (action == null) {
                        isCamera = false;
                    } else {
                        isCamera = action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
                    }
                }
                File file;
                if (isCamera)
                    file = new File(outputFileUri.getPath());
                else {
                    Uri selectedImageUri = data.getData();
                    // Gallery picks come back as content URIs and are turned into a file path, or
                    // a cached copy, by getRealPathFromURI.
                    String picturePath = getRealPathFromURI(selectedImageUri);

                    file = new File(picturePath);
                }

                // UploadTask hands the file back to the main thread, where sendPost starts the
                // upload.
                new UploadTask().execute(file);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Opens the receipt URL, built from the stored receipt name, in whatever app handles
     * ACTION_VIEW.
     */
    private void download() {
        Toast.makeText(this, "Baixando...", Toast.LENGTH_SHORT).show();
        String url = "http://203.0.113.10/comprovantes/dollarx/" + transaction.getComprovante();
        Log.w("TAG", transaction.toString());
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(i);
    }

    /**
     * Builds a chooser with the gallery picker as the main option and one explicit intent per
     * installed camera activity; all cameras write to the same timestamped file under a "dollarx"
     * folder.
     */
    private void imageIntent() {
        File root;
        // Falls back to the data directory when no external storage directory is returned.
        if (Environment.getExternalStorageDirectory() == null)
            root = new File(Environment.getDataDirectory() + File.separator + "dollarx" + File.separator);
        else
            root = new File(Environment.getExternalStorageDirectory() + File.separator + "dollarx" + File.separator);
        root.mkdirs();
        final String fname = "img_" + System.currentTimeMillis() + ".jpg";
        final File sdImageMainDirectory = new File(root, fname);
        // Stored as a file: URI for onActivityResult, while the cameras receive a content URI for
        // the same file.
        outputFileUri = Uri.fromFile(sdImageMainDirectory);


        // Camera.
        final List<Intent> cameraIntents = new ArrayList<>();
        final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        final PackageManager packageManager = getPackageManager();
        final List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
        for (ResolveInfo res : listCam) {
            final String packageName = res.activityInfo.packageName;
            final Intent intent = new Intent(captureIntent);
            intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            intent.setPackage(packageName);
            // The camera gets the file through the FileProvider: a file: URI can't leave the app on Android 7+
            intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", sdImageMainDirectory));
            // Lets the camera app write to the FileProvider URI.
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            cameraIntents.add(intent);
        }
        // Filesystem.
        final Intent galleryIntent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        galleryIntent.setType("image/*");

        // Chooser of filesystem options.
        final Intent chooserIntent = Intent.createChooser(galleryIntent, "Select...");

        // Add the camera options.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[cameraIntents.size()]));

        // The result arrives in onActivityResult under Utils.FILE_UPLOAD_CODE.
        startActivityForResult(chooserIntent, Utils.FILE_UPLOAD_CODE);
    }

    /**
     * Uploads the receipt as multipart form data with the transaction id. The deposit call, built
     * from the stored login email and hash, is sent only after a successful upload, and every path
     * ends by hiding the loading dialog.
     */
    private void sendPost(File file) {
        SharedPreferences sharedPreferences = getSharedPreferences("LoginData", Context.MODE_PRIVATE);
        Utils.DialogShow(loading, getString(R.string.send_receipt), getString(R.string.sending));
        // The id goes as a plain-text part next to the file part named "file".
        RequestBody id = RequestBody.create(MediaType.parse("text/plain"), "" + transaction.getId());
        RequestBody fileR = RequestBody.create(MediaType.parse("image/*"), file);
        MultipartBody.Part fileData = MultipartBody.Part.createFormData("file", file.getName(), fileR);

        Gson gson = new GsonBuilder()
                .setLenient()
                .create();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("http://203.0.113.10/")
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();

        APIService service = retrofit.create(APIService.class);

        // Created here but enqueued only in the upload's onResponse, so a failed upload never
        // records the deposit.
        Call<APIResponse> r = service.transactionDeposit(sharedPreferences.getString("email", "0"), sharedPreferences.getString("hash", "0"), transaction.getId());

        retrofit = new Retrofit.Builder()
                .baseUrl("http://203.0.113.10/")
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();

        service = retrofit.create(APIService.class);

        Call<FileUpload> call = service.uploadFile(id, fileData);
        call.enqueue(new Callback<FileUpload>() {
            @Override
            public void onResponse(Call<FileUpload> call, Response<FileUpload> response) {
                // Any non-2xx upload response stops here, and the deposit call is never sent.
                if (!response.isSuccessful()) {
                    Utils.DialogHide(loading);
                    Toast.makeText(thisA, getString(R.string.server_err), Toast.LENGTH_SHORT).show();
                    return;
                }
                // The deposit is marked once its receipt is uploaded
                r.enqueue(new Callback<APIResponse>() {
                    @Override
                    public void onResponse(Call<APIResponse> call, Response<APIResponse> response) {
                        Utils.DialogHide(loading);
                        // A missing body or a false result shows the server's error text, or the
                        // generic error when there is no body.
                        if (response.body() == null || !response.body().isResult()) {
                            Toast.makeText(thisA, response.body() == null ? getString(R.string.server_err) : response.body().getErrorDesc(), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        Toast.makeText(thisA, getString(R.string.sent), Toast.LENGTH_SHORT).show();
                        // After a recorded deposit the receipt and transfer controls are hidden,
                        // as for a completed transfer.
                        hidePayment();
                    }

                    @Override
                    public void onFailure(Call<APIResponse> call, Throwable t) {
                        t.printStackTrace();
                        Utils.DialogHide(loading);
                        Toast.makeText(thisA, getString(R.string.server_err), Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onFailure(Call<FileUpload> call, Throwable t) {
                t.printStackTrace();
                Utils.DialogHide(loading);
                Toast.makeText(thisA, getString(R.string.server_err), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Returns a filesystem path for a picked image: the URI's own path when the resolver gives no
     * cursor, otherwise the first row's DATA column, otherwise a copy made by copyToCache.
     */
    private String getRealPathFromURI(Uri contentURI) {
        Cursor cursor = getContentResolver().query(contentURI, null, null, null, null);
        String result;
        if (cursor == null) {
            result = contentURI.getPath();
        } else {
            try {
                cursor.moveToFirst();
                // getColumnIndex returns -1 when the provider has no DATA column, which leads to
                // the cache copy below.
                int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                //get data from column to variable
                result = idx < 0 ? null : cursor.getString(idx);
            } finally {
                // Closed in finally so the cursor is released even if reading fails.
                cursor.close();
            }
            // A provider without a file path: the image is copied into the cache
            if (result == null)
                result = copyToCache(contentURI);
        }
        return result;
    }

    /**
     * Streams the content into a new timestamped file in the cache directory in 8 KB chunks and
     * returns its path. An IOException is only logged, and the path is returned either way.
     */
    private String copyToCache(Uri contentURI) {
        File copy = new File(getCacheDir(), "img_" + System.currentTimeMillis() + ".jpg");
        try (InputStream in = getContentResolver().openInputStream(contentURI); OutputStream out = new FileOutputStream(copy)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; )
                out.write(buffer, 0, n);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return copy.getPath();
    }

    /**
     * First step of repeating a transfer: fetches both simulation values, then builds the
     * new-transfer URL from the first one.
     */
    private class APITask extends AsyncTask<URL, Void, ArrayList<Double>> {

        @Override
        protected void onPreExecute() {
            Utils.DialogShow(loading, getString(R.string.loading), getString(R.string.loading));
        }

        @Override
        protected ArrayList<Double> doInBackground(URL... urls) {
            ArrayList<Double> doubleList = new ArrayList<>();
            // Values are added in URL order, so index 0 comes from the simulation URL; any
            // IOException drops the whole list and returns null.
            for (URL url: urls)
                try {
                    Double buffDouble = Utils.GetDoubleFromAPI(url);
                    doubleList.add(buffDouble);
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
            return doubleList;
        }

        @Override
        protected void onPostExecute(ArrayList<Double> cambio) {
            try {
                if (cambio == null) {
                    // Only the failure branch hides the dialog; on success it stays up until
                    // NewTransferTask hides it.
                    Utils.DialogHide(loading);
                    Toast.makeText(TransactionActivity.this, getString(R.string.server_err), Toast.LENGTH_SHORT).show();
                } else {
                    SharedPreferences sharedPreferences = getSharedPreferences("LoginData", Context.MODE_PRIVATE);

                    String Valor = transaction.getSentValueDollar().toString();
                    int Dol = Integer.parseInt(Valor.split("\\.")[0]);
                    // Keep the fractional digits as text so leading zeros (e.g. "05") survive
                    String Cent = Valor.contains(".") ? Valor.split("\\.")[1] : "0";
                    // No dot is inserted here: 12.5 gives "12" + "5" + "0" = "1250", and 12.0
                    // gives "1200".
                    String sentValor = String.valueOf(Dol) + Cent;
                    if (Cent.length() < 2)
                        sentValor += "0";

                    Log.e("VALOR", transaction.getSentValueDollar().toString());
                    Log.e("VALOR", sentValor);

                    // Each field is URL-encoded; total carries the first simulation value, and the
                    // login email and hash default to "0" when not stored.
                    String strUrl = "http://203.0.113.10/api/newtransacao.php?email=" +
                            URLEncoder.encode(sharedPreferences.getString("email", "0"), "UTF-8") + "&hash=" +
                            URLEncoder.encode(sharedPreferences.getString("hash", "0"), "UTF-8") + "&nome=" +
                            URLEncoder.encode(transaction.getReceiverName(), "UTF-8") + "&valor=" +
                            URLEncoder.encode(sentValor, "UTF-8") + "&emailbeneficiario=" +
                            URLEncoder.encode(transaction.getReceiverEmail(), "UTF-8") +
                            "&cpf=" + URLEncoder.encode(transaction.getReceiverCPF(), "UTF-8") +
                            "&banco=" + URLEncoder.encode(transaction.getReceiverBank(), "UTF-8") +
                            "&agencia=" + URLEncoder.encode(transaction.getReceiverAgency(), "UTF-8") +
                            "&digagencia=" + URLEncoder.encode(transaction.getReceiverAgencyDigit(), "UTF-8") +
                            "&conta=" + URLEncoder.encode(transaction.getReceiverAccount(), "UTF-8") +
                            "&digconta=" + URLEncoder.encode(transaction.getReceiverAccountDigit(), "UTF-8") +
                            "&tipoconta=" + URLEncoder.encode(transaction.getReceiverAccountType(), "UTF-8") +
                            "&total=" + URLEncoder.encode(cambio.get(0).toString(), "UTF-8");

                    URL url = new URL(strUrl);
                    new NewTransferTask().execute(url);

                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Sends the new-transfer request through Utils.API_Execute and closes this screen when the
     * JSON "result" is true.
     */
    private class NewTransferTask extends AsyncTask<URL, Void, JSONObject> {

        @Override
        protected void onPreExecute() {
            Utils.DialogShow(loading, getString(R.string.loading), getString(R.string.loading));
        }

        @Override
        protected JSONObject doInBackground(URL... urls) {
            return Utils.API_Execute(urls);
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            Utils.DialogHide(loading);
            if (json == null)
                Toast.makeText(TransactionActivity.this, getString(R.string.server_err), Toast.LENGTH_SHORT).show();
            else try {
                boolean result = json.getBoolean("result");
                // A false result leaves the screen open with no message.
                if (result)
                    TransactionActivity.this.finish();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onCancelled() {
            Utils.DialogHide(loading);
        }
    }

    /**
     * Fetches the simulation values for display only; unlike APITask it shows no loading dialog.
     */
    private class GetValuesTask extends AsyncTask<URL, Void, ArrayList<Double>> {

        @Override
        protected ArrayList<Double> doInBackground(URL... urls) {
            ArrayList<Double> doubleList = new ArrayList<>();
            for (URL url: urls) {
                try {
                    Double buffDouble = Utils.GetDoubleFromAPI(url);
                    doubleList.add(buffDouble);
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
            }
            return doubleList;
        }

        @Override
        protected void onPostExecute(ArrayList<Double> list) {
            if (list == null)
                Toast.makeText(getApplicationContext(), getString(R.string.server_err), Toast.LENGTH_SHORT).show();
            else {
                // The second value, from the interest URL, is divided by 100 before display, e.g.
                // 5.0 is shown as 0.05 in the device locale.
                double juros = list.get(1) / 100;
                String cotation;
                String taxes;
                // The rate line shows the transaction's own dollar value, formatted to two places.
                cotation = getString(R.string.cotation_model) + " " + String.format(Locale.getDefault(), "%.2f", transaction.getValueDollar());
                taxes = getString(R.string.taxes_model) + " " + String.format(Locale.getDefault(), "%.2f", juros);
                ratesTextview.setText(cotation);
                taxesTextview.setText(taxes);
            }
        }
    }

    /**
     * Does no work off the main thread: it only returns the first file, so onPostExecute can start
     * sendPost on the main thread.
     */
    private class UploadTask extends AsyncTask<File, Void, File> {
        @Override
        protected File doInBackground(File... files) {
            return files[0];
        }

        @Override
        protected void onPostExecute(File result) {
            sendPost(result);
        }
    }

    /**
     * The three receipt and transfer controls always change visibility together, here and in
     * showPayment.
     */
    private void hidePayment() {
        sendFile.setVisibility(View.GONE);
        comprovanteText.setVisibility(View.GONE);
        transferButton.setVisibility(View.GONE);
    }

    private void showPayment() {
        sendFile.setVisibility(View.VISIBLE);
        comprovanteText.setVisibility(View.VISIBLE);
        transferButton.setVisibility(View.VISIBLE);
    }

}
