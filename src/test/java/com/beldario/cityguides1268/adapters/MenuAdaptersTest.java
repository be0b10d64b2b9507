/*
 * Checks that the menu adapters bind the titles their owning views expect. One test hands a list
 * straight to a MenuFavoritesAdapter. The other copies the bundled database and builds
 * MainActivity, then finds the hotel strip in the center menu by its title text. It lays the strip
 * out wide enough to bind every row, taps the centre of each row with synthetic touch events, and
 * reads the hotel argument of the page that opens. Row 0 is the hotel-search tile, so hotel i sits
 * at adapter position i + 1.
 */
package com.beldario.cityguides1268.adapters;

import android.content.Context;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.beldario.cityguides1268.R;
import com.beldario.cityguides1268.activities.MainActivity;
import com.beldario.cityguides1268.database.MainMenu;
import com.beldario.cityguides1268.objects.Attraction;
import com.beldario.cityguides1268.objects.Favorite;
import com.inicall.hotels.Hotel;
import com.inicall.hotels.helpers.DbHotelHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MenuAdaptersTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Creates a fresh holder in a throwaway FrameLayout parent with view type 0 and binds it at
     * the given position, so the text read back is exactly what onBindViewHolder set for that row.
     */
    private String rowTitle(RecyclerView.Adapter<TileHolder> adapter, int position) {
        TileHolder holder = adapter.onCreateViewHolder(new FrameLayout(ctx), 0);
        adapter.onBindViewHolder(holder, position);
        return holder.title.getText().toString();
    }

    /** MenuFavoritesView makes the adapter before any favorites exist, then hands them over. */
    @Test
    public void favoritesAdapterStartsEmptyThenShowsTheGivenList() {
        // A null list is accepted and gives a count of 0 rather than a failure.
        MenuFavoritesAdapter adapter = new MenuFavoritesAdapter(ctx, null);
        assertEquals(0, adapter.getItemCount());

        ArrayList<Favorite> favorites = new ArrayList<>();
        // A plain Favorite and an Attraction share one list, so the adapter must title both kinds;
        // under the test locale default_favorite reads "Favorites".
        favorites.add(new Favorite(ctx.getString(R.string.default_favorite), 0, ""));
        favorites.add(new Attraction("Castle", 50.1, 14.4, "", "5001"));
        adapter.setAttractions(favorites);
        assertEquals(2, adapter.getItemCount());
        assertEquals("Favorites", rowTitle(adapter, 0));
        assertEquals("Castle", rowTitle(adapter, 1));
    }

    /** MenuHotelView opens hotel search at row 0 and hotels.get(row) elsewhere: every hotel shows and opens its page. */
    @Test
    public void hotelRowsMatchTheViewsClickPositions() {
        // MainActivity builds its menu from this database, so the asset is copied before the
        // activity is created.
        new MainMenu(ctx, "main_1268.sqlite").copyDatabaseFromAsset();
        // Setting the static flag to true before setup keeps MainActivity from adding its pop-up
        // fragment, so getFragments().get(0) below is the hotel page.
        MainActivity.isPopupShowed = true;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ArrayList<Hotel> hotels = new DbHotelHelper(ctx, "main_1268.sqlite", "hotels").getAllMarkers("10", true);
        ViewGroup menu = activity.findViewById(R.id.main_center_menu);
        RecyclerView strip = null;
        // Keeps the last center-menu child whose title matches default_hotels; strip stays null if
        // none matches.
        for (int i = 0; i < menu.getChildCount(); i++) {
            TextView title = menu.getChildAt(i).findViewById(R.id.menu_recycler_title);
            if (title != null && title.getText().toString().equals(ctx.getString(R.string.default_hotels))) {
                strip = menu.getChildAt(i).findViewById(R.id.menu_recycler_view);
            }
        }
        // An exact 5000-pixel width with an unspecified height gives the horizontal strip room to
        // bind its tiles. findViewHolderForAdapterPosition then returns a holder for each row
        // instead of null for rows off screen.
        strip.measure(View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY), 0);
        strip.layout(0, 0, 5000, strip.getMeasuredHeight());
        // One extra item for the search tile: with three hotels the count is four.
        assertEquals(hotels.size() + 1, strip.getAdapter().getItemCount());
        assertEquals(ctx.getString(R.string.sections_hotel_search), ((TileHolder) strip.findViewHolderForAdapterPosition(0)).title.getText().toString());
        for (int row = 1; row <= hotels.size(); row++) {
            TileHolder holder = (TileHolder) strip.findViewHolderForAdapterPosition(row);
            assertEquals(hotels.get(row - 1).getName(), holder.title.getText().toString());
            // The touch point is the tile's centre in strip coordinates, taken from its laid-out
            // position and size.
            float x = holder.itemView.getX() + holder.itemView.getWidth() / 2f, y = holder.itemView.getY() + holder.itemView.getHeight() / 2f;
            long time = SystemClock.uptimeMillis();
            // A DOWN and an UP 50 ms apart at the same point make a tap. Idling the main looper
            // afterwards lets the page opened by the click be committed before it is read.
            strip.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
            strip.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
            ShadowLooper.idleMainLooper();
            // Each tap must leave the newly opened page at index 0, so the hotel in its "hotel"
            // argument matches hotels.get(row - 1).
            Fragment page = activity.getSupportFragmentManager().getFragments().get(0);
            assertEquals(hotels.get(row - 1).getName(), ((Hotel) page.getArguments().getSerializable("hotel")).getName());
        }
    }
}
