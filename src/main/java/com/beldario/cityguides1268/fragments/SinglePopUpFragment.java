/*
 * Inflates the premium offer and tints its title bar with the titleColor argument. The don't-show
 * box saves its state to preferences on every change. Buy starts SaleActivity and then closes
 * without declining, while the close button closes with decline set. An OnPopUp host learns
 * whether the offer was declined; any other host just pops the back stack. A native ad is added
 * when AdsHelper reports that ads are needed.
 */
package com.beldario.cityguides1268.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.beldario.cityguides1268.R;
import com.beldario.cityguides1268.activities.MainActivity;
import com.beldario.cityguides1268.ads.AdsHelper;
import com.beldario.cityguides1268.ads.NativeAdsHelper;
import com.beldario.cityguides1268.helper.MyPreferencesManager;
import com.beldario.cityguides1268.interfaces.OnPopUp;
import com.beldario.cityguides1268.sale.SaleActivity;

/**
 * The premium offer. Buy opens the sale screen and closes the offer; close declines it; the box
 * saves the "don't show" choice.
 */
public class SinglePopUpFragment extends Fragment {

    /**
     * Callers should use this factory, because onCreateView reads titleColor with getInt and would
     * get 0 without it.
     */
    public static SinglePopUpFragment newInstance(int titleColor) {
        SinglePopUpFragment fragment = new SinglePopUpFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("titleColor", titleColor);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pop_up, container, false);
        view.findViewById(R.id.pop_up_title).setBackgroundColor(getArguments().getInt("titleColor"));
        ((CheckBox) view.findViewById(R.id.pop_up_dont_show)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Saved under MainActivity.IS_POPUP_DONT_SHOW on each toggle, so unchecking clears
                // an earlier choice.
                new MyPreferencesManager(getActivity()).saveBooleanPreferences(MainActivity.IS_POPUP_DONT_SHOW, isChecked);
            }
        });
        view.findViewById(R.id.pop_up_buy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sale screen is started first, and close(false) then removes the offer from
                // the host.
                startActivity(new Intent(getActivity(), SaleActivity.class));
                close(false);
            }
        });
        view.findViewById(R.id.pop_up_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close(true);
            }
        });
        if (new AdsHelper(false, false, getActivity()).isNeedShowAds(getActivity())) {
            new NativeAdsHelper(getActivity(), false, false).addNativeAd(view.findViewById(R.id.pop_up_ad),
                    NativeAdsHelper.NATIVE_AD_TYPE.POP_UP);
        }
        return view;
    }

    /**
     * Only an OnPopUp host receives decline; the back-stack fallback ignores it.
     */
    private void close(boolean decline) {
        if (getActivity() instanceof OnPopUp) {
            ((OnPopUp) getActivity()).closePopUpFragment(decline);
        } else {
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }
}
