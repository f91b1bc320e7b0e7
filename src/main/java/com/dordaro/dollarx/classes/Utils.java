/*
 * Gathers shared constants and small static helpers: request and result codes, preference and JSON
 * key names, input masks and the server's endpoint URLs, plus blocking HTTP GET readers, progress
 * dialog show and hide, a Facebook login check and money rounding. Each reader opens an
 * HttpURLConnection, issues a GET and reads the response body. GetDoubleFromAPI and
 * GetStringFromAPI read only the first line, while API_Execute goes through GetJSONFromAPI to read
 * the whole body as JSON and turns failures into null. These calls do network I/O on the calling
 * thread, so callers must run them off the Android main thread.
 */
package com.dordaro.dollarx.classes;

import android.app.ProgressDialog;

import com.facebook.AccessToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils
{
    /**
     * Variables
     */
    // Codes
    public static final int MAIN_RESULT_CODE        = 0;
    public static final int REGISTER_RESULT_CODE    = 1;
    public static final int LOGIN_RESULT_CODE       = 2;
    public static final int FILE_UPLOAD_CODE        = 3;
    public static final int PERMISSION_CODE         = 4;
    public static final int TRANSACTION_CODE        = 6;

    public static final String LOGIN_DATA     = "LoginData";
    public static final String EMAIL_KEY      = "email";
    public static final String HASH_KEY       = "hash";

    public static final String USER_NAME_KEY      = "name";
    /**
     * Same text as EMAIL_KEY, and USER_CPF_CNPJ_KEY matches TRANSACTION_CPF_KEY; constants with
     * equal values are interchangeable wherever they serve as keys.
     */
    public static final String USER_EMAIL_KEY     = "email";
    public static final String USER_CPF_CNPJ_KEY  = "cpf";
    public static final String USER_PASS_KEY      = "password";
    public static final String USER_PHONE_KEY     = "telefone";
    public static final String USER_POSTAL_KEY    = "cep";
    public static final String USER_ADDRESS_KEY   = "endereco";
    public static final String USER_NUMBER_KEY    = "numero";
    public static final String USER_STATE_KEY     = "estado";
    public static final String USER_CITY_KEY      = "cidade";
    public static final String USER_COUNTRY_KEY   = "pais";
    public static final String USER_BIRTHDATE_KEY = "dataNasc";

    public static final String TRANSFER_DATA  = "TransferData";

    // Masks
    public static final String AGENCY_MASK         = "9999";
    public static final String AGENCY_DIGIT_MASK   = "%";
    public static final String ACCOUNT_DIGIT_MASK  = "9";
    public static final String STATE_MASK          = "UU";
    public static final String CEP_MASK            = "NNNNN-NNN";



    public static final String TRANSACTION_ID_KEY         = "id";
    public static final String TRANSACTION_DATE_KEY       = "created_at";
    public static final String TRANSACTION_REAL_KEY       = "total";
    public static final String TRANSACTION_DOLLAR_KEY     = "valor";
    public static final String TRANSACTION_DOLLAR_VALUE   = "valorDollar";
    public static final String TRANSACTION_PAYMENT_METHOD_KEY      = "pagamento";
    public static final String TRANSACTION_STATUS_KEY      = "status";
    public static final String TRANSACTION_NAME_KEY      = "nome";
    public static final String TRANSACTION_CPF_KEY        = "cpf";
    public static final String TRANSACTION_EMAIL_KEY      = "emailBeneficiario";
    public static final String TRANSACTION_BANK_KEY       = "banco";
    public static final String TRANSACTION_AGENCY_KEY     = "agencia";
    public static final String TRANSACTION_AGENCY_DIGIT_KEY    = "digAgencia";
    public static final String TRANSACTION_ACCOUNT_KEY    = "conta";
    public static final String TRANSACTION_ACCOUNT_DIGIT_KEY   = "digConta";

    // API
    // Base Url
    public static final String AVA_URL              = "http://203.0.113.10/";
    /**
     * Both base URLs alias AVA_URL, so changing AVA_URL moves every endpoint and page link below.
     */
    public static final String API_BASE_URL         = AVA_URL;
    public static final String API_DOLLARX_URL      = AVA_URL;
    public static final String API_RESULT_KEY             = "result";
    public static final String API_ERR_NUM_KEY            = "errorNum";
    public static final String API_ERR_DESC_KEY           = "errorDesc";
    public static final String API_HASH_KEY               = "hash";
    public static final String API_BASE_TAXES_URL      = API_BASE_URL + "api/precos.php";
    /**
     * URLs ending in = expect the caller to append the query value directly; for example,
     * API_BRL_URL + 100 ends in simular?valor=100.
     */
    public static final String API_TAXES_URL           = API_BASE_URL + "simularJuros?valor=";
    public static final String API_BRL_URL             = API_BASE_URL + "simular?valor=";
    public static final String API_HASH_URL            = API_DOLLARX_URL + "api/hashverify.php?email=";
    public static final String API_LOGIN_URL           = API_DOLLARX_URL + "api/login.php?email=";
    public static final String API_VERSION_URL         = API_DOLLARX_URL + "api/androidminimumversion.php";
    public static final String API_CHANGE_PASS_URL     = API_DOLLARX_URL + "api/changepassword.php?email=";
    public static final String API_REGISTER_URL        = API_DOLLARX_URL + "api/signup.php?email=";
    public static final String API_RECOVERY_URL        = API_DOLLARX_URL + "api/forgot.php?email=";
    public static final String API_NEW_TRANSACTION_URL = API_DOLLARX_URL + "api/newtransacao.php?email=";
    public static final String API_TRANSACTIONS_URL    = API_DOLLARX_URL + "api/transacoes.php?email=";
    public static final String API_PROFILE_URL         = API_DOLLARX_URL + "api/userinfo.php?email=";
    public static final String API_PROFILE_REFRESH_URL = API_DOLLARX_URL + "api/userupdate.php?email=";


    // Urls
    public static final String ABOUT_URL      = AVA_URL + "quem-somos";
    public static final String TAXES_URL      = AVA_URL + "valores";
    public static final String TERMS_URL      = AVA_URL + "politica-de-privacidade";

    // Keys
    public static final String URL_KEY     = "url";
    public static final String DOLLARX_STATUS_KEY = "statusDollarx";
    public static final String DOLLARS_KEY        = "dollars";



    public static boolean fbIsLoggedIn()
    {
        // True when the Facebook SDK holds a current access token.
        return (AccessToken.getCurrentAccessToken() != null);
    }

    public static Double GetDoubleFromAPI(URL url) throws IOException
    {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
        // try-with-resources closes the reader even when parsing throws.
        try (BufferedReader bf = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {

            String str = bf.readLine();
            // Converts a comma-decimal number: "1.234,56" loses its dot to become "1234,56", then
            // the comma turns into a point, giving "1234.56", which parses as 1234.56. The order
            // matters, because swapping the two steps would delete the decimal point as well.
            str = str.replaceAll("\\.", "");
            str = str.replaceAll(",", ".");

            // Non-numeric text throws NumberFormatException, which is unchecked and not caught
            // here.
            return Double.parseDouble(str);
        }
    }

    public static String GetStringFromAPI(URL url) throws IOException
    {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
        try (BufferedReader bf = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
            // Returns only the first line of the body; any later lines are dropped.
            return bf.readLine();
        }
    }

    private static JSONObject GetJSONFromAPI(URL url) throws IOException
    {
        JSONObject json = null;
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();

        conn.setRequestMethod("GET");

        StringBuilder sb = new StringBuilder();
        try (BufferedReader bff = new BufferedReader(new InputStreamReader(conn.getInputStream())))
        {
            String line;

            while ((line = bff.readLine()) != null)
            {
                // Keeps line breaks so the JSON text reaches the parser intact.
                sb.append(line).append('\n');
            }
        }

        String stream = sb.toString();

        try
        {
            json = new JSONObject(stream);
        }
        catch (JSONException e)
        {
            // A body that isn't a JSON object is logged, and null is returned instead of throwing.
            e.printStackTrace();
        }

        return json;
    }

    public static JSONObject API_Execute(URL... url)
    {
        JSONObject json = null;
        try
        {
            // Only the first URL is used; further arguments are ignored, and a call with none
            // throws ArrayIndexOutOfBoundsException.
            json = GetJSONFromAPI(url[0]);
        }
        catch (IOException e)
        {
            // Network failures also become null, so callers must null-check before reading keys
            // such as API_RESULT_KEY.
            e.printStackTrace();
        }

        return json;
    }

    public static void DialogShow(ProgressDialog dialog, String title, String message)
    {
        dialog.setTitle(title);
        dialog.setMessage(message);
        // Must run on the UI thread, like any Android view change.
        dialog.show();
    }

    public static void DialogHide(ProgressDialog dialog)
    {
        dialog.dismiss();
    }

    public static double round(double value) {
        // valueOf goes through the double's shortest decimal text, so 2.675 is rounded as written:
        // HALF_UP gives 2.68, and -1.005 gives -1.01, since halves round away from zero.
        BigDecimal bigDecimal = BigDecimal.valueOf(value);
        bigDecimal = bigDecimal.setScale(2, RoundingMode.HALF_UP);

        return bigDecimal.doubleValue();
    }

}
