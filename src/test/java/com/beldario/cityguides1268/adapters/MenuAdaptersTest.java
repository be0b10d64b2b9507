package com.beldario.cityguides1268.adapters;

import android.content.Context;
import android.widget.FrameLayout;

import com.beldario.cityguides1268.R;
import com.beldario.cityguides1268.objects.Attraction;
import com.beldario.cityguides1268.objects.Favorite;
import com.inicall.hotels.Hotel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MenuAdaptersTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    private String rowTitle(android.support.v7.widget.RecyclerView.Adapter<TileHolder> adapter, int position) {
        TileHolder holder = adapter.onCreateViewHolder(new FrameLayout(ctx), 0);
        adapter.onBindViewHolder(holder, position);
        return holder.title.getText().toString();
    }

    /** MenuFavoritesView makes the adapter before any favorites exist, then hands them over. */
    @Test
    public void favoritesAdapterStartsEmptyThenShowsTheGivenList() {
        MenuFavoritesAdapter adapter = new MenuFavoritesAdapter(ctx, null);
        assertEquals(0, adapter.getItemCount());

        ArrayList<Favorite> favorites = new ArrayList<>();
        favorites.add(new Favorite(ctx.getString(R.string.default_favorite), 0, ""));
        favorites.add(new Attraction("Castle", 50.1, 14.4, "", "5001"));
        adapter.setAttractions(favorites);
        assertEquals(2, adapter.getItemCount());
        assertEquals("Favorites", rowTitle(adapter, 0));
        assertEquals("Castle", rowTitle(adapter, 1));
    }

    /** MenuHotelView opens hotel search at 0 and hotels.get(position) elsewhere: rows must match. */
    @Test
    public void hotelRowsMatchTheViewsClickPositions() {
        ArrayList<Hotel> hotels = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            Hotel hotel = new Hotel();
            hotel.setName("Hotel " + i);
            hotels.add(hotel);
        }
        MenuHotelAdapter adapter = new MenuHotelAdapter(ctx, hotels);
        assertEquals(hotels.size(), adapter.getItemCount());
        assertEquals(ctx.getString(R.string.sections_hotel_search), rowTitle(adapter, 0));
        for (int position = 1; position < hotels.size(); position++) {
            assertEquals(hotels.get(position).getName(), rowTitle(adapter, position));
        }
    }
}
