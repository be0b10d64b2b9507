/*
 * Supplies DetailFragment with an Attraction from the arguments and the attractions group. Closing
 * goes through MainActivity when that is the host, or else pops the back stack.
 */
package com.beldario.cityguides1268.fragments;

import android.os.Bundle;

import com.beldario.cityguides1268.activities.MainActivity;
import com.beldario.cityguides1268.objects.Attraction;
import com.beldario.cityguides1268.objects.Favorite;

/**
 * The attraction of argument "attraction"; a favorite goes to the "attractions" group.
 */
public class AttractionFragment extends DetailFragment {

    /**
     * The bundle must hold an Attraction under "attraction", because the title and text are read
     * from it when the view is built.
     */
    public static AttractionFragment newInstance(Bundle bundle) {
        AttractionFragment fragment = new AttractionFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected Favorite getFavorite() {
        // Read from the arguments on each call, so the title, the text and the favorite box all
        // use the same point.
        return (Attraction) getArguments().getSerializable("attraction");
    }

    @Override
    protected String getGroup() {
        return "attractions";
    }

    @Override
    protected void close() {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).closeAttractionDetailFragment();
        } else {
            popBack();
        }
    }
}
