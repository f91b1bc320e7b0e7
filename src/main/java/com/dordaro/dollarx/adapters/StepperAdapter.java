/*
 * Supplies the two pages of a step-by-step form to the stepstone stepper library. createStep
 * builds a fragment for a position, and getViewModel sets that page's button labels and
 * visibility. getCount fixes the count at two, so the library asks only for positions 0 and 1.
 */
package com.dordaro.dollarx.adapters;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.dordaro.dollarx.R;
import com.dordaro.dollarx.stepper.FirstStepFragment;
import com.dordaro.dollarx.stepper.SecondStepFragment;
import com.stepstone.stepper.Step;
import com.stepstone.stepper.adapter.AbstractFragmentStepAdapter;
import com.stepstone.stepper.viewmodel.StepViewModel;

public class StepperAdapter extends AbstractFragmentStepAdapter {

    /**
     * Changing this needs matching cases in both createStep and getViewModel.
     */
    private static final int NUMBER_STEPS = 2;

    public StepperAdapter(FragmentManager fragmentManager, Context context) {
        super(fragmentManager, context);
    }

    @Override
    public Step createStep(int position) {
        Step step;
        Bundle b = new Bundle();

        switch (position) {
            case 0: {
                FirstStepFragment first = new FirstStepFragment();
                // Each step fragment receives its own position in a Bundle, under a key that
                // differs per step.
                b.putInt("step1", position);
                first.setArguments(b);
                step = first;
                break;
            }
            case 1: {
                SecondStepFragment second = new SecondStepFragment();
                b.putInt("step2", position);
                second.setArguments(b);
                step = second;
                break;
            }

            // Any other position falls back to a first-step fragment, so the method never returns
            // null.
            default: {
                FirstStepFragment first = new FirstStepFragment();
                b.putInt("step1", position);
                first.setArguments(b);
                step = first;
                break;
            }
        }

        return step;
    }

    @Override
    public int getCount() {
        return NUMBER_STEPS;
    }

    @Override
    public StepViewModel getViewModel(int position) {
        // Sets the title and button labels for each step
        StepViewModel.Builder builder = new StepViewModel.Builder(context);
        switch (position) {
            case 0:
                // First page: no back button, and the end button carries the next label.
                builder
                        .setTitle("")
                        .setBackButtonVisible(false)
                        .setEndButtonLabel(R.string.next);
                break;
            case 1:
                // Last page: the back button is labelled previous and the end button complete.
                // Positions outside 0 and 1 keep the builder defaults.
                builder
                        .setTitle("")
                        .setEndButtonLabel(R.string.complete)
                        .setEndButtonVisible(true)
                        .setBackButtonLabel(R.string.previous);
                break;
        }

        return builder.create();
    }

}
