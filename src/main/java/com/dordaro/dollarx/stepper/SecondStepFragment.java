/*
 * Second step of a transfer wizard that collects the receiver's personal and bank details, reuses
 * saved favorites, and submits the transfer. The amounts come from the "TransferData" preferences
 * and the login email and hash from "LoginData". When the view is built, loadFavorites fetches
 * saved receivers; tapping one fills the form through favoriteOnItemClicked. On completion the
 * form is validated, optionally stored as a favorite, and sent as a query-string request by
 * NewTransferTask. A successful response opens TransactionActivity, and its OK result swaps the
 * host screen to the transactions list.
 */
package com.dordaro.dollarx.stepper;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dordaro.dollarx.APIService;
import com.dordaro.dollarx.CpfCnpjMasks;
import com.dordaro.dollarx.FavoriteClickListener;
import com.dordaro.dollarx.R;
import com.dordaro.dollarx.activities.TransactionActivity;
import com.dordaro.dollarx.adapters.FavoritesAdapter;
import com.dordaro.dollarx.classes.Transaction;
import com.dordaro.dollarx.classes.Utils;
import com.dordaro.dollarx.fragments.TransactionsFragment;
import com.dordaro.dollarx.responses.APIResponse;
import com.dordaro.dollarx.responses.FavoriteResponse;
import com.dordaro.dollarx.responses.FavoriteResult;
import com.azimolabs.maskformatter.MaskFormatter;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.stepstone.stepper.BlockingStep;
import com.stepstone.stepper.StepperLayout;
import com.stepstone.stepper.VerificationError;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import static android.content.Context.MODE_PRIVATE;

public class SecondStepFragment extends Fragment implements BlockingStep, View.OnClickListener, FavoriteClickListener {
    private EditText accountDigitEdit;
    private EditText accountEdit;
    private EditText agencyDigitEdit;
    private EditText agencyEdit;
    private Spinner bankSpinner;
    private EditText cpfEdit;
    private RadioButton currentAccount;
    private EditText emailEdit;
    private RecyclerView favorites;
    /**
     * Starts empty so the list view has an adapter before the favorites request returns; adapter
     * positions index into whichever list is assigned here.
     */
    private List<FavoriteResult> favoriteList = new ArrayList<>();
    private EditText nameEdit;
    /**
     * Shown and hidden by NewTransferTask around the network call.
     */
    private ProgressDialog loading;
    private View rootView;
    private CheckBox saveState;
    private RadioButton savingsAccount;
    private TextView toReceive;
    /**
     * Built in onCompleteClicked and read later by NewTransferTask.onPostExecute, which adds the
     * server id before passing it to TransactionActivity.
     */
    private Transaction transaction;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Every view lookup below goes through rootView, so the other methods depend on this
        // assignment having run first.
        rootView = inflater.inflate(R.layout.fragment_second_step, container, false);

        loading = new ProgressDialog(rootView.getContext());
        nameEdit = rootView.findViewById(R.id.edit_name);
        emailEdit = rootView.findViewById(R.id.edit_email);
        cpfEdit = rootView.findViewById(R.id.edit_cpf);

        bankSpinner = rootView.findViewById(R.id.spinner_banks);

        agencyEdit = rootView.findViewById(R.id.edit_agency);
        agencyDigitEdit = rootView.findViewById(R.id.edit_agency_digit);

        accountEdit = rootView.findViewById(R.id.edit_account);
        accountDigitEdit = rootView.findViewById(R.id.edit_account_digit);

        currentAccount = rootView.findViewById(R.id.radio_contacorrente);
        savingsAccount = rootView.findViewById(R.id.radio_contapoupanca);

        saveState = rootView.findViewById(R.id.cb_save_faves);
        // Defaults to saving the receiver as a favorite; picking an existing favorite clears it
        // again.
        saveState.setChecked(true);

        favorites = rootView.findViewById(R.id.rv_favorites);
        favorites.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(rootView.getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        favorites.setLayoutManager(linearLayoutManager);
        favorites.setAdapter(new FavoritesAdapter(rootView.getContext(), favoriteList, this));

        ImageView agency = rootView.findViewById(R.id.iv_agency);
        ImageView agencyDigit = rootView.findViewById(R.id.iv_agency_digit);
        ImageView account = rootView.findViewById(R.id.iv_account);
        ImageView accountDigit = rootView.findViewById(R.id.iv_account_digit);
        rootView.findViewById(R.id.rl_second_step_tutorial).setOnClickListener(this);
        agency.setOnClickListener(this);
        agencyDigit.setOnClickListener(this);
        account.setOnClickListener(this);
        accountDigit.setOnClickListener(this);

        // The masks reformat text as it is typed, so fieldsCheck sees the masked text, with its
        // separators, rather than raw digits.
        MaskFormatter maskAgency = new MaskFormatter(Utils.AGENCY_MASK, agencyEdit);
        MaskFormatter maskAgencyDigit = new MaskFormatter(Utils.AGENCY_DIGIT_MASK, agencyDigitEdit);
        MaskFormatter maskAccountDigit = new MaskFormatter(Utils.ACCOUNT_DIGIT_MASK, accountDigitEdit);
        agencyEdit.addTextChangedListener(maskAgency);
        agencyDigitEdit.addTextChangedListener(maskAgencyDigit);
        accountDigitEdit.addTextChangedListener(maskAccountDigit);
        // The CPF field gets a mask that can handle both CPF and CNPJ formats, matching the 11- or
        // 14-digit check in fieldsCheck.
        cpfEdit.addTextChangedListener(CpfCnpjMasks.insert(cpfEdit));

        toReceive = rootView.findViewById(R.id.text_receive);

        // The favorites click handler builds a second adapter from the same array resource to look
        // up a bank's position, so both must use R.array.banks.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(rootView.getContext(), R.array.banks, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        bankSpinner.setAdapter(adapter);

        // Runs asynchronously; the form is usable before the favorites arrive.
        loadFavorites();

        return rootView;
    }

    private void loadFavorites() {
        // The stored email and hash identify the user to the API; missing entries fall back to the
        // string "0".
        SharedPreferences prefs = rootView.getContext().getSharedPreferences("LoginData", MODE_PRIVATE);

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("http://203.0.113.10/")
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        APIService apiService = retrofit.create(APIService.class);
        Call<FavoriteResponse> call = apiService.listFavorite(
                prefs.getString("email", "0"),
                prefs.getString("hash", "0")
        );
        call.enqueue(new Callback<FavoriteResponse>() {
            @Override
            public void onResponse(Call<FavoriteResponse> call, Response<FavoriteResponse> response) {
                // A missing body or result leaves the empty list and its adapter in place.
                if (response.body() == null || response.body().getResult() == null)
                    return;

                // A new adapter is attached because the one from onCreateView still holds the
                // previous list object and would not see this reassignment.
                favoriteList = response.body().getResult();
                favorites.setAdapter(new FavoritesAdapter(rootView.getContext(), favoriteList, SecondStepFragment.this));
            }

            @Override
            public void onFailure(Call<FavoriteResponse> call, Throwable t) {
                // Failures are only logged, so the favorites list simply stays empty.
                t.printStackTrace();
            }
        });
    }

    @Override
    public void favoriteOnItemClicked(View transactionView, int position) {
        // Unchecking prevents a receiver loaded from favorites from being stored again unless the
        // user rechecks the box.
        saveState.setChecked(false);
        if (favoriteList != null && favoriteList.size() > 0) {
            // The position comes from FavoritesAdapter, which was built over this same list, so it
            // indexes the matching entry.
            FavoriteResult result = favoriteList.get(position);

            nameEdit.setText(result.getNome());
            emailEdit.setText(result.getEmailBeneficiario());
            cpfEdit.setText(result.getCpf());

            agencyEdit.setText(result.getAgencia());
            agencyDigitEdit.setText(result.getDigAgencia());

            accountEdit.setText(result.getConta());
            accountDigitEdit.setText(result.getDigConta());

            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(rootView.getContext(), R.array.banks, android.R.layout.simple_spinner_item);
            // Selects the spinner entry whose text equals the saved bank name.
            bankSpinner.setSelection(adapter.getPosition(result.getBanco()));

            try {
                // The account type is stored URL-encoded, as saveFavorite and onCompleteClicked
                // send it, so it is decoded before being compared with the localized radio labels;
                // if neither label matches, the radio buttons keep their current state.
                if (URLDecoder.decode(result.getTipoConta(), "UTF-8").equals(getString(R.string.radio_transfer_contacorrente)))
                    currentAccount.setChecked(true);
                else if (URLDecoder.decode(result.getTipoConta(), "UTF-8").equals(getString(R.string.radio_transfer_contapoupanca)))
                    savingsAccount.setChecked(true);

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    private void saveFavorite() throws UnsupportedEncodingException {
        // Does nothing unless the save checkbox is ticked.
        if (saveState.isChecked()) {
            // Stays null if neither account-type radio is checked, and is then sent as null.
            String accountType = null;

            if (currentAccount.isChecked()) {
                accountType = URLEncoder.encode(getString(R.string.radio_transfer_contacorrente), "UTF-8");
            } else if (savingsAccount.isChecked()) {
                accountType = URLEncoder.encode(getString(R.string.radio_transfer_contapoupanca), "UTF-8");
            }

            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl("http://203.0.113.10/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();

            SharedPreferences prefs = rootView.getContext().getSharedPreferences("LoginData", MODE_PRIVATE);

            APIService apiService = retrofit.create(APIService.class);
            // Sends the form values exactly as typed, masks included, along with the user's email
            // and hash.
            Call<APIResponse> call = apiService.newFavorite(
                    prefs.getString("email", "0"),
                    prefs.getString("hash", "0"),
                    nameEdit.getText().toString(),
                    emailEdit.getText().toString(),
                    cpfEdit.getText().toString(),
                    bankSpinner.getSelectedItem().toString(),
                    agencyEdit.getText().toString(),
                    agencyDigitEdit.getText().toString(),
                    accountEdit.getText().toString(),
                    accountDigitEdit.getText().toString(),
                    accountType
            );

            call.enqueue(new Callback<APIResponse>() {
                @Override
                public void onResponse(Call<APIResponse> call, Response<APIResponse> response) {
                    // The response is only logged; the transfer continues whether or not the
                    // favorite was stored.
                    Log.w("New Benefactor", response.toString());
                }

                @Override
                public void onFailure(Call<APIResponse> call, Throwable t) {
                    t.printStackTrace();
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reacts only to TransactionActivity returning RESULT_OK for the request started in
        // NewTransferTask.
        if (requestCode == Utils.TRANSACTION_CODE && resultCode == Activity.RESULT_OK) {
            BottomNavigationView navigationView = getActivity().findViewById(R.id.bottom_navigation);
            // Selecting the bottom-navigation item and replacing the frame keep the highlighted
            // tab in line with the fragment that is shown.
            navigationView.setSelectedItemId(R.id.action_transactions);

            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.frame_layout, TransactionsFragment.newInstance(), null);
            fragmentTransaction.commit();
        }
    }

    @Nullable
    @Override
    public VerificationError verifyStep() {
        // Always reports the step as valid; validation happens in onCompleteClicked through
        // fieldsCheck.
        return null;
    }

    @Override
    public void onSelected() {
        // Runs each time the step is shown, so the label reflects the latest amount stored under
        // "real".
        SharedPreferences prefs = rootView.getContext().getSharedPreferences("TransferData", MODE_PRIVATE);
        String to_receive = getString(R.string.receive) + " " + prefs.getString("real", "0");
        toReceive.setText(to_receive);
    }

    @Override
    public void onError(@NonNull VerificationError error) {
    }

    @Override
    public void onNextClicked(StepperLayout.OnNextClickedCallback callback) {

    }

    @Override
    public void onCompleteClicked(StepperLayout.OnCompleteClickedCallback callback) {
        // Stops at the first invalid field, leaving the callback unfinished so the user stays on
        // this step.
        if (!fieldsCheck())
            return;

        SharedPreferences loginPrefs = rootView.getContext().getSharedPreferences("LoginData", MODE_PRIVATE);
        SharedPreferences prefs = rootView.getContext().getSharedPreferences("TransferData", MODE_PRIVATE);

        // Reads the dollar amount as plain text with a dot as decimal separator.
        String usd = prefs.getString("dollars", "0"), value_usd;
        int integerValue = 0;
        String decimalValue = "0";

        // The part before the dot becomes the integer part, e.g. "12.5" gives 12.
        integerValue = Integer.parseInt(usd.split("\\.")[0]);

        // Keep the fractional digits as text so leading zeros (e.g. "05") survive
        if (usd.contains("."))
            decimalValue = usd.split("\\.")[1];

        // Amount sent to the server without decimal separator
        value_usd = String.valueOf(integerValue) + decimalValue;
        if (decimalValue.length() < 2)
            value_usd += "0";

        // Accepts either comma or dot as the decimal separator in the stored dollar amount.
        Double valueDollar = Double.parseDouble(prefs.getString("dollars", "0.00").replaceAll(",", "."));
        // Strips currency sign, separators and spaces, including non-breaking ones, then divides
        // by 100: "R$ 1.234,56" becomes "123456", then 1234.56.
        Double valueReal = Double.parseDouble(prefs.getString("real", "0.00").replaceAll("[R$.,]", "").replaceAll("[\\s\\u00A0]", "")) / 100;
        // The stored exchange rate, read with the same comma-to-dot handling as the dollar amount.
        Double valuePrice = Double.parseDouble(prefs.getString("valueDollar", "0.00").replaceAll(",", "."));

        transaction = new Transaction();
        transaction.setSentValueDollar(valueDollar);
        transaction.setSentValueReal(valueReal);
        transaction.setValueDollar(valuePrice);

        try {
            String userToken = loginPrefs.getString("hash", "0");
            String name = nameEdit.getText().toString(), cpf = cpfEdit.getText().toString(), mail = emailEdit.getText().toString(), bank = bankSpinner.getSelectedItem().toString(), agency = agencyEdit.getText().toString(), agencyDigit = agencyDigitEdit.getText().toString(), account = accountEdit.getText().toString(), accountDigit = accountDigitEdit.getText().toString();

            // Placeholder id; NewTransferTask replaces it with the server's "newid" on success.
            transaction.setId(0);
            transaction.setReceiverName(name);
            transaction.setReceiverCPF(cpf);
            transaction.setReceiverEmail(mail);
            transaction.setReceiverBank(bank);
            transaction.setReceiverAgency(agency);
            transaction.setReceiverAccount(account);
            transaction.setDate();

            // An empty digit is recorded on the transaction as the text "null", while the request
            // URL below carries the empty string.
            if (agencyDigit.equals("")) {
                transaction.setReceiverAgencyDigit("null");
            } else {
                transaction.setReceiverAgencyDigit(agencyDigit);
            }

            if (accountDigit.equals("")) {
                transaction.setReceiverAccountDigit("null");
            } else {
                transaction.setReceiverAccountDigit(accountDigit);
            }

            String accountType;

            // The account type is sent URL-encoded; an unchecked pair of radios aborts with a
            // toast and leaves the callback unfinished.
            if (currentAccount.isChecked()) {
                accountType = URLEncoder.encode(getString(R.string.radio_transfer_contacorrente), "UTF-8");
            } else if (savingsAccount.isChecked()) {
                accountType = URLEncoder.encode(getString(R.string.radio_transfer_contapoupanca), "UTF-8");
            } else {
                Toast.makeText(getContext(), getString(R.string.account_type_err), Toast.LENGTH_SHORT).show();
                return;
            }

            // The stored real amount is formatted with dots for thousands and a comma for
            // decimals; turning the comma into a dot leaves the decimal point as the last dot.
            String total = prefs.getString("real", "0").replaceAll(",", ".");

            // Drop thousands separators so only the decimal dot remains
            int countDots = 0;
            for (int i = 0; i < total.length(); i++) {
                if (total.charAt(i) == '.')
                    countDots++;
            }

            // Removing all dots but the last: "R$ 1.234,56" becomes "R$ 1.234.56" with two dots,
            // then "R$ 1234.56"; "1.234.567,89" has three dots, two are removed, giving
            // "1234567.89".
            if (countDots == 2) {
                total = total.replaceFirst("\\.", "");
            } else if (countDots > 2) {
                countDots--;
                for (int i = 0; i < countDots; i++)
                    total = total.replaceFirst("\\.", "");
            }

            // The favorite request is sent before the transfer request and runs independently of
            // it.
            saveFavorite();
            Log.e("USD", value_usd);

            // Free-text values are URL-encoded, while numeric fields and the already-encoded
            // account type are appended as they are, which avoids encoding the account type twice.
            String url = "http://203.0.113.10/" + "api/newtransacao.php?";
            url += "email=" + URLEncoder.encode(loginPrefs.getString("email", "0").trim(), "UTF-8") + "&";
            url += "hash=" + userToken.trim() + "&";
            url += "nome=" + URLEncoder.encode(name.trim(), "UTF-8") + "&";
            url += "valor=" + value_usd.trim() + "&";
            url += "emailbeneficiario=" + URLEncoder.encode(mail.trim(), "UTF-8") + "&";
            url += "cpf=" + cpf.trim() + "&";
            url += "banco=" + URLEncoder.encode(bank.trim(), "UTF-8") + "&";
            url += "agencia=" + agency.trim() + "&";
            url += "digagencia=" + agencyDigit.trim() + "&";
            url += "conta=" + account.trim() + "&";
            url += "digconta=" + accountDigit.trim() + "&";
            url += "tipoconta=" + accountType.trim() + "&";
            // The currency letters are removed here, so "R$ 1234.56" is sent as "1234.56".
            url += "total=" + URLEncoder.encode(total.replaceAll("[R$]", "").trim(), "UTF-8");

            URL requestURL = new URL(url);
            // Runs in the background; the outcome is handled in NewTransferTask.onPostExecute.
            new NewTransferTask().execute(requestURL);
        } catch (UnsupportedEncodingException | MalformedURLException e) {
            e.printStackTrace();
        }
        // Reached even if building the URL failed, and called without waiting for the server's
        // answer.
        callback.complete();
    }

    @Override
    public void onBackClicked(StepperLayout.OnBackClickedCallback callback) {
        // Going back needs no validation, so the stepper moves to the previous step directly.
        callback.goToPrevStep();
    }

    /**
     * Checks fields in order and marks only the first invalid one with an error, returning false
     * there.
     */
    private boolean fieldsCheck() {
        String name = nameEdit.getText().toString();
        if (name.isEmpty()) {
            nameEdit.setError(getString(R.string.empty_field_err));
            return false;
        }

        String email = emailEdit.getText().toString();
        if (email.isEmpty()) {
            emailEdit.setError(getString(R.string.empty_field_err));
            return false;
        }

        String cpf = cpfEdit.getText().toString();
        if (cpf.isEmpty()) {
            cpfEdit.setError(getString(R.string.cpf_err));
            return false;
        } else {
            // The mask separators are removed before counting, so "123.456.789-09" becomes 11
            // digits; only 11 or 14 digits are accepted.
            cpf = cpf.replaceAll("[-./]", "");
            if (cpf.length() != 11 && cpf.length() != 14) {
                cpfEdit.setError(getString(R.string.cpf_err));
                return false;
            }
        }

        String agency = agencyEdit.getText().toString();
        // The length counts the masked text, so any mask characters are included in the minimum of
        // 4.
        if (agency.length() < 4) {
            agencyEdit.setError(getString(R.string.agency_err));
            return false;
        }

        String account = accountEdit.getText().toString();
        if (account.isEmpty()) {
            accountEdit.setError(getString(R.string.account_err));
            return false;
        }

        String accountDigit = accountDigitEdit.getText().toString();
        // The agency digit is optional, but the account digit is required.
        if (accountDigit.isEmpty()) {
            accountDigitEdit.setError("Dígito de conta inválido!");
            return false;
        }

        return true;
    }

    @Override
    public void onClick(View v) {
        // The four info icons each map to one tutorial image index; tapping the overlay itself
        // hides it.
        switch (v.getId()) {
            case R.id.iv_agency:
                showTut(0);
                break;
            case R.id.iv_agency_digit:
                showTut(1);
                break;
            case R.id.iv_account:
                showTut(2);
                break;
            case R.id.iv_account_digit:
                showTut(3);
                break;
            case R.id.rl_second_step_tutorial:
                rootView.findViewById(R.id.rl_second_step_tutorial).setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Swaps the overlay image for the chosen index, then shows the overlay; an unknown index shows
     * it with the previous image.
     */
    private void showTut(int id) {
        switch (id) {
            case 0:
                ((ImageView) rootView.findViewById(R.id.iv_second_step_tutorial)).setImageResource(R.drawable.img_agencia);
                break;
            case 1:
                ((ImageView) rootView.findViewById(R.id.iv_second_step_tutorial)).setImageResource(R.drawable.img_agencia_digito);
                break;
            case 2:
                ((ImageView) rootView.findViewById(R.id.iv_second_step_tutorial)).setImageResource(R.drawable.img_conta);
                break;
            case 3:
                ((ImageView) rootView.findViewById(R.id.iv_second_step_tutorial)).setImageResource(R.drawable.img_conta_digito);
                break;
        }
        rootView.findViewById(R.id.rl_second_step_tutorial).setVisibility(View.VISIBLE);
    }

    /**
     * Sends the transfer request built in onCompleteClicked and, when the server reports success,
     * opens the transaction details screen.
     */
    private class NewTransferTask extends AsyncTask<URL, Void, JSONObject> {
        @Override
        protected void onPreExecute() {
            // Blocks the form with the loading dialog while the request runs.
            Utils.DialogShow(loading, getString(R.string.loading), getString(R.string.loading));
        }

        @Override
        protected JSONObject doInBackground(URL... urls) {
            // The URL already carries every parameter, so the helper only has to execute it and
            // parse the JSON reply.
            return Utils.API_Execute(urls);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            // The dialog is hidden before any branch so it never stays on screen after a reply,
            // whether the reply is null or not.
            Utils.DialogHide(loading);

            Log.e("DEBUG", "onPostExecute");

            // A null result is treated as a server error.
            if (result == null) {
                Toast.makeText(rootView.getContext(), rootView.getContext().getString(R.string.server_err), Toast.LENGTH_SHORT).show();
            } else {
                try {
                    if (result.getBoolean("result")) {
                        // The server returns the id as a string, which is parsed into the
                        // transaction before it is handed on.
                        transaction.setId(Integer.valueOf(result.getString("newid")));
                        Intent intent = new Intent(getActivity(), TransactionActivity.class);
                        intent.putExtra("transaction", transaction);
                        intent.putExtra("new", true);
                        // Started for a result so onActivityResult can switch to the transactions
                        // screen when the activity returns OK.
                        startActivityForResult(intent, Utils.TRANSACTION_CODE);
                    } else {
                        Log.e("DEBUG", result.toString());
                        // The server's own error description is shown to the user.
                        Toast.makeText(rootView.getContext(), result.getString("errorDesc"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    Log.e("ERROR", e.toString());
                    e.printStackTrace();
                    // A reply without the expected keys is reported as a generic server error.
                    Toast.makeText(rootView.getContext(), rootView.getContext().getString(R.string.server_err), Toast.LENGTH_SHORT).show();
                }
            }
        }

        @Override
        protected void onCancelled() {
            // Cancelling the task also dismisses the dialog, since onPostExecute will not run.
            Utils.DialogHide(loading);
        }
    }
}
