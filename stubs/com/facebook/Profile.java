// Stand-in for the Facebook SDK's Profile: the profile of the current AccessToken's account.
package com.facebook;

public final class Profile {
    private final String id;

    private Profile(String id) {
        this.id = id;
    }

    public static Profile getCurrentProfile() {
        AccessToken token = AccessToken.getCurrentAccessToken();
        return token == null ? null : new Profile(token.userId);
    }

    public String getId() {
        return id;
    }
}
