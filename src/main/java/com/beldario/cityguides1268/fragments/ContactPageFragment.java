/*
 * Supplies DetailFragment with a Marker from the "marker" argument and the poi group. Closing goes
 * through any OnMarkerControl host, or else pops the back stack.
 */
package com.beldario.cityguides1268.fragments;

import com.beldario.cityguides1268.interfaces.OnMarkerControl;
import com.beldario.cityguides1268.objects.Favorite;
import com.beldario.cityguides1268.objects.Marker;

/**
 * The marker of argument "marker"; a favorite goes to the "poi" group.
 */
public class ContactPageFragment extends DetailFragment {

    /**
     * The caller must set the arguments before the view is created, since the title and text come
     * from this point.
     */
    @Override
    protected Favorite getFavorite() {
        return (Marker) getArguments().getSerializable("marker");
    }

    @Override
    protected String getGroup() {
        return "poi";
    }

    @Override
    protected void close() {
        if (getActivity() instanceof OnMarkerControl) {
            ((OnMarkerControl) getActivity()).closeMarkerDetailFragment();
        } else {
            popBack();
        }
    }
}
