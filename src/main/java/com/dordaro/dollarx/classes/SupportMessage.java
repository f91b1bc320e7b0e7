/*
 * Carries a support request's name, message and email. The class exposes only setters.
 */
package com.dordaro.dollarx.classes;

public class SupportMessage {
    private String name;
    private String message;
    private String email;

    public void setName(String name) {
        this.name = name;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
