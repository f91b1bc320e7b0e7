/*
 * First step of the transfer: the user types a dollar amount, which is reformatted as US currency
 * on every edit. Each edit also sends the amount to two simulation endpoints for the BRL total and
 * the fees, while the dollar rate is loaded once when the view is created. The fields doubleUsd,
 * valueDollar and taskStatus connect these background tasks to onNextClicked. That method moves on
 * only when no simulation is running, the amount is within (0, 2000] and the rate has loaded. It
 * then writes the BRL text, the dollars and the rate to the "TransferData" preferences.
 */
package com.dordaro.dollarx.stepper;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.dordaro.dollarx.R;
import com.dordaro.dollarx.classes.Utils;
import com.stepstone.stepper.BlockingStep;
import com.stepstone.stepper.StepperLayout;
import com.stepstone.stepper.VerificationError;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class FirstStepFragment extends Fragment implements BlockingStep, TextWatcher {

    private View rootView;

    private EditText usd, brl;
    private ProgressBar progress;
    private TextView ratesText, taxesText;
    /**
     * Both start null: doubleUsd is set by the first edit, and valueDollar only once the rate
     * request succeeds.
     */
    private Double doubleUsd, valueDollar;
    /**
     * The latest simulation task, kept so that a newer edit can cancel it.
     */
    private APITask task;
    /**
     * Holds TASK_RUNNING from an APITask's onPreExecute until its onPostExecute, and onNextClicked
     * reads it to block the step.
     */
    private int taskStatus;

    private final static int TASK_OK = 0;
    private final static int TASK_RUNNING = 1;
    /**
     * Inclusive upper limit, in US dollars, for one transfer.
     */
    private final static double TRANSFER_MAX = 2000.00;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_first_step, container, false);

        progress = rootView.findViewById(R.id.usd_loading);

        brl = rootView.findViewById(R.id.edit_brl);
        usd = rootView.findViewById(R.id.edit_usd);
        usd.addTextChangedListener(this);

        taxesText = rootView.findViewById(R.id.text_taxes);
        ratesText = rootView.findViewById(R.id.text_rate);
        taxesText.setText(R.string.default_taxes);
        ratesText.setText(R.string.default_rates);

        try {
            // Fetched once per view creation; this rate is needed before Next can succeed.
            URL url = new URL("http://203.0.113.10/api/precos.php");
            new ConversionTask().execute(url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        return rootView;
    }

    @Override
    public void afterTextChanged(Editable editable) {
        final String text = editable.toString();
        // Removed because setText below would fire afterTextChanged again and recurse; it is added
        // back at the end.
        usd.removeTextChangedListener(this);

        // reformat the typed digits as a US currency amount in cents
        String cleanString = text.replaceAll("[^0-9]", "");
        if (cleanString.isEmpty()) cleanString = "0";
        // The digits are read as cents: setScale(2) followed by division by 100 keeps two
        // decimals, so "1234" gives 12.34 and an empty field gives 0.00.
        BigDecimal parsed = new BigDecimal(cleanString).setScale(2, BigDecimal.ROUND_FLOOR)
                .divide(new BigDecimal(100), BigDecimal.ROUND_FLOOR);
        // For example, 12.34 is shown as "$12.34", and typing another 5 yields the digits "12345"
        // and so 123.45.
        String formatted = NumberFormat.getCurrencyInstance(Locale.US).format(parsed);

        usd.setText(formatted);
        // Puts the cursor after the last digit so new digits keep being appended.
        usd.setSelection(formatted.length());

        doubleUsd = Double.parseDouble(parsed.toString());

        // text is the content before reformatting, so only a fully cleared field skips the
        // request, even though the field then shows "$0.00".
        if (!text.isEmpty()) {

            progress.setVisibility(View.VISIBLE);

            try {
                String stringValue = doubleUsd.toString();

                String url1 = "http://203.0.113.10/simular?valor=" + URLEncoder.encode(stringValue, "UTF-8");
                String url2 = "http://203.0.113.10/simularJuros?valor=" + URLEncoder.encode(stringValue, "UTF-8");

                URL apiText = new URL(url1);
                URL apiTaxes = new URL(url2);

                // API TASK
                if (task != null) task.cancel(true);
                // A cancelled AsyncTask does not run onPostExecute, so an older, slower reply
                // cannot overwrite the fields for the newest amount.
                task = new APITask();
                // URL order matters: APITask reads index 0 as the BRL amount and index 1 as the
                // fee.
                task.execute(apiText, apiTaxes);
            } catch (MalformedURLException | UnsupportedEncodingException e) {
                e.printStackTrace();
            }

        } else {
            progress.setVisibility(View.GONE);
            if (task != null) task.cancel(true);
            // Reset here because the cancelled task never reaches onPostExecute, where taskStatus
            // normally returns to TASK_OK.
            taskStatus = TASK_OK;
            // An empty brl makes onNextClicked reject the step with "Valor inválido!".
            brl.setText("");
            taxesText.setText(getString(R.string.default_taxes));
        }

        usd.addTextChangedListener(this);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    private class ConversionTask extends AsyncTask<URL, Void, JSONObject> {

        @Override
        protected void onPreExecute() {}

        @Override
        protected JSONObject doInBackground(URL... urls) {

            // Starts empty, so when the request fails getDouble throws in onPostExecute and the
            // server error toast appears.
            JSONObject obj = new JSONObject();
            for (URL url : urls) {
                try {
                    JSONObject aux = Utils.API_Execute(url);
                    // With several URLs the last successful "result" would win; only one URL is
                    // passed here.
                    if (aux != null)
                        obj = aux.getJSONObject("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return obj;
        }

        @Override
        protected void onPostExecute(JSONObject obj) {
            try {
                // On failure valueDollar stays null, which onNextClicked checks before saving.
                valueDollar = obj.getDouble("valorDollar");
                ratesText.setText("1 USD = " + String.format(Locale.getDefault(), "%.2f", valueDollar) + " BRL");
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(rootView.getContext(), rootView.getContext().getString(R.string.server_err), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private class APITask extends AsyncTask<URL, Void, ArrayList<Double>> {

        @Override
        protected void onPreExecute() {
            taskStatus = TASK_RUNNING;
        }

        @Override
        protected ArrayList<Double> doInBackground(URL... urls) {

            ArrayList<Double> result = new ArrayList<>();
            for (URL url : urls) {
                try {
                    // One failed request aborts the whole simulation by returning null, so a BRL
                    // amount is never shown without its fee.
                    result.add(Utils.GetDoubleFromAPI(url));
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(ArrayList<Double> result) {

            progress.setVisibility(View.GONE);
            if(result == null) {
                Toast.makeText(rootView.getContext(),
                        rootView.getContext().getString(R.string.server_err),
                        Toast.LENGTH_SHORT).show();
            } else {

                // The Brazilian locale formats the amount as reais, with a comma as the decimal
                // separator.
                Locale local = new Locale( "pt", "BR" );
                String real = NumberFormat.getCurrencyInstance(local).format(result.get(0));
                brl.setText(real);

                // The fee is divided by 100 before display, so 350 becomes 3.50.
                double taxa = result.get(1) / 100;
                String text = "- $ " + String.format(Locale.getDefault(), "%.2f", taxa) + " Taxas";
                taxesText.setText(text);
            }

            // Reset in both branches so that a failed simulation does not keep blocking the Next
            // button.
            taskStatus = TASK_OK;
        }
    }

    @Override
    public VerificationError verifyStep() {
        // Returning null tells the stepper that the step is valid; the real checks run in
        // onNextClicked.
        return null;
    }

    @Override
    public void onSelected() {}

    @Override
    public void onError(VerificationError verificationError) {}

    @Override
    public void onNextClicked(final StepperLayout.OnNextClickedCallback callback) {

        // While a simulation is in flight, brl may still hold the value for an older amount, so
        // moving on is refused.
        if (taskStatus == TASK_RUNNING) {

            Toast.makeText(getContext(),
                    "Espere carregar a simulação de valor!",
                    Toast.LENGTH_SHORT).show();

        } else {
            // brl is filled only by a finished simulation, so an empty field here means no amount
            // has been simulated.
            if (!brl.getText().toString().isEmpty()) {
                // The range excludes zero and includes TRANSFER_MAX; an amount of 0.00 matches
                // neither this branch nor the one below, so Next then does nothing.
                if (doubleUsd > 0 && doubleUsd <= TRANSFER_MAX) {
                    if (valueDollar == null) { // the dollar rate didn't load
                        Toast.makeText(rootView.getContext(), getString(R.string.server_err), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    SharedPreferences sharedPref = rootView.getContext()
                            .getSharedPreferences("TransferData", Context.MODE_PRIVATE);

                    SharedPreferences.Editor editor = sharedPref.edit();

                    editor.putString("real", brl.getText().toString());
                    editor.putString("dollars", doubleUsd.toString());
                    editor.putString("valueDollar", valueDollar.toString());
                    // commit writes synchronously, so the values are stored before the next step
                    // is shown.
                    editor.commit();

                    callback.goToNextStep();

                } else if (doubleUsd > TRANSFER_MAX) {
                    Toast.makeText(rootView.getContext(), "Valor inválido! O limite máximo permitido é US$ 2.000,00", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(rootView.getContext(), "Valor inválido!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onCompleteClicked(final StepperLayout.OnCompleteClickedCallback callback) {

    }

    @Override
    public void onBackClicked(final StepperLayout.OnBackClickedCallback callback) {
    }
}
