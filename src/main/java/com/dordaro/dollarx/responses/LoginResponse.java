/*
 * Login reply: to whatever APIResponse holds, it adds the session hash read from the JSON key
 * "hash".
 */
package com.dordaro.dollarx.responses;

import com.google.gson.annotations.SerializedName;

public class LoginResponse extends APIResponse {

    @SerializedName("hash")
    private String hash;

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }
}
