package com.beldario.cityguides1268.adapters;

import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldario.cityguides1268.R;
import com.squareup.picasso.Picasso;

import java.io.File;

/**
 * A menu tile: a picture with its title over it. Used by the main menu adapters and tiles.
 */
public class TileHolder extends RecyclerView.ViewHolder {
    public final ImageView image;
    public final TextView title;

    public TileHolder(View itemView) {
        super(itemView);
        image = itemView.findViewById(R.id.item_tile_image);
        title = itemView.findViewById(R.id.item_tile_title);
    }

    public static TileHolder create(ViewGroup parent) {
        return new TileHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_menu_tile, parent, false));
    }

    /**
     * The preview saved by DownloadPicsService (<ext>/mobotex/pics/<appId>/<serverId>.jpg) is
     * preferred over the URL; with neither the tile keeps no picture.
     */
    public void bind(String text, String appId, String serverId, String url) {
        title.setText(text);
        image.setImageDrawable(null);
        File pic = new File(Environment.getExternalStorageDirectory() + "/mobotex/pics/" + appId + "/" + serverId + ".jpg");
        if (appId != null && serverId != null && !serverId.isEmpty() && pic.exists()) {
            Picasso.with(image.getContext()).load(pic).into(image);
        } else if (url != null && !url.isEmpty()) {
            Picasso.with(image.getContext()).load(url).into(image);
        }
    }
}
