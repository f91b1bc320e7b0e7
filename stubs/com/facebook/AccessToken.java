// Stand-in for the Facebook SDK's AccessToken: the signed-in stand-in account (see login.LoginManager).
package com.facebook;

public final class AccessToken {
    private static AccessToken current;
    final String userId, name, email;

    public AccessToken(String userId, String name, String email) {
        this.userId = userId;
        this.name = name;
        this.email = email;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken token) {
        current = token;
    }
}
