/*
 * Bean holding a user's name and email, plus the flag fb and the string fbId. Each getter and
 * setter only reads or writes its own field, with no checks.
 */
package com.dordaro.dollarx.classes;

public class User {
    private String name;
    private String email;
    private boolean fb;
    private String fbId;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public boolean isFb() {
        return fb;
    }

    public void setFb(boolean fb) {
        this.fb = fb;
    }

    public String getFbId() {
        return fbId;
    }

    public void setFbId(String fbId) {
        this.fbId = fbId;
    }
}
