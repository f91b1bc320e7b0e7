/*
 * Hosts the multi-step transfer flow in a StepperLayout. Its pages come from a StepperAdapter
 * built on this fragment's child fragment manager, so the step fragments live inside this one. The
 * fragment registers itself as the stepper's listener and answers completion, verification errors
 * and step changes with short toasts.
 */
package com.dordaro.dollarx.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.dordaro.dollarx.R;
import com.dordaro.dollarx.adapters.StepperAdapter;
import com.stepstone.stepper.StepperLayout;
import com.stepstone.stepper.VerificationError;

public class TransferFragment extends Fragment implements StepperLayout.StepperListener {

    /**
     * Saved in onCreateView so the listener callbacks can show toasts.
     */
    private Context context;

    public TransferFragment() {}

    public static TransferFragment newInstance() {
        return new TransferFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_transfer, container, false);
        context = view.getContext();

        StepperLayout stepperLayout = view.findViewById(R.id.stepperLayout);
        stepperLayout.setAdapter(new StepperAdapter(getChildFragmentManager(), context));
        stepperLayout.setListener(this);

        return view;
    }

    @Override
    public void onCompleted(View completeButton) {
        Toast.makeText(context, "onCompleted!", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onError(VerificationError verificationError) {
        // The error comes from a step whose verifyStep returned it and carries that step's
        // message.
        Toast.makeText(context, "onError! -> " + verificationError.getErrorMessage(), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onStepSelected(int newStepPosition) {
        Toast.makeText(context, "onStepSelected! -> " + newStepPosition, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onReturn() {}
}
