/*
 * Reads the signed-in user's saved points once from the Firebase Realtime Database and lists their
 * titles. A tap opens a contact page for a Marker or an attraction page for anything else. The
 * single-value listener fills favorites and rows together, so each row position indexes the
 * matching favorite. Without a current user, onCreate returns before any query is made.
 */
package com.beldario.cityguides1268.activities;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.beldario.cityguides1268.fragments.AttractionFragment;
import com.beldario.cityguides1268.fragments.ContactPageFragment;
import com.beldario.cityguides1268.objects.Attraction;
import com.beldario.cityguides1268.objects.Favorite;
import com.beldario.cityguides1268.objects.Marker;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseException;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;

/**
 * The signed-in user's points of this app (user-points/<uid>/<appId>/{attractions|poi}); a tap
 * opens the attraction's or the marker's page.
 */
public class FavoritesActivity extends ScreenActivity {
    /**
     * Filled only inside the database callback, in the same order as the rows it shows.
     */
    private final ArrayList<Favorite> favorites = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // No user means no query, and showRows is never called.
        if (user == null) {
            return;
        }
        FirebaseDatabase.getInstance().getReference().child("user-points").child(user.getUid()).child(appId)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        ArrayList<String> rows = new ArrayList<>();
                        for (DataSnapshot group : dataSnapshot.getChildren()) {
                            // Keys other than the two groups are left out, as on the main screen.
                            Class<? extends Favorite> type = group.getKey().equals("poi") ? Marker.class : Attraction.class;
                            // Example: key "poi" maps to Marker and "attractions" to Attraction,
                            // while any other key, such as "notes", first gets Attraction and is
                            // then skipped here.
                            if (type == Attraction.class && !group.getKey().equals("attractions")) {
                                continue;
                            }
                            for (DataSnapshot point : group.getChildren()) {
                                // An entry that can't be mapped is skipped, as on the main screen.
                                try {
                                    Favorite favorite = point.getValue(type);
                                    // getValue throws before either list is touched, so a skipped
                                    // entry leaves favorites and rows still aligned.
                                    favorites.add(favorite);
                                    rows.add(favorite.getTitle());
                                } catch (DatabaseException e) {
                                    Log.d("Favorites", "Skipped " + point.getKey());
                                }
                            }
                        }
                        // Runs in the callback, after onCreate has returned, so the list gets its
                        // adapter only once the read completes.
                        showRows(rows);
                    }

                    // A cancelled read shows no rows and reports nothing.
                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Favorite favorite = favorites.get(position);
        Bundle bundle = new Bundle();
        // Markers go to ContactPageFragment under key "marker"; every other favorite goes to an
        // attraction page under "attraction".
        if (favorite instanceof Marker) {
            bundle.putSerializable("marker", favorite);
            ContactPageFragment contactPageFragment = new ContactPageFragment();
            contactPageFragment.setArguments(bundle);
            showDetail(contactPageFragment, favorite.getMoreInfoUrl());
        } else {
            bundle.putSerializable("attraction", favorite);
            showDetail(AttractionFragment.newInstance(bundle), favorite.getMoreInfoUrl());
        }
    }
}
