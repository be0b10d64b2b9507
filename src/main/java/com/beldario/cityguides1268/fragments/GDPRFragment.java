/*
 * Builds its view in code: a padded TextView shows the screens_gdpr string on white. The text
 * color comes from the titleColor argument.
 */
package com.beldario.cityguides1268.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beldario.cityguides1268.R;

/**
 * The data-use notice in the title color (only dead code opens it).
 */
public class GDPRFragment extends Fragment {

    /**
     * Use this factory so titleColor exists. onCreateView reads it with getInt, which gives 0 when
     * it is absent, and color 0 is fully transparent.
     */
    public static GDPRFragment newInstance(int titleColor) {
        GDPRFragment fragment = new GDPRFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("titleColor", titleColor);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView textView = new TextView(getActivity());
        textView.setText(R.string.screens_gdpr);
        textView.setTextColor(getArguments().getInt("titleColor"));
        textView.setBackgroundColor(0xFFFFFFFF);
        // The padding is in raw pixels, so it looks larger or smaller depending on screen density.
        textView.setPadding(32, 32, 32, 32);
        return textView;
    }
}
