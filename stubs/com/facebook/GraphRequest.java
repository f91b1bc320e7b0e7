// Stand-in for the Facebook SDK's GraphRequest: a "me" request answered from the token's account, on the main looper.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken token;
    private final GraphJSONObjectCallback callback;

    private GraphRequest(AccessToken token, GraphJSONObjectCallback callback) {
        this.token = token;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    /** Ignored: the answer always holds "name" and "email". */
    public void setParameters(Bundle parameters) {}

    public void executeAsync() {
        JSONObject me = new JSONObject();
        try {
            if (token != null) me.put("name", token.name).put("email", token.email);
        } catch (JSONException ignored) {
        }
        if (callback != null)
            new Handler(Looper.getMainLooper()).post(() -> callback.onCompleted(me, new GraphResponse()));
    }
}
