// Stand-in for the hotels library's HotelDetailFragment (com.inicall.hotels, not served): shows the hotel of argument "hotel".
package com.inicall.hotels.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.inicall.hotels.Hotel;
import com.inicall.hotels.interfaces.OnDetailHotelListener;

import java.util.Locale;

/**
 * Arguments: "hotel" (Hotel), "currency", "titleColor", "toolbarHeight", "placeHolderHeight"
 * (the height of the coloured header under the toolbar). The buttons go back or start a new
 * hotel search through the activity's OnDetailHotelListener.
 */
public class HotelDetailFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        Hotel hotel = (Hotel) args.getSerializable("hotel");
        int titleColor = args.getInt("titleColor", Color.BLUE);

        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        View header = new View(getActivity());
        header.setBackgroundColor(titleColor);
        layout.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                args.getInt("toolbarHeight") + args.getInt("placeHolderHeight")));
        if (hotel != null) {
            addText(layout, hotel.getName(), 22, titleColor);
            addText(layout, hotel.getAddress(), 16, Color.DKGRAY);
            String stars = new String(new char[hotel.getStars()]).replace("\0", "\u2605");
            addText(layout, stars + "  " + String.format(Locale.US, "%.1f", hotel.getRating()), 16, Color.DKGRAY);
            addText(layout, String.format(Locale.US, "%.0f %s", hotel.getPrice(), args.getString("currency", "USD")), 18, Color.BLACK);
        }
        addButton(layout, "Other hotels", false);
        addButton(layout, "Close", true);

        ScrollView scrollView = new ScrollView(getActivity());
        scrollView.setBackgroundColor(Color.WHITE);
        scrollView.setClickable(true);
        scrollView.addView(layout);
        return scrollView;
    }

    private void addText(LinearLayout layout, String text, int sizeSp, int color) {
        TextView textView = new TextView(getActivity());
        textView.setText(text);
        textView.setTextSize(sizeSp);
        textView.setTextColor(color);
        textView.setPadding(32, 16, 32, 0);
        layout.addView(textView);
    }

    private void addButton(LinearLayout layout, String title, final boolean close) {
        Button button = new Button(getActivity());
        button.setText(title);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() instanceof OnDetailHotelListener) {
                    OnDetailHotelListener listener = (OnDetailHotelListener) getActivity();
                    if (close) {
                        listener.closeHotelDetailFragment();
                    } else {
                        listener.startNewSearch();
                    }
                }
            }
        });
        layout.addView(button);
    }
}
