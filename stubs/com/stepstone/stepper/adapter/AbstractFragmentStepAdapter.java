// Stand-in for material-stepper's AbstractFragmentStepAdapter: supplies Fragment steps and their button models.
package com.stepstone.stepper.adapter;

import android.content.Context;

import androidx.fragment.app.FragmentManager;

import com.stepstone.stepper.Step;
import com.stepstone.stepper.viewmodel.StepViewModel;

public abstract class AbstractFragmentStepAdapter {
    protected final Context context;
    private final FragmentManager fragmentManager;

    public AbstractFragmentStepAdapter(FragmentManager fm, Context context) {
        this.fragmentManager = fm;
        this.context = context;
    }

    /** Must return a Fragment implementing Step. */
    public abstract Step createStep(int position);

    public abstract int getCount();

    public StepViewModel getViewModel(int position) {
        return new StepViewModel.Builder(context).create();
    }

    /** The FragmentManager the StepperLayout shows the steps with. */
    public final FragmentManager getFragmentManager() {
        return fragmentManager;
    }
}
