/*
 * Lets a logged-in user view and edit profile data, change the password and log out. It relies on
 * the "LoginData" shared preferences, which hold the email and hash sent with each request and the
 * password checked before a change. onCreateView binds views and input masks in initViews, then
 * starts ProfileTask, which shows eleven progress bars while it fetches the profile and fills the
 * fields from the JSON reply. Saving sends every field through ProfileRefreshTask, and a password
 * change runs ChangePassTask only after the old password matches the stored one. Each task calls
 * Utils.API_Execute on a background thread and reports the outcome as a toast on the main thread.
 */
package com.dordaro.dollarx.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.dordaro.dollarx.CpfCnpjMasks;
import com.dordaro.dollarx.R;
import com.dordaro.dollarx.classes.Utils;
import com.github.rtoshiro.util.format.SimpleMaskFormatter;
import com.github.rtoshiro.util.format.text.MaskTextWatcher;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileFragment extends Fragment implements View.OnClickListener, DatePickerDialog.OnDateSetListener {

    /**
     * Set from the inflated view in initViews. Every preference read, dialog and toast in this
     * class uses it, so it stays null until onCreateView has run.
     */
    private Context context;
    /**
     * One dialog shared by ChangePassTask and ProfileRefreshTask; ProfileTask shows the progress
     * bars instead.
     */
    private ProgressDialog loading;
    private EditText nameEdit, emailEdit, cpfEdit, phoneEdit, addressEdit, numberEdit, postalEdit, cityEdit, stateEdit, countryEdit;
    /**
     * Shown and hidden together by showProgress and hideProgress while the profile loads.
     */
    private ProgressBar progress, progress2, progress3, progress4, progress5, progress6, progress7, progress8, progress9, progress10, progress11;
    private Button birthdayButton;

    public ProfileFragment() {
        // Required empty public constructor
    }

    public static ProfileFragment newInstance(){
        return new ProfileFragment();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile, container, false);
        // initViews must run first because it sets context, and loadUserProfile reads the
        // preferences through it.
        initViews(view);
        loadUserProfile();
        return view;
    }

    @Override
    public void onClick(View v) {
        // Only the birthday, logout, save and change-password views register this listener, so
        // these four cases cover every click that arrives.
        switch (v.getId()){
            case R.id.birthday_button:
                showDatePicker();
                break;
            // Logout clears every key in LoginData, including email, hash and password. It then
            // returns RESULT_OK to the hosting activity and finishes it.
            case R.id.logout_button:
                SharedPreferences.Editor editor = context.getSharedPreferences("LoginData", Context.MODE_PRIVATE).edit();
                editor.clear();
                editor.apply();
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
                break;
            case R.id.save_button:
                saveUserProfile();
                break;
            case R.id.change_pass:
                changePass();
        }
    }

    /**
     * Builds day/month/year text without zero padding, the same format as the callback in
     * showDatePicker. For example, day 5 with month index 2 gives "5/3/" followed by the year.
     */
    @Override
    public void onDateSet (DatePicker view, int year, int month, int day){
        // DatePicker months are zero-based
        String date = day + "/" + (month + 1) + "/" + year;
        birthdayButton.setText(date);
    }

    private void showDatePicker(){
        // The picker gets today's year, zero-based month and day under the "year", "month" and
        // "day" keys of its arguments Bundle.
        DatePickerFragment date = new DatePickerFragment();
        Calendar calendar = Calendar.getInstance();
        Bundle args = new Bundle();
        args.putInt("year", calendar.get(Calendar.YEAR));
        args.putInt("month", calendar.get(Calendar.MONTH));
        args.putInt("day", calendar.get(Calendar.DAY_OF_MONTH));
        date.setArguments(args);
        // Writes the same day/month/year text as onDateSet, shifting the month from zero-based to
        // one-based. saveUserProfile later sends this displayed text as datanasc.
        date.setCallback((view, year, month, day) -> birthdayButton.setText(day + "/" + (month + 1) + "/" + year));
        date.show(getFragmentManager(), "Escolher data");
    }

    /**
     * Hides all eleven loading indicators; showProgress reverses it, and ProfileTask calls the two
     * around its request.
     */
    private void hideProgress(){
        progress.setVisibility(View.GONE);
        progress2.setVisibility(View.GONE);
        progress3.setVisibility(View.GONE);
        progress4.setVisibility(View.GONE);
        progress5.setVisibility(View.GONE);
        progress6.setVisibility(View.GONE);
        progress7.setVisibility(View.GONE);
        progress8.setVisibility(View.GONE);
        progress9.setVisibility(View.GONE);
        progress10.setVisibility(View.GONE);
        progress11.setVisibility(View.GONE);
    }

    private void showProgress(){
        progress.setVisibility(View.VISIBLE);
        progress2.setVisibility(View.VISIBLE);
        progress3.setVisibility(View.VISIBLE);
        progress4.setVisibility(View.VISIBLE);
        progress5.setVisibility(View.VISIBLE);
        progress6.setVisibility(View.VISIBLE);
        progress7.setVisibility(View.VISIBLE);
        progress8.setVisibility(View.VISIBLE);
        progress9.setVisibility(View.VISIBLE);
        progress10.setVisibility(View.VISIBLE);
        progress11.setVisibility(View.VISIBLE);
    }

    /**
     * Opens a dialog with old and new password fields. On Save, the old password is compared with
     * the one in LoginData, and ChangePassTask starts only when they match. A mismatch closes the
     * dialog without any message. If no password was ever stored, the comparison is made against
     * the default "0".
     */
    private void changePass(){
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
        // Inflated with a null parent because the dialog supplies its own container; the lint
        // warning for that is suppressed.
        @SuppressLint("InflateParams") View passLayout = LayoutInflater.from(context).inflate(R.layout.alert_change_pass, null);
        EditText oldPass = passLayout.findViewById(R.id.edit_old_pass);
        EditText newPass = passLayout.findViewById(R.id.edit_new_pass);

        builder.setTitle(getResources().getString(R.string.change_password));
        builder.setView(passLayout);
        // The lambda captures oldPass and newPass, so their text is read when Save is tapped, not
        // when the dialog opens.
        builder.setPositiveButton(getString(R.string.save), (dialog, id) -> {
            String oldPassString = oldPass.getText().toString();
            String newPassString = newPass.getText().toString();

            SharedPreferences pref = context.getSharedPreferences("LoginData", Context.MODE_PRIVATE);
            String actualPass = pref.getString("password", "0");

            if(oldPassString.equals(actualPass)){
                try {
                    // Email, new password and hash are each URL-encoded so spaces or '&' can't
                    // break the query string. The new password also goes to the task so it can be
                    // stored once the server accepts it.
                    final String API_URL = "http://203.0.113.10/api/changepassword.php?email=" +
                            URLEncoder.encode(pref.getString("email", "0"), "UTF-8") +
                            "&newpassword=" + URLEncoder.encode(newPassString, "UTF-8") +
                            "&hash=" + URLEncoder.encode(pref.getString("hash", "0"), "UTF-8");
                    URL apiURL = new URL(API_URL);
                    new ChangePassTask(newPassString).execute(apiURL);
                } catch (MalformedURLException | UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), (dialog, id) -> dialog.dismiss());
        builder.show();
    }

    private void initViews(View view) {
        // The view's context is kept because tasks, dialogs and click handlers need it after this
        // method returns.
        context = view.getContext();

        // Created once and reused by every task that shows a dialog.
        loading = new ProgressDialog(context);

        nameEdit = view.findViewById(R.id.name_edit);
        emailEdit = view.findViewById(R.id.email_edit);
        cpfEdit = view.findViewById(R.id.cpf_edit);
        birthdayButton = view.findViewById(R.id.birthday_button);
        phoneEdit = view.findViewById(R.id.phone_edit);
        addressEdit = view.findViewById(R.id.address_edit);
        numberEdit = view.findViewById(R.id.number_edit);
        postalEdit = view.findViewById(R.id.postal_edit);
        cityEdit = view.findViewById(R.id.city_edit);
        stateEdit = view.findViewById(R.id.state_edit);
        countryEdit = view.findViewById(R.id.country_edit);

        progress = view.findViewById(R.id.progress);
        progress2 = view.findViewById(R.id.progress_2);
        progress3 = view.findViewById(R.id.progress_3);
        progress4 = view.findViewById(R.id.progress_4);
        progress5 = view.findViewById(R.id.progress_5);
        progress6 = view.findViewById(R.id.progress_6);
        progress7 = view.findViewById(R.id.progress_7);
        progress8 = view.findViewById(R.id.progress_8);
        progress9 = view.findViewById(R.id.progress_9);
        progress10 = view.findViewById(R.id.progress_10);
        progress11 = view.findViewById(R.id.progress_11);


        birthdayButton.setOnClickListener(this);

        // Phone numbers use the platform formatter. Postal code and state use fixed masks from
        // Utils applied through MaskTextWatcher, and the CPF/CNPJ field uses a watcher from
        // CpfCnpjMasks.
        phoneEdit.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        SimpleMaskFormatter postalFormat = new SimpleMaskFormatter(Utils.CEP_MASK);
        SimpleMaskFormatter stateFormat = new SimpleMaskFormatter(Utils.STATE_MASK);
        MaskTextWatcher postalMask = new MaskTextWatcher(postalEdit, postalFormat);
        MaskTextWatcher stateMask = new MaskTextWatcher(stateEdit, stateFormat);
        postalEdit.addTextChangedListener(postalMask);
        stateEdit.addTextChangedListener(stateMask);

        cpfEdit.addTextChangedListener(CpfCnpjMasks.insert(cpfEdit));

        Button save = view.findViewById(R.id.save_button);
        Button logout = view.findViewById(R.id.logout_button);
        save.setOnClickListener(this);
        logout.setOnClickListener(this);

        TextView changePass = view.findViewById(R.id.change_pass);
        // OR-ing in the underline flag keeps any paint flags already set on the text.
        changePass.setPaintFlags(changePass.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        changePass.setOnClickListener(this);
    }

    /**
     * Builds the profile request from the email and hash in LoginData, then starts ProfileTask. A
     * missing key sends its default "0".
     */
    private void loadUserProfile(){
        SharedPreferences pref = context.getSharedPreferences("LoginData", Context.MODE_PRIVATE);
        try {
            String API_URL = "http://203.0.113.10/api/userinfo.php?email=" +
                    URLEncoder.encode(pref.getString("email", "0"), "UTF-8") +
                    "&hash=" + pref.getString("hash", "0");
            URL apiURL = new URL(API_URL);
            new ProfileTask().execute(apiURL);
        } catch (MalformedURLException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the update only when the name splits on spaces into more than one part, for example a
     * first and last name. A single word gets an error on the field and nothing is sent.
     */
    private void saveUserProfile(){
        String nameString = nameEdit.getText().toString();
        String[] names = nameString.split(" ");
        if(names.length > 1) {
            SharedPreferences pref = context.getSharedPreferences("LoginData", Context.MODE_PRIVATE);
            try {
                // The CPF/CNPJ is sent without its mask characters
                final String API_URL = "http://203.0.113.10/api/userupdate.php?email=" +
                        URLEncoder.encode(pref.getString("email", "0"), "UTF-8") +
                        "&hash=" + pref.getString("hash", "0") +
                        "&name=" + URLEncoder.encode(nameEdit.getText().toString(), "UTF-8") +
                        "&datanasc=" + URLEncoder.encode(birthdayButton.getText().toString(), "UTF-8") +
                        "&telefone=" + URLEncoder.encode(phoneEdit.getText().toString(), "UTF-8") +
                        "&endereco=" + URLEncoder.encode(addressEdit.getText().toString(), "UTF-8") +
                        "&numero=" + URLEncoder.encode(numberEdit.getText().toString(), "UTF-8") +
                        "&cep=" + URLEncoder.encode(postalEdit.getText().toString(), "UTF-8") +
                        "&cidade=" + URLEncoder.encode(cityEdit.getText().toString(), "UTF-8") +
                        "&estado=" + URLEncoder.encode(stateEdit.getText().toString(), "UTF-8") +
                        "&pais=" + URLEncoder.encode(countryEdit.getText().toString(), "UTF-8") +
                        "&cpf=" + URLEncoder.encode(cpfEdit.getText().toString().replaceAll("[./-]", ""), "UTF-8");

                // The birthday is sent as the button's displayed text. The CPF/CNPJ has '.', '/'
                // and '-' stripped, so "111.222.333-44" goes out as "11122233344".
                URL apiURL = new URL(API_URL);
                new ProfileRefreshTask().execute(apiURL);
            } catch (MalformedURLException | UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }else nameEdit.setError("Preencha com seu nome e sobrenome!");
    }

    /**
     * Sends the password change. When "result" is true, it replaces the stored hash with the one
     * returned and stores newPassword, so later requests and checks use the new credentials. A
     * null response shows a server error toast, a false result shows an update error toast, and a
     * JSON error is only printed.
     */
    private class ChangePassTask extends AsyncTask<URL, Void, JSONObject> {
        private final String newPassword;

        ChangePassTask(String newPassword) {
            this.newPassword = newPassword;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the request and shows the shared dialog;
            // onPostExecute and onCancelled both hide it again.
            Utils.DialogShow(loading, getString(R.string.change_password), getString(R.string.updating));
        }

        @Override
        protected JSONObject doInBackground(URL... urls) {
            // Runs off the main thread. A null return is what onPostExecute treats as a server
            // failure.
            return Utils.API_Execute(urls);
        }

        @Override
        protected void onPostExecute(JSONObject response) {
            Utils.DialogHide(loading);
            if (response == null) Toast.makeText(context, context.getString(R.string.server_err), Toast.LENGTH_SHORT).show();
            else {
                try {
                    if(response.getBoolean("result")) {
                        SharedPreferences.Editor editor = context.getSharedPreferences("LoginData", Context.MODE_PRIVATE).edit();
                        // getString throws JSONException if the reply has no "hash". apply is then
                        // never reached, so neither the hash nor the password is saved.
                        editor.putString("hash", response.getString("hash"));
                        // The new password is kept once the server has taken it
                        editor.putString("password", newPassword);
                        editor.apply();
                        Toast.makeText(context, context.getString(R.string.updated), Toast.LENGTH_SHORT).show();
                    } else Toast.makeText(context, context.getString(R.string.update_err), Toast.LENGTH_SHORT).show();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onCancelled() {
            // Hides the dialog if the task is cancelled, because onPostExecute is not called in
            // that case.
            Utils.DialogHide(loading);
        }
    }

    /**
     * Sends the profile update and reports the "result" boolean as a toast. Unlike ChangePassTask,
     * it stores nothing locally.
     */
    private class ProfileRefreshTask extends AsyncTask<URL, Void, JSONObject>{
        @Override
        protected void onPreExecute() {
            Utils.DialogShow(loading, getString(R.string.update_data), getString(R.string.updating));
        }

        @Override
        protected JSONObject doInBackground(URL... urls) {
            // Runs off the main thread. A null return shows the server error toast.
            return Utils.API_Execute(urls);
        }

        @Override
        protected void onPostExecute(JSONObject response) {
            Utils.DialogHide(loading);
            if (response == null) Toast.makeText(context, context.getString(R.string.server_err), Toast.LENGTH_SHORT).show();
            else {
                try {
                    if(response.getBoolean("result")) Toast.makeText(context, context.getString(R.string.updated), Toast.LENGTH_SHORT).show();
                    else Toast.makeText(context, context.getString(R.string.update_err), Toast.LENGTH_SHORT).show();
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
     * Fetches the profile and fills the form. An "errorNum" of 0 means success, and the fields are
     * read from the nested "result" object. Any other number shows "errorDesc" as a toast.
     */
    private class ProfileTask extends AsyncTask<URL, Void, JSONObject>{
        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the request, so the indicators appear while the
            // fields are still empty.
            showProgress();
        }

        @Override
        protected JSONObject doInBackground(URL... urls) {
            return Utils.API_Execute(urls);
        }

        @Override
        protected void onPostExecute(JSONObject response) {

            hideProgress();
            if (response == null) Toast.makeText(context, context.getString(R.string.server_err), Toast.LENGTH_SHORT).show();
            else {
                try {
                    if(response.getInt("errorNum") == 0) {
                        JSONObject result = response.getJSONObject("result");

                        // Each field is set only if its key exists, and, except for name and
                        // email, only if its value is not the literal text "null". Underscores
                        // turn back into spaces in most fields. cep is set as received, and
                        // dataNasc is URL-decoded instead.
                        if (result.has("name"))
                            nameEdit.setText(result.getString("name").replace("_", " "));
                        if (result.has("email"))
                            emailEdit.setText(result.getString("email"));
                        if (result.has("cpf")) {
                            if(!result.getString("cpf").equals("null")) {
                                String cpf = result.getString("cpf").replace("_", " ");
                                // The length picks the display: 11 characters are shown as a CPF,
                                // 14 as a CNPJ, and anything else raw. For example, "11122233344"
                                // becomes "111.222.333-44", and "11222333000144" becomes
                                // "11.222.333/0001-44".
                                if(cpf.length() == 11) {
                                    String formatCpf = cpf.substring(0, 3) + "." + cpf.substring(3, 6) + "." + cpf.substring(6, 9) + "-" + cpf.substring(9, 11);
                                    cpfEdit.setText(formatCpf);
                                }else if(cpf.length() == 14) {
                                    String formatCnpj = cpf.substring(0, 2) + "." + cpf.substring(2, 5) + "." + cpf.substring(5, 8) + "/" + cpf.substring(8, 12) + "-" + cpf.substring(12, 14);
                                    cpfEdit.setText(formatCnpj);
                                } else
                                    cpfEdit.setText(result.getString("cpf").replace("_", " "));
                            }
                        }
                        if (result.has("dataNasc")) {
                            if(!result.getString("dataNasc").equals("null")) {
                                try {
                                    // The birthday arrives URL-encoded, so decoding turns
                                    // sequences such as %2F back into '/' before display.
                                    birthdayButton.setText(URLDecoder.decode(result.getString("dataNasc"),"UTF-8"));
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        if (result.has("telefone")) {
                            if(!result.getString("telefone").equals("null")) {
                                phoneEdit.setText(result.getString("telefone").replace("_", " "));
                            }
                        }
                        if (result.has("endereco")) {
                            if(!result.getString("endereco").equals("null")) {
                                addressEdit.setText(result.getString("endereco").replace("_", " "));
                            }
                        }
                        if (result.has("numero")) {
                            if(!result.getString("numero").equals("null")) {
                                numberEdit.setText(result.getString("numero").replace("_", " "));
                            }
                        }
                        if (result.has("cidade")) {
                            if(!result.getString("cidade").equals("null")) {
                                cityEdit.setText(result.getString("cidade").replace("_", " "));
                            }
                        }
                        if (result.has("estado")) {
                            if(!result.getString("estado").equals("null")) {
                                stateEdit.setText(result.getString("estado").replace("_", " "));
                            }
                        }
                        if (result.has("pais")) {
                            if(!result.getString("pais").equals("null")) {
                                countryEdit.setText(result.getString("pais").replace("_", " "));
                            }
                        }
                        if (result.has("cep")) {
                            if(!result.getString("cep").equals("null")) {
                                postalEdit.setText(result.getString("cep"));
                            }
                        }
                    }else Toast.makeText(context, response.getString("errorDesc"), Toast.LENGTH_SHORT).show();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }




}
