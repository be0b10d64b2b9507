package com.beldario.cityguides1268.menu;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;
import android.view.View;

import com.beldario.cityguides1268.R;
import com.beldario.cityguides1268.preferences.SettingsActivity;

import org.apache.commons.io.FileUtils;

import java.io.File;

/**
 * The offline map button. Its type ("startDownload", "cancel", "update" or "delete") sets the
 * text and what a click does.
 */
public class DownloadButton extends AppCompatButton {
    private String type = "startDownload";
    private int index = 0;

    public DownloadButton(Context context) {
        super(context);
    }

    public DownloadButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * index is the download index of DownloadHelper that "cancel" removes.
     */
    public void setType(String type, int index) {
        this.type = type;
        this.index = index;
        switch (type) {
            case "cancel":
                setText(R.string.default_cancel);
                break;
            case "update":
                setText(R.string.main_map_update);
                break;
            case "delete":
                setText(R.string.main_map_delete);
                break;
            default:
                setText(R.string.default_download);
        }
    }

    /**
     * The click acts on the map folder: "delete" and "update" remove it, "update" and
     * "startDownload" start a new download through the activity.
     */
    public void setMyOnClickListener(final SettingsActivity activity, SettingsActivity settingsActivity, final File mapFolder) {
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (type) {
                    case "cancel":
                        // Removing the download also deletes its partial file.
                        activity.downloadHelper.getDownloadManager().remove(activity.downloadHelper.getEnqueue(index));
                        activity.checkVectorButton();
                        break;
                    case "delete":
                        FileUtils.deleteQuietly(mapFolder);
                        activity.checkVectorButton();
                        break;
                    case "update":
                        FileUtils.deleteQuietly(mapFolder);
                        activity.startVectorMapDownload();
                        break;
                    default:
                        activity.startVectorMapDownload();
                }
            }
        });
    }
}
