// Stand-in for material-stepper's StepperLayout: shows an adapter's Fragment steps one at a time above a back/end button bar.
package com.stepstone.stepper;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.stepstone.stepper.adapter.AbstractFragmentStepAdapter;
import com.stepstone.stepper.viewmodel.StepViewModel;

/**
 * Stacks a content frame above a bar with a back button and an end button, and shows the adapter's
 * steps one at a time by adding or hiding their fragments in that frame. Unlike the library, which
 * pages steps in a ViewPager and draws a step indicator chosen through XML attributes, this stub
 * draws no indicator and reads no stepper attributes.
 */
public class StepperLayout extends LinearLayout {

    public interface StepperListener {
        void onCompleted(View completeButton);

        void onError(VerificationError verificationError);

        void onStepSelected(int newStepPosition);

        void onReturn();
    }

    public class OnNextClickedCallback {
        public void goToNextStep() {
            if (steps != null && current + 1 < steps.length) show(current + 1);
        }
    }

    public class OnCompleteClickedCallback {
        public void complete() {
            if (listener != null) listener.onCompleted(end);
        }
    }

    public class OnBackClickedCallback {
        public void goToPrevStep() {
            if (current > 0) show(current - 1);
            else if (listener != null) listener.onReturn();
        }
    }

    private static final String TAG = "stepper:";
    private final FrameLayout content;
    private final Button back, end;
    private AbstractFragmentStepAdapter adapter;
    private FragmentManager fm;
    private Step[] steps;
    private int current;
    private StepperListener listener;

    public StepperLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        content = new FrameLayout(context);
        content.setId(View.generateViewId());
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        LinearLayout bar = new LinearLayout(context);
        back = new Button(context);
        end = new Button(context);
        bar.addView(back);
        bar.addView(new View(context), new LayoutParams(0, 0, 1f));
        bar.addView(end);
        addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        back.setOnClickListener(v -> onBack());
        end.setOnClickListener(v -> onEnd());
    }

    public void setListener(StepperListener listener) {
        this.listener = listener;
    }

    /** Shows step 0. Steps left in the FragmentManager by an earlier view (their container is gone) are dropped. */
    public void setAdapter(AbstractFragmentStepAdapter stepAdapter) {
        adapter = stepAdapter;
        fm = stepAdapter.getFragmentManager();
        steps = new Step[stepAdapter.getCount()];
        FragmentTransaction t = fm.beginTransaction();
        for (Fragment f : fm.getFragments())
            if (f.getTag() != null && f.getTag().startsWith(TAG)) t.remove(f);
        t.commitNowAllowingStateLoss();
        if (steps.length > 0) show(0);
    }

    private void show(int pos) {
        if (fm.isDestroyed()) return;
        if (steps[pos] == null) steps[pos] = adapter.createStep(pos);
        Fragment f = (Fragment) steps[pos];
        FragmentTransaction t = fm.beginTransaction();
        for (Step s : steps)
            if (s != null && s != f && ((Fragment) s).isAdded()) t.hide((Fragment) s);
        if (f.isAdded()) t.show(f);
        else t.add(content.getId(), f, TAG + pos);
        // Synchronous also before attachment: the child manager then only creates the fragment and
        // builds its view later, once the parent's view (holding our container) exists.
        t.commitNowAllowingStateLoss();
        current = pos;
        StepViewModel vm = adapter.getViewModel(pos);
        CharSequence label = vm.getBackButtonLabel();
        // The fallback labels here are fixed Portuguese strings, whereas the library takes its
        // default button labels from its own string resources.
        back.setText(label != null ? label : "Voltar");
        back.setVisibility(vm.isBackButtonVisible() ? VISIBLE : GONE);
        label = vm.getEndButtonLabel();
        end.setText(label != null ? label : pos == steps.length - 1 ? "Concluir" : "Próximo");
        end.setVisibility(vm.isEndButtonVisible() ? VISIBLE : GONE);
        if (f.getView() != null) {
            selected(pos);
            return;
        }
        fm.registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(FragmentManager m, Fragment g, View v, Bundle state) {
                if (g != f) return;
                m.unregisterFragmentLifecycleCallbacks(this);
                if (current == pos && steps[pos] == f) selected(pos);
            }
        }, false);
    }

    private void selected(int pos) {
        steps[pos].onSelected();
        if (listener != null) listener.onStepSelected(pos);
    }

    private void onEnd() {
        if (steps == null) return;
        Step step = steps[current];
        VerificationError error = step.verifyStep();
        if (error != null) {
            step.onError(error);
            if (listener != null) listener.onError(error);
            return;
        }
        boolean last = current == steps.length - 1;
        if (!(step instanceof BlockingStep)) {
            if (last) new OnCompleteClickedCallback().complete();
            else new OnNextClickedCallback().goToNextStep();
        } else if (last) ((BlockingStep) step).onCompleteClicked(new OnCompleteClickedCallback());
        else ((BlockingStep) step).onNextClicked(new OnNextClickedCallback());
    }

    private void onBack() {
        if (steps == null) return;
        if (steps[current] instanceof BlockingStep)
            ((BlockingStep) steps[current]).onBackClicked(new OnBackClickedCallback());
        else new OnBackClickedCallback().goToPrevStep();
    }
}
