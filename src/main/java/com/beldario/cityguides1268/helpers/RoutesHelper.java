/*
 * Lets the user pick how many day routes a guide has, from 1 to 31. It then brings both a
 * caller-supplied list of RouteItem objects and the Firebase node routes/<userId>/<appId> in line
 * with that number. showPicker opens a dialog, and on OK it appends new days, asks before deleting
 * surplus days from the end, or creates the first days when the list is empty. Each new day's
 * Firebase push key is kept in its RouteItem and names its database child. A hosting context that
 * implements OnRoute is told to refresh afterwards.
 */
package com.beldario.cityguides1268.helpers;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.beldario.cityguides1268.R;
import com.beldario.cityguides1268.interfaces.OnRoute;
import com.beldario.cityguides1268.objects.Route;
import com.beldario.cityguides1268.objects.RouteItem;

import java.util.ArrayList;

public class RoutesHelper {
    public static final String ROUTES = "routes";

    /**
     * Last value the user scrolled the picker to. It starts at 1, the picker's minimum, because
     * the listener fires only on a change, and it keeps its value between calls to showPicker.
     */
    private int pickerValue = 1;
    private DatabaseReference mDatabase;
    private Context context;
    private String appId = "";
    private String userId = "";
    private OnRoute onRoute = null;
    /**
     * Size of the list when the dialog opened; every OK branch compares against this snapshot, not
     * the live list size.
     */
    private int currentCount = 0;

    public RoutesHelper(Context context, String appId, String userId){
        this.context = context;
        this.appId = appId;
        this.userId = userId;
        mDatabase = FirebaseDatabase.getInstance().getReference();

        // Callbacks are optional: a context that does not implement OnRoute leaves onRoute null,
        // and every refresh call below is then skipped.
        try {
            onRoute = (OnRoute) context;
        } catch (ClassCastException e) {
            onRoute = null;
        }

    }

    /**
     * Mutates routeItems in place, so the caller's list changes along with the database; list
     * order is taken as day order, since removal trims only from the end.
     */
    public void showPicker(final ArrayList<RouteItem> routeItems){
        currentCount = routeItems.size();

        final Dialog dialog = new Dialog(context);
        dialog.setTitle(context.getString(R.string.enter_number_routes));
        dialog.setContentView(R.layout.route_dialog);

        Button okButton = dialog.findViewById(R.id.route_dialog_ok);
        Button cancelButton = dialog.findViewById(R.id.route_dialog_cancel);
        NumberPicker picker = dialog.findViewById(R.id.route_dialog_picker);

        picker.setMaxValue(31);
        picker.setMinValue(1);
        picker.setWrapSelectorWheel(false);
        picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                pickerValue = newVal;
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Growing an existing plan continues the numbering, e.g. 3 days and a picked 5 add
                // "Day 4" and "Day 5".
                if (currentCount > 0 && currentCount < pickerValue){
                    for (int i = 0; i < pickerValue - currentCount; i++) {
                        Route route = new Route("Day " + (currentCount + i+1), "user");
                        // push() here only generates a unique key; the Route is then written under
                        // that key, so the list item and the database child share it.
                        String key = mDatabase.child(ROUTES).child(userId).child(appId).push().getKey();
                        RouteItem routeItem = new RouteItem(route, key);
                        routeItems.add(routeItem);
                        mDatabase.child(ROUTES).child(userId).child(appId).child(key).setValue(route);
                    }
                } else if (currentCount > 0 && currentCount > pickerValue){
                    final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage("The new number of days is less than the current one. Remove " + (currentCount - pickerValue) + " days?");
                    builder.setPositiveButton(context.getString(R.string.default_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            for (int i = 0; i < currentCount - pickerValue; i++) {
                                // The key is read before the item is removed, because the database
                                // child is deleted by that key.
                                String key = routeItems.get(routeItems.size() - 1).getKey();
                                routeItems.remove(routeItems.size() - 1);
                                mDatabase.child(ROUTES).child(userId).child(appId).child(key).removeValue();
                            }
                            dialog.dismiss();
                            if (onRoute != null) {
                                onRoute.setRouteItems(routeItems);
                                onRoute.updateAdapter();
                            }
                        }
                    });
                    builder.setNegativeButton(context.getString(R.string.default_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            dialog.dismiss();
                            if (onRoute != null) {
                                onRoute.updateAdapter();
                            }
                        }
                    });
                    builder.show();
                    // Returns early so the picker dialog stays open until the confirmation is
                    // answered; both confirmation buttons dismiss it themselves.
                    return;
                } else if (currentCount == 0){
                    for (int i = 0; i < pickerValue; i++) {
                        Route route = new Route("Day " + (currentCount + i+1), "user");
                        String key = mDatabase.child(ROUTES).child(userId).child(appId).push().getKey();
                        RouteItem routeItem = new RouteItem(route, key);
                        routeItems.add(routeItem);
                        mDatabase.child(ROUTES).child(userId).child(appId).child(key).setValue(route);
                    }
                }
                dialog.dismiss();
                if (onRoute != null) {
                    onRoute.updateAdapter();
                }

            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

}
