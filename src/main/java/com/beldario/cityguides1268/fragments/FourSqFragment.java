/*
 * Shows a Restaurant from the "foursquare" argument by overriding the title and text hooks. It has
 * no Favorite, so DetailFragment hides the favorite box.
 */
package com.beldario.cityguides1268.fragments;

import com.beldario.cityguides1268.activities.MainActivity;
import com.beldario.cityguides1268.objects.Restaurant;

import java.util.Locale;

/**
 * The restaurant of argument "foursquare": category, address, rating and price level.
 */
public class FourSqFragment extends DetailFragment {

    private Restaurant getRestaurant() {
        return (Restaurant) getArguments().getSerializable("foursquare");
    }

    @Override
    protected String getDetailTitle() {
        return getRestaurant().getTitle();
    }

    /** E.g. "Flemish\nHelmstraat 3\n8.7  $$". */
    @Override
    protected String getDetailText() {
        Restaurant restaurant = getRestaurant();
        // A price level of p becomes p dollar signs: a char array of p zero chars is built and
        // each zero is replaced. For example, price 2 gives "$$" and price 0 gives no signs.
        return restaurant.getCategory() + "\n" + restaurant.getAddress() + "\n"
                + String.format(Locale.US, "%.1f  ", restaurant.getRating())
                + new String(new char[restaurant.getPrice()]).replace('\0', '$');
    }

    @Override
    protected void close() {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).closeFourSqrFragment();
        } else {
            popBack();
        }
    }
}
