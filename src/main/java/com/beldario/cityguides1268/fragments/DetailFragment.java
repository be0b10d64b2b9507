/*
 * Builds a shared detail page. onCreateView fills the title and text from subclass hooks, hides or
 * wires the favorite box, adds a native ad when AdsHelper asks for ads, and ends with loadMyView.
 * Because of that, info set before the view exists is still drawn. Subclasses supply close and,
 * for a favorite box, getFavorite and getGroup; a page without a Favorite overrides getDetailTitle
 * and getDetailText instead. Toggling the box writes three stores in turn: Firebase first, then
 * the user table, then the main DB's markers.
 */
package com.beldario.cityguides1268.fragments;

import android.content.ContentValues;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.beldario.cityguides1268.R;
import com.beldario.cityguides1268.ads.AdsHelper;
import com.beldario.cityguides1268.ads.NativeAdsHelper;
import com.beldario.cityguides1268.database.MarkersTable;
import com.beldario.cityguides1268.database.UserTable;
import com.beldario.cityguides1268.helper.Settings;
import com.beldario.cityguides1268.objects.Favorite;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.JsonElement;

import java.util.Locale;
import java.util.Map;

/**
 * A detail page: title, text, the more-info JSON (setAdditionalInfo, then loadMyView) and, for a
 * signed-in user, a favorite box for getFavorite()'s point. A favorite is kept under
 * user-points/<uid>/<appId>/<group>/<server id> and flagged in UserTable and in the main DB's
 * markers (dbFileName).
 */
public abstract class DetailFragment extends Fragment {
    /**
     * The main DB file whose markers table mirrors the favorite flag. The host sets it before the
     * box can be toggled.
     */
    protected String dbFileName;
    private JsonElement additionalInfo;
    private View view;

    public void setDbFileName(String dbFileName) {
        this.dbFileName = dbFileName;
    }

    public void setAdditionalInfo(JsonElement additionalInfo) {
        this.additionalInfo = additionalInfo;
    }

    /**
     * Called by the close button; each subclass routes it to its host activity or to popBack.
     */
    protected abstract void close();

    /** The point of the favorite box, or null for a page without one. */
    protected Favorite getFavorite() {
        return null;
    }

    /** The favorites group, "attractions" or "poi". */
    protected String getGroup() {
        return null;
    }

    /**
     * Needs a non-null getFavorite; pages without a Favorite override this.
     */
    protected String getDetailTitle() {
        return getFavorite().getTitle();
    }

    /** Description, address and rating, e.g. "Old tower\nMarkt 7\n4.8". */
    protected String getDetailText() {
        Favorite point = getFavorite();
        // Locale.US keeps the decimal point a dot whatever the device locale; for example, a
        // rating of 4.75 gives "4.8".
        return point.getDescription() + "\n" + point.getAddress() + "\n"
                + String.format(Locale.US, "%.1f", point.getRating());
    }

    /** Shows the more-info JSON a field a line, e.g. {"hours":"9-17"} as "hours: 9-17". */
    public void loadMyView() {
        // Either one may be missing: the info may not have arrived yet, or the view may not be
        // built or may already be destroyed. Whichever of the two comes later draws the text.
        if (view == null || additionalInfo == null) {
            return;
        }
        // JSON that is not an object, such as an array, is shown as its raw JSON text.
        String text = additionalInfo.toString();
        if (additionalInfo.isJsonObject()) {
            text = "";
            for (Map.Entry<String, JsonElement> entry : additionalInfo.getAsJsonObject().entrySet()) {
                JsonElement value = entry.getValue();
                // Primitives lose their JSON quotes, while nested values print as JSON, e.g.
                // {"tags":["a"]} gives tags: ["a"]. The leading newline of the first line is
                // removed by the trim below.
                text += "\n" + entry.getKey() + ": " + (value.isJsonPrimitive() ? value.getAsString() : value);
            }
        }
        ((TextView) view.findViewById(R.id.detail_more)).setText(text.trim());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_detail, container, false);
        ((TextView) view.findViewById(R.id.detail_title)).setText(getDetailTitle());
        ((TextView) view.findViewById(R.id.detail_text)).setText(getDetailText());
        view.findViewById(R.id.detail_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        CheckBox favoriteBox = view.findViewById(R.id.detail_favorite);
        final Favorite favorite = getFavorite();
        final FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // With no Favorite or no signed-in user the box is hidden, since favorites are stored per
        // Firebase uid.
        if (favorite == null || user == null) {
            favoriteBox.setVisibility(View.GONE);
        } else {
            UserTable userTable = new UserTable(getActivity());
            // Checked only when a user_markers row has this server id with favorite 1; a missing
            // row counts as not a favorite.
            favoriteBox.setChecked(userTable.select(new String[]{"server_id"}, "server_id=? AND favorite=?",
                    new String[]{favorite.getServerId(), "1"}).size() > 0);
            // Closed right away; DbManager reopens the database on its next use.
            userTable.closeDatabase();
            // The listener is attached after setChecked, so setting the initial state writes
            // nothing.
            favoriteBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    setFavorite(user.getUid(), favorite, isChecked);
                }
            });
        }
        if (new AdsHelper(false, false, getActivity()).isNeedShowAds(getActivity())) {
            new NativeAdsHelper(getActivity(), false, false).addNativeAd(view.findViewById(R.id.detail_ad),
                    NativeAdsHelper.NATIVE_AD_TYPE.DETAIL_PAGE);
        }
        // Draws info that was set before the view existed.
        loadMyView();
        return view;
    }

    /**
     * Checking stores the whole Favorite object in Firebase, and unchecking writes null, which
     * removes the node. replace then creates or overwrites the user_markers row by its unique
     * server_id. The markers update changes nothing when no row matches or the main DB file is
     * missing.
     */
    private void setFavorite(String uid, Favorite favorite, boolean isFavorite) {
        String appId = new Settings().getAppId(getActivity());
        FirebaseDatabase.getInstance().getReference().child("user-points").child(uid).child(appId)
                .child(getGroup()).child(favorite.getServerId()).setValue(isFavorite ? favorite : null);
        ContentValues values = new ContentValues();
        values.put("server_id", favorite.getServerId());
        values.put("favorite", isFavorite ? 1 : 0);
        UserTable userTable = new UserTable(getActivity());
        userTable.replace(values);
        userTable.closeDatabase();
        // server_id is only the match key in markers, so it is dropped and only favorite is
        // updated there.
        values.remove("server_id");
        MarkersTable markersTable = new MarkersTable(getActivity(), dbFileName);
        markersTable.update(values, "server_id=?", new String[]{favorite.getServerId()});
        markersTable.closeDatabase();
    }

    /** The info belongs to the point shown: a reused page waits for the next point's. */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // With no view, a later loadMyView does nothing until onCreateView runs again.
        view = null;
        additionalInfo = null;
    }

    /** Closes the page where the activity has no own close for it. */
    protected void popBack() {
        getActivity().getSupportFragmentManager().popBackStack();
    }
}
