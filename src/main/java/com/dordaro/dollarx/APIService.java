/*
 * Declares the HTTP endpoints that Retrofit turns into Call objects. A caller such as
 * LoginActivity builds a Retrofit instance with a Gson converter, creates this interface and
 * enqueues the returned Call. The favorites, new-favorite and deposit queries identify the user by
 * email plus the hash stored after login. getLogin sends email and password and yields that hash.
 */
package com.dordaro.dollarx;

import com.dordaro.dollarx.classes.FileUpload;
import com.dordaro.dollarx.classes.SupportMessage;
import com.dordaro.dollarx.responses.APIResponse;
import com.dordaro.dollarx.responses.FavoriteResponse;
import com.dordaro.dollarx.responses.LoginResponse;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

public interface APIService {

    @GET("api/favorites.php")
    Call<FavoriteResponse> listFavorite(
            @Query("email") String email,
            @Query("hash") String hash);

    /**
     * All eleven values go out as query parameters of one GET request, and Retrofit leaves out any
     * parameter whose value is null.
     */
    @GET("api/newfavorite.php")
    Call<APIResponse> newFavorite(
            @Query("email") String email,
            @Query("hash") String hash,
            @Query("nome") String nome, // nome favorecido
            @Query("emailbeneficiario") String eMail, // email favorecido
            @Query("cpf") String cpf,
            @Query("banco") String bank,
            @Query("agencia") String agency,
            @Query("digagencia") String agencyDig,
            @Query("conta") String acc,
            @Query("digconta") String accDig,
            @Query("tipoconta") String accType
    );

    @GET("api/transacaodeposito.php")
    Call<APIResponse> transactionDeposit(
            @Query("email") String email,
            @Query("hash") String hash,
            @Query("transacao") int transactionId
    );

    @GET("api/login.php")
    Call<LoginResponse> getLogin(
            @Query("email") String email,
            @Query("password") String password
    );

    /**
     * The transfer id travels as its own text part next to the file part, so the caller must wrap
     * both in RequestBody and MultipartBody.Part before calling.
     */
    @Multipart
    @POST("uploadcomprovante")
    Call<FileUpload> uploadFile(
            @Part("idTransferencia") RequestBody id,
            @Part MultipartBody.Part file
    );

    /**
     * The message object is serialized by the Retrofit converter as the request body, and the
     * reply comes back as a raw, unparsed ResponseBody.
     */
    @POST("suporte-enviar")
    Call<ResponseBody> postSupport(
            @Body SupportMessage supportMessage
    );

}
