/*
 * Gson model of one favorite entry in a backend reply. Each field is filled from the JSON key
 * named in its SerializedName, and the class has only getters, so values arrive through
 * deserialization.
 */
package com.dordaro.dollarx.responses;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class FavoriteResult {

    @SerializedName("nome")
    @Expose
    private String nome;
    @SerializedName("emailBeneficiario")
    @Expose
    private String emailBeneficiario;
    @SerializedName("cpf")
    @Expose
    private String cpf;
    /**
     * Every value is a String, so codes such as banco, agencia and conta keep any leading zeros
     * the JSON carries.
     */
    @SerializedName("banco")
    @Expose
    private String banco;
    @SerializedName("agencia")
    @Expose
    private String agencia;
    @SerializedName("digAgencia")
    @Expose
    private String digAgencia;
    @SerializedName("conta")
    @Expose
    private String conta;
    @SerializedName("digConta")
    @Expose
    private String digConta;
    @SerializedName("tipoConta")
    @Expose
    private String tipoConta;

    public String getNome() {
        return nome;
    }

    public String getEmailBeneficiario() {
        return emailBeneficiario;
    }

    public String getCpf() {
        return cpf;
    }

    public String getBanco() {
        return banco;
    }

    public String getAgencia() {
        return agencia;
    }

    public String getDigAgencia() {
        return digAgencia;
    }

    public String getConta() {
        return conta;
    }

    public String getDigConta() {
        return digConta;
    }

    public String getTipoConta() {
        return tipoConta;
    }
}
