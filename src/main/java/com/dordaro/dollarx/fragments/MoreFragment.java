/*
 * Shows a "more" screen with the app's version label plus buttons and an avatar area, each opening
 * another screen. onCreateView inflates the layout and registers this fragment as the one click
 * listener for every tappable view. onClick picks the destination from the clicked view's id:
 * three buttons open WebActivity with a page address in the "url" extra, one opens
 * SupportActivity, and the avatar text and image hand an address to whatever app can view it.
 */
package com.dordaro.dollarx.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dordaro.dollarx.BuildConfig;
import com.dordaro.dollarx.R;
import com.dordaro.dollarx.activities.SupportActivity;
import com.dordaro.dollarx.activities.WebActivity;

public class MoreFragment extends Fragment implements View.OnClickListener{

    public MoreFragment() {
        // Required empty public constructor
    }

    /**
     * Takes no arguments, so the new instance carries no arguments Bundle.
     */
    public static MoreFragment newInstance(){
        return new MoreFragment();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_more, container, false);

        TextView versionText = view.findViewById(R.id.version_text);
        // The version view is null-checked, so a layout without it still works. The string
        // resource gets the build's version name as its format argument.
        if(versionText != null) versionText.setText(getString(R.string.version_label, BuildConfig.VERSION_NAME));

        Button about = view.findViewById(R.id.about_button);
        Button taxes = view.findViewById(R.id.taxes_button);
        Button terms = view.findViewById(R.id.terms_button);
        Button support = view.findViewById(R.id.support_button);
        // The buttons and avatar views below have no null check, so each id must exist in
        // fragment_more or setOnClickListener throws.
        about.setOnClickListener(this);
        taxes.setOnClickListener(this);
        terms.setOnClickListener(this);
        support.setOnClickListener(this);

        TextView textAva = view.findViewById(R.id.text_ava);
        ImageView imageAva = view.findViewById(R.id.image_ava);
        textAva.setOnClickListener(this);
        imageAva.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        // An id that matches no case falls through the switch and does nothing.
        switch (v.getId()){
            case R.id.about_button:
                intent = new Intent(getActivity(), WebActivity.class);
                // These three cases differ only in the address placed under the "url" key, which
                // is how WebActivity is told what to show.
                intent.putExtra("url", "http://203.0.113.10/quem-somos");
                startActivity(intent);
                break;
            case R.id.taxes_button:
                intent = new Intent(getActivity(), WebActivity.class);
                intent.putExtra("url", "http://203.0.113.10/valores");
                startActivity(intent);
                break;
            case R.id.terms_button:
                intent = new Intent(getActivity(), WebActivity.class);
                intent.putExtra("url", "http://203.0.113.10/politica-de-privacidade");
                startActivity(intent);
                break;
            case R.id.support_button:
                intent = new Intent(getActivity(), SupportActivity.class);
                startActivity(intent);
                break;

            // Text and image share one case, so tapping either one opens the same address through
            // ACTION_VIEW and lets the system pick the app. startActivity throws if no installed
            // app can handle the intent.
            case R.id.text_ava:
            case R.id.image_ava:
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://203.0.113.10/"));
                startActivity(intent);
                break;
        }
    }
}
