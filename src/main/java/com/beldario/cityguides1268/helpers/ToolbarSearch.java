/*
 * Drives a search box shown inside a toolbar. It prepares the field's hint, cursor and clear
 * button once at construction, then shows or hides the search container on request. The hosting
 * context must implement OnToolbarSearch, and opening and closing the search tell it to hide or
 * restore surrounding toolbar and screen elements. setMenu supplies the menu whose search action
 * is hidden while the box is open. isSearchClosed tracks which state the view is in.
 */
package com.beldario.cityguides1268.helpers;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.beldario.cityguides1268.R;
import com.beldario.cityguides1268.interfaces.OnToolbarSearch;

import java.lang.reflect.Field;

public class ToolbarSearch {
    private static final String LOG_TAG = "ToolbarSearch";
    private Context context;
    private Toolbar toolbar;
    private LinearLayout searchContainer;
    private EditText toolbarSearchView;
    private ListView searchResultsLv;
    private TextView noResultsTv;
    private ImageView searchClearButton;
    private ProgressBar progressBar;
    private Menu menu;
    private OnToolbarSearch onToolbarSearch;
    protected boolean isSearchClosed = true;
    /**
     * In direction mode, clearing the search does not ask the host to show the catalog.
     */
    private boolean isDirectionMode = false;
    boolean toolbarHomeButtonAnimating;

    public ToolbarSearch(Context context, Toolbar toolbar, LinearLayout searchContainer, EditText toolbarSearchView, ImageView searchClearButton, ProgressBar progressBar, ListView searchResultsLv, TextView noResultsTv){
        this.context = context;
        this.toolbar = toolbar;
        this.searchContainer = searchContainer;
        this.toolbarSearchView = toolbarSearchView;
        this.searchClearButton = searchClearButton;
        this.progressBar = progressBar;
        this.searchResultsLv = searchResultsLv;
        this.noResultsTv = noResultsTv;


        // A context without OnToolbarSearch fails at construction with a ClassCastException naming
        // it, since every later action depends on this listener.
        try {
            onToolbarSearch = (OnToolbarSearch) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(this.context.toString() + " must implement OnToolbarSearch");
        }

        setToolbar();
    }

    public void setLoaderVisibility(int status) {
        progressBar.setVisibility(status);
    }

    protected void setToolbar() {
        // The hint joins the address, category and name strings with commas, lower-casing the last
        // two.
        String hint = context.getResources().getString(R.string.address) + ", "
                + context.getResources().getString(R.string.category).toLowerCase() + ", "
                + context.getResources().getString(R.string.name).toLowerCase();
        toolbarSearchView.setHint(hint);
        try {
            // The cursor drawable is a private TextView field, so it is set by reflection; if the
            // field is absent or inaccessible the default cursor stays.
            Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
            mCursorDrawableRes.setAccessible(true);
            mCursorDrawableRes.set(toolbarSearchView, R.drawable.cursor);
        } catch (Exception ignored) {
        }

        searchClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing hides the no-results text and ends the search but keeps the search box
                // open.
                noResultsTv.setVisibility(View.GONE);

                onToolbarSearch.searchFinished();

                if (!isDirectionMode) {
                    onToolbarSearch.showCatalog(false);
                }
                toolbarSearchView.setText("");
            }
        });

        // The box starts hidden, matching isSearchClosed = true.
        searchContainer.setVisibility(View.GONE);
    }

    public boolean isSearchClosed() {
        return isSearchClosed;
    }

    public void setMenu(Menu menu){
        Log.d(LOG_TAG, "menu.size() 2: " + menu.size());
        this.menu = menu;
    }

    public void setDirectionMode(boolean mode){
        isDirectionMode = mode;
    }

    public void displaySearchView(boolean visible) {
        if (visible) {
            onToolbarSearch.hideTopCircles(true);
            isSearchClosed = false;

            // menu is null until setMenu is called; in that case the search action is left as it
            // is.
            if (menu != null) {
                Log.d(LOG_TAG, "menu.size() 3: " + menu.size());
                MenuItem action_search = menu.findItem(R.id.action_bar_search);
                if (action_search != null) {
                    action_search.setVisible(false);
                }
            }

            // Add search view to the action bar
            searchContainer.setVisibility(View.VISIBLE);


            onToolbarSearch.setArrowIconToBar();

            // Request focus and show soft keyboard automatically
            toolbarSearchView.requestFocus();
            // Focus is requested first; 200 ms later a synthetic press and release at (0,0) are
            // dispatched to the field, the same events a tap on it would deliver.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    toolbarSearchView.dispatchTouchEvent(
                            MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                                    MotionEvent.ACTION_DOWN, 0, 0, 0));
                    toolbarSearchView.dispatchTouchEvent(
                            MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                                    MotionEvent.ACTION_UP, 0, 0, 0));
                }
            }, 200);

        } else {
            Log.d(LOG_TAG, "Close search view");
            // Closing reverses the host changes made on opening, such as the hidden top circles,
            // and also asks the host to show tourist mode and route info.
            onToolbarSearch.showTouristMode("displaySearchView");
            onToolbarSearch.showRouteInfo();
            onToolbarSearch.showTopCircles(false);

            isSearchClosed = true;

            // Closing drops the results adapter and hides the list, so reopening starts with an
            // empty results area.
            searchResultsLv.setAdapter(null);
            searchResultsLv.setVisibility(View.GONE);

            toolbarSearchView.setText("");

            // Remove search view from the action bar
            searchContainer.setVisibility(View.GONE);

            if (menu != null) {
                MenuItem action_search = menu.findItem(R.id.action_bar_search);
                if (action_search != null) {
                    action_search.setVisible(true);
                }
            }

            onToolbarSearch.setToolbarMenuVisibility(true);

            // The default toolbar icon replaces the arrow set when the box opened.
            onToolbarSearch.setDefIconToBar();

            // Hide keyboard
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(toolbarSearchView.getWindowToken(), 0);
        }
    }
}
