// Stand-in for the Facebook SDK's LoginManager: signs nobody in (logins report onCancel) unless a test set an account.
// Test hook: setTestAccount(...) below. Only tests call it; nothing in the app does.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

public class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();
    private static String[] account;
    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    /**
     * TEST HOOK: the account the next logins succeed with (a null id: logins are cancelled again).
     * Also signs out the current token, so each test starts signed out.
     */
    public static void setTestAccount(String id, String name, String email) {
        account = id == null ? null : new String[]{id, name, email};
        AccessToken.setCurrentAccessToken(null);
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    /** Answers on the main looper: onSuccess with the test account's token, else onCancel. */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        String[] a = account;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (a == null) {
                if (callback != null) callback.onCancel();
                return;
            }
            AccessToken token = new AccessToken(a[0], a[1], a[2]);
            AccessToken.setCurrentAccessToken(token);
            if (callback != null) callback.onSuccess(new LoginResult(token));
        });
    }
}
