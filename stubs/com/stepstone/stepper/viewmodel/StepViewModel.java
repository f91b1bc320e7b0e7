// Stand-in for material-stepper's StepViewModel: labels/visibility of a step's back and end buttons.
package com.stepstone.stepper.viewmodel;

import android.content.Context;

import androidx.annotation.StringRes;

public class StepViewModel {
    private final CharSequence backLabel, endLabel;
    private final boolean backVisible, endVisible;

    private StepViewModel(Builder b) {
        backLabel = b.backLabel;
        endLabel = b.endLabel;
        backVisible = b.backVisible;
        endVisible = b.endVisible;
    }

    /** null means the stepper's default label. */
    public CharSequence getBackButtonLabel() {
        return backLabel;
    }

    public CharSequence getEndButtonLabel() {
        return endLabel;
    }

    public boolean isBackButtonVisible() {
        return backVisible;
    }

    public boolean isEndButtonVisible() {
        return endVisible;
    }

    public static class Builder {
        private final Context context;
        private CharSequence backLabel, endLabel;
        private boolean backVisible = true, endVisible = true;

        public Builder(Context context) {
            this.context = context;
        }

        /** Accepted but not shown: this stand-in draws no step tabs. */
        public Builder setTitle(CharSequence title) {
            return this;
        }

        public Builder setBackButtonVisible(boolean visible) {
            backVisible = visible;
            return this;
        }

        public Builder setBackButtonLabel(@StringRes int label) {
            backLabel = context.getText(label);
            return this;
        }

        public Builder setEndButtonLabel(@StringRes int label) {
            endLabel = context.getText(label);
            return this;
        }

        public Builder setEndButtonVisible(boolean visible) {
            endVisible = visible;
            return this;
        }

        public StepViewModel create() {
            return new StepViewModel(this);
        }
    }
}
