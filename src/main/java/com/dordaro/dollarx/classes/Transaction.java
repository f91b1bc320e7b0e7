/*
 * Holds one money transfer as a Serializable value, so it can travel in an Intent extra: id and
 * date, dollar and real amounts, payment and status texts, and the receiver's bank details. The
 * date is kept as a Date. setDate(String) parses a server timestamp and getDate renders it as
 * day/month/year text, so writing and reading use different patterns. Most fields are plain
 * get/set properties. The short constructor fills only the fields a list needs, leaving receiver
 * data, valueDollar and comprovante null.
 */
package com.dordaro.dollarx.classes;

import android.text.format.DateFormat;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Transaction implements Serializable {

    //Sent Data
    private int id;
    /**
     * Stored as a Date, not as text, so setDate and getDate can use different formats; it stays
     * null until a setDate call succeeds.
     */
    private Date date;

    // Transaction Data
    private Double sentValueDollar; // valor
    private String paymentType; // forma de pagamento
    private String paymentStatus; // status
    private String dollarxStatus; // status dollarx

    // Receiver Data
    private String receiverName;
    private String receiverCPF;
    private String receiverEmail;
    private String receiverBank;
    private String receiverAgency;
    private String receiverAccount;
    private String receiverAgencyDigit;
    private String receiverAccountDigit;
    private String receiverAccountType;

    // Tax Data
    private Double sentValueReal; // total
    /**
     * Neither constructor sets it; only setValueDollar fills it.
     */
    private Double valueDollar;

    // Transfer
    private String comprovante;

    /**
     * Leaves every object field null and id at zero; callers fill it through the setters.
     */
    public Transaction(){}

    /**
     * sentValueReal is a primitive here and is autoboxed into the Double field, so it is never
     * null after this constructor, unlike sentValueDollar.
     */
    public Transaction(int id, String date, Double sentValueDollar, String paymentType, String paymentStatus, String dollarxStatus, double sentValueReal){
        this.id = id;
        this.sentValueDollar = sentValueDollar;
        this.paymentType = paymentType;
        this.paymentStatus = paymentStatus;
        this.dollarxStatus = dollarxStatus;
        this.sentValueReal = sentValueReal;
        // A timestamp that doesn't match the pattern is only logged; the object is still built,
        // with date left null.
        try {
            setDate(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDate() {
        // Uses Android's DateFormat with a day-only pattern, so the stored time of day is dropped
        // from the text.
        return DateFormat.format("dd/MM/yyyy", this.date).toString();
    }

    public void setDate(String date) throws ParseException {
        // Expects yyyy-MM-dd HH:mm:ss, read in the device's default locale and time zone; text in
        // any other layout throws ParseException.
        this.date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(date);
    }

    public void setDate() {
        // Stamps the current device time, without parsing.
        this.date = Calendar.getInstance().getTime();
    }

    public Double getSentValueDollar() {
        return sentValueDollar;
    }

    public void setSentValueDollar(Double sentValueDollar) {
        this.sentValueDollar = sentValueDollar;
    }

    public String getPaymentType() {
        return paymentType;
    }

    public void setPaymentType(String paymentType) {
        this.paymentType = paymentType;
    }

    public String getPaymentStatus() {
        return paymentStatus;
    }

    public void setPaymentStatus(String paymentStatus) {
        this.paymentStatus = paymentStatus;
    }

    public String getDollarxStatus() {
        return dollarxStatus;
    }

    public void setDollarxStatus(String dollarxStatus) {
        this.dollarxStatus = dollarxStatus;
    }

    public String getReceiverName() {
        return receiverName;
    }

    public void setReceiverName(String receiverName) {
        this.receiverName = receiverName;
    }

    public String getReceiverCPF() {
        return receiverCPF;
    }

    public void setReceiverCPF(String receiverCPF) {
        this.receiverCPF = receiverCPF;
    }

    public String getReceiverEmail() {
        return receiverEmail;
    }

    public void setReceiverEmail(String receiverEmail) {
        this.receiverEmail = receiverEmail;
    }

    public String getReceiverBank() {
        return receiverBank;
    }

    public void setReceiverBank(String receiverBank) {
        this.receiverBank = receiverBank;
    }

    public String getReceiverAgency() {
        return receiverAgency;
    }

    public void setReceiverAgency(String receiverAgency) {
        this.receiverAgency = receiverAgency;
    }

    public String getReceiverAccount() {
        return receiverAccount;
    }

    public void setReceiverAccount(String receiverAccount) {
        this.receiverAccount = receiverAccount;
    }

    public String getReceiverAgencyDigit() {
        return receiverAgencyDigit;
    }

    public void setReceiverAgencyDigit(String receiverAgencyDigit) {
        this.receiverAgencyDigit = receiverAgencyDigit;
    }

    public String getReceiverAccountDigit() {
        return receiverAccountDigit;
    }

    public void setReceiverAccountDigit(String receiverAccountDigit) {
        this.receiverAccountDigit = receiverAccountDigit;
    }

    public String getReceiverAccountType() {
        return receiverAccountType;
    }

    public void setReceiverAccountType(String receiverAccountType) {
        this.receiverAccountType = receiverAccountType;
    }

    public Double getSentValueReal() {
        return sentValueReal;
    }

    public void setSentValueReal(Double sentValueReal) {
        this.sentValueReal = sentValueReal;
    }

    public Double getValueDollar() {
        return valueDollar;
    }

    public void setValueDollar(Double valueDollar) {
        this.valueDollar = valueDollar;
    }

    public String getComprovante() {
        return comprovante;
    }

    public void setComprovante(String comprovante) {
        this.comprovante = comprovante;
    }

    @Override
    public String toString() {
        // Lists every field; date appears in Date's own default text form, not the dd/MM/yyyy of
        // getDate.
        return "Transaction{" +
                "id=" + id +
                ", date=" + date +
                ", sentValueDollar=" + sentValueDollar +
                ", paymentType='" + paymentType + '\'' +
                ", paymentStatus='" + paymentStatus + '\'' +
                ", dollarxStatus='" + dollarxStatus + '\'' +
                ", receiverName='" + receiverName + '\'' +
                ", receiverCPF='" + receiverCPF + '\'' +
                ", receiverEmail='" + receiverEmail + '\'' +
                ", receiverBank='" + receiverBank + '\'' +
                ", receiverAgency='" + receiverAgency + '\'' +
                ", receiverAccount='" + receiverAccount + '\'' +
                ", receiverAgencyDigit='" + receiverAgencyDigit + '\'' +
                ", receiverAccountDigit='" + receiverAccountDigit + '\'' +
                ", receiverAccountType='" + receiverAccountType + '\'' +
                ", sentValueReal=" + sentValueReal +
                ", valueDollar=" + valueDollar +
                ", comprovante='" + comprovante + '\'' +
                '}';
    }
}
