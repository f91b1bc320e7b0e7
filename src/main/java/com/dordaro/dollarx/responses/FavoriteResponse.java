/*
 * Gson model for a reply whose "result" is a list of FavoriteResult entries, together with an
 * error code and description.
 */
package com.dordaro.dollarx.responses;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FavoriteResponse {

    @SerializedName("result")
    @Expose
    private List<FavoriteResult> result = null;
    @SerializedName("errorNum")
    @Expose
    private String errorNum;
    @SerializedName("errorDesc")
    @Expose
    private String errorDesc;

    public List<FavoriteResult> getResult() {
        return result;
    }

    public void setResult(List<FavoriteResult> result) {
        this.result = result;
    }

    public String getErrorNum() {
        return errorNum;
    }

    public void setErrorNum(String errorNum) {
        this.errorNum = errorNum;
    }

    public String getErrorDesc() {
        return errorDesc;
    }

    public void setErrorDesc(String errorDesc) {
        this.errorDesc = errorDesc;
    }

}
