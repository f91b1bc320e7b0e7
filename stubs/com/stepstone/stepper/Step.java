// Stand-in for material-stepper's Step: a page of a StepperLayout (implemented by a Fragment).
package com.stepstone.stepper;

import androidx.annotation.NonNull;

public interface Step {
    VerificationError verifyStep();

    void onSelected();

    void onError(@NonNull VerificationError error);
}
