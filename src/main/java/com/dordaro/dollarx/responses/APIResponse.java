/*
 * Gson model for the API's common reply shape: a boolean result flag, a numeric error code and an
 * error description, each mapped from its JSON key by @SerializedName.
 */
package com.dordaro.dollarx.responses;

import com.google.gson.annotations.SerializedName;

public class APIResponse {

    @SerializedName("result")
    private boolean result;
    @SerializedName("errorNum")
    private int errorNum;
    @SerializedName("errorDesc")
    private String errorDesc;

    /**
     * Package-private, but Gson still builds instances through reflection.
     */
    APIResponse() {}

    public boolean isResult() {
        return result;
    }

    public void setResult(boolean result) {
        this.result = result;
    }

    public int getErrorNum() {
        return errorNum;
    }

    public void setErrorNum(int errorNum) {
        this.errorNum = errorNum;
    }

    public String getErrorDesc() {
        return errorDesc;
    }

    public void setErrorDesc(String errorDesc) {
        this.errorDesc = errorDesc;
    }
}
