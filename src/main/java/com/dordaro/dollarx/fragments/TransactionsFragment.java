/*
 * Fetches the signed-in user's transaction history from the server and shows it as a list.
 * Credentials saved under "LoginData" are URL-encoded into a query string and handed to a
 * background task. That task runs the request off the main thread, then hides the progress bar
 * back on the main thread and turns each element of the response's "result" array into a
 * Transaction for a TransactionsAdapter. The request is sent when the view is created and again on
 * every resume, so the list is rebuilt from current server data. Failures end in a short toast
 * instead of an exception.
 */
package com.dordaro.dollarx.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dordaro.dollarx.R;
import com.dordaro.dollarx.adapters.TransactionsAdapter;
import com.dordaro.dollarx.classes.Transaction;
import com.dordaro.dollarx.classes.Utils;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransactionsFragment extends Fragment {

    /**
     * Kept so the task's onPostExecute can still find the RecyclerView after onCreateView has
     * returned.
     */
    View rootView;
    /**
     * Taken from the inflated view and used by the task for toasts and the layout manager.
     */
    private Context context;
    private ProgressBar loading;

    public TransactionsFragment() {}

    public static TransactionsFragment newInstance() {
        return new TransactionsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_transactions, container, false);
        context = rootView.getContext();

        loading = rootView.findViewById(R.id.transactions_loading);

        // A missing email or hash falls back to the string "0", so a request is still sent and the
        // server's reply decides the outcome.
        SharedPreferences sharedPref = getActivity().getSharedPreferences("LoginData", Context.MODE_PRIVATE);
        String email = sharedPref.getString("email", "0");
        String hash =  sharedPref.getString("hash", "0");

        try {
            // Both values go through URLEncoder so that characters such as "+" or "&" in an email
            // cannot break the query string.
            URL url = new URL("http://203.0.113.10/api/transacoes.php?email=" + URLEncoder.encode(email, "UTF-8")
                    + "&hash=" + URLEncoder.encode(hash, "UTF-8"));
            // AsyncTask runs the network call on a background thread and delivers the result to
            // onPostExecute on the main thread.
            new TransactionsTask().execute(url);
        } catch (MalformedURLException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            // Preferences are read again here instead of being cached, so a login change made
            // while the fragment was paused is picked up.
            SharedPreferences sharedPref = getActivity().getSharedPreferences("LoginData", Context.MODE_PRIVATE);
            String email = sharedPref.getString("email", "0");
            String hash =  sharedPref.getString("hash", "0");
            URL url = new URL("http://203.0.113.10/api/transacoes.php?email=" + URLEncoder.encode(email, "UTF-8")
                    + "&hash=" + URLEncoder.encode(hash, "UTF-8"));
            new TransactionsTask().execute(url);
        }
        catch (MalformedURLException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * An AsyncTask object can be executed only once, so every request builds a new instance.
     */
    private class TransactionsTask extends AsyncTask<URL, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(URL... urls) {
            // A null return is treated in onPostExecute as a server failure.
            return Utils.API_Execute(urls);
        }

        @Override
        protected void onPostExecute(JSONObject json){

            // Hidden first so the spinner stops in every outcome, including both error paths.
            loading.setVisibility(View.GONE);

            if(json == null) {
                Toast.makeText(context,
                        context.getString(R.string.server_err),
                        Toast.LENGTH_SHORT).show();
            } else {

                ArrayList<Transaction> transactionsArray = new ArrayList<>();

                try {
                    // getInt throws JSONException when the key is absent, which lands in the catch
                    // below and shows the fetch error.
                    int errorCode = json.getInt("errorNum");

                    if(errorCode == 0) {

                        JSONArray result = json.getJSONArray("result");

                        for (int i = 0; i < result.length(); i++) {
                            JSONObject jsonObject = result.getJSONObject(i);
                            // One Transaction is appended per element, so index i in the list
                            // always matches index i in the JSON array.
                            transactionsArray.add(new Transaction());

                            // Each get call here throws JSONException when its key is missing,
                            // which abandons the whole list and shows the fetch error toast.
                            transactionsArray.get(i).setId(jsonObject.getInt("id"));

                            // the value comes in cents; insert the decimal point before the last two digits
                            String aux = jsonObject.getString("valor");
                            // Padding keeps two cents digits for the split below: "5" becomes
                            // "05", then ".05", which parses to 0.05, while "12345" becomes
                            // "123.45".
                            if (aux.length() == 1)
                                aux = "0" + aux;
                            if (aux.length() > 1) {
                                aux = aux.substring(0, aux.length() - 2) + "." + aux.substring(aux.length() - 2);
                            }
                            transactionsArray.get(i).setSentValueDollar(Double.parseDouble(aux));
                            transactionsArray.get(i).setSentValueReal(jsonObject.getDouble("total"));
                            transactionsArray.get(i).setPaymentType(jsonObject.getString("pagamento"));
                            transactionsArray.get(i).setPaymentStatus(jsonObject.getString("status"));
                            transactionsArray.get(i).setDollarxStatus(jsonObject.getString("statusDollarx"));
                            transactionsArray.get(i).setValueDollar(jsonObject.getDouble("valorDollar"));
                            transactionsArray.get(i).setReceiverName(jsonObject.getString("nome"));
                            transactionsArray.get(i).setReceiverEmail(jsonObject.getString("emailBeneficiario"));
                            transactionsArray.get(i).setReceiverCPF(jsonObject.getString("cpf"));
                            transactionsArray.get(i).setReceiverBank(jsonObject.getString("banco"));
                            transactionsArray.get(i).setReceiverAgency(jsonObject.getString("agencia"));
                            transactionsArray.get(i).setReceiverAgencyDigit(jsonObject.getString("digAgencia"));
                            transactionsArray.get(i).setReceiverAccount(jsonObject.getString("conta"));
                            transactionsArray.get(i).setReceiverAccountDigit(jsonObject.getString("digConta"));
                            transactionsArray.get(i).setReceiverAccountType(jsonObject.getString("tipoConta"));
                            transactionsArray.get(i).setComprovante(jsonObject.getString("comprovanteDollarx"));
                            // The ParseException is caught per item, so one bad date neither drops
                            // the transaction nor stops the loop.
                            try {
                                transactionsArray.get(i).setDate(jsonObject.getString("created_at"));
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }

                        // The layout manager and adapter are set anew on each successful response,
                        // replacing any list shown before.
                        RecyclerView recyclerview = rootView.findViewById(R.id.recyclerview);

                        // define LayoutManager e configurações visuais
                        recyclerview.setLayoutManager(new LinearLayoutManager(context));

                        // define Adapter para a RecyclerView / inicializa Adapter
                        recyclerview.setAdapter(new TransactionsAdapter(getActivity(), transactionsArray));
                    } else {
                        // A non-zero errorNum means the server rejected the request, so no list is
                        // built.
                        Toast.makeText(context,
                                context.getString(R.string.transactions_fetch_err),
                                Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(context, context.getString(R.string.transactions_fetch_err), Toast.LENGTH_SHORT).show();
                }

            }
        }
    }
}
