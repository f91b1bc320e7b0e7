// Stand-in for material-stepper's VerificationError: the error a Step's verifyStep() returns.
package com.stepstone.stepper;

public class VerificationError {
    private final String message;

    public VerificationError(String errorMessage) {
        message = errorMessage;
    }

    public String getErrorMessage() {
        return message;
    }
}
