/*
 * Contact screen: a form sends a name, a description and the stored account email to the server
 * through a Retrofit APIService call. Two text views offer an email intent and copying whatsText's
 * text to the clipboard. SupportTask shows the loading dialog, calls sendSupportMessage on its
 * background thread, then clears the fields on success or shows a server-error toast otherwise.
 */
package com.dordaro.dollarx.activities;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.dordaro.dollarx.APIService;
import com.dordaro.dollarx.R;
import com.dordaro.dollarx.classes.SupportMessage;
import com.dordaro.dollarx.classes.Utils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class SupportActivity extends AppCompatActivity implements View.OnClickListener {

    private EditText editName;
    private EditText editDesc;
    private ProgressDialog loading;

    private TextView whatsText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support);

        ImageView back = findViewById(R.id.back_button);
        back.setOnClickListener(this);

        whatsText = findViewById(R.id.textview_whats);
        TextView emailText = findViewById(R.id.textview_email);

        whatsText.setOnClickListener(this);
        emailText.setOnClickListener(this);

        loading = new ProgressDialog(this);

        editName = findViewById(R.id.edit_name_support);
        editDesc = findViewById(R.id.edit_desc_support);
        Button send = findViewById(R.id.button_support);
        send.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.back_button:
                finish();
                break;

            case R.id.button_support:
                // Both fields must be non-empty; otherwise the tap does nothing and shows no
                // message.
                if (!editName.getText().toString().isEmpty() && !editDesc.getText().toString().isEmpty()) {
                    SharedPreferences preferences = getSharedPreferences("LoginData", MODE_PRIVATE);
                    SupportMessage supportMessage = new SupportMessage();
                    supportMessage.setName(editName.getText().toString());
                    supportMessage.setMessage(editDesc.getText().toString());
                    // The email comes from the "LoginData" preferences written at login or signup;
                    // if none is stored, "0" is sent.
                    supportMessage.setEmail(preferences.getString("email", "0"));
                    new SupportTask().execute(supportMessage);
                }
                break;

            case R.id.textview_email:

                Intent intent = new Intent(Intent.ACTION_SENDTO);
                // ACTION_SENDTO with a mailto: URI resolves only to apps that handle that scheme;
                // if there is none, the exception is caught and nothing visible happens.
                intent.setData(Uri.parse("mailto:support@mail.example?subject=Contato"));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                break;

            case R.id.textview_whats:
                // The toast appears before the copy; the clip label "whats" is only a description,
                // and the copied text is whatever whatsText currently shows.
                Toast.makeText(this, "Copiado!", Toast.LENGTH_SHORT).show();
                ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                ClipData clipData = ClipData.newPlainText("whats", whatsText.getText());
                clipboardManager.setPrimaryClip(clipData);
                break;
        }
    }

    /**
     * Builds a new lenient Gson and a new Retrofit instance on every send, with the response kept
     * as a raw ResponseBody. Returns false on IOException or a non-successful status.
     */
    private boolean sendSupportMessage(SupportMessage supportMessage) {
        Gson gson = new GsonBuilder()
                .setLenient()
                .create();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("http://203.0.113.10/")
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();

        APIService service = retrofit.create(APIService.class);
        Call<ResponseBody> call = service.postSupport(supportMessage);
        // Sent on the task's background thread, so the task ends when the server has answered
        try {
            Response<ResponseBody> response = call.execute();
            // isSuccessful is true for HTTP status 200 to 299; the body is not read, so any 2xx
            // response counts as sent.
            return response.isSuccessful();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private class SupportTask extends AsyncTask<SupportMessage, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            Utils.DialogShow(loading, getString(R.string.support), getString(R.string.sending));
        }

        @Override
        protected Boolean doInBackground(SupportMessage... supportMessages) {
            return sendSupportMessage(supportMessages[0]);
        }

        @Override
        protected void onPostExecute(Boolean sent) {
            Utils.DialogHide(loading);
            // On failure the typed name and description are kept, so the user can tap send again.
            if (!sent) {
                Toast.makeText(getApplicationContext(), getString(R.string.server_err), Toast.LENGTH_SHORT).show();
                return;
            }
            editName.setText("");
            editDesc.setText("");
        }

        @Override
        protected void onCancelled() {
            Utils.DialogHide(loading);
        }
    }
}
