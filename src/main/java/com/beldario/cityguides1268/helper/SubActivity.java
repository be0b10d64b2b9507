package com.beldario.cityguides1268.helper;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.beldario.cityguides1268.utils.ColorsManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the secondary screens. onCreate sets TAG through setTag and the title color, so both
 * are ready for sendEvent and for setBarParams after setContentView.
 */
public abstract class SubActivity extends AppCompatActivity {
    public String TAG = "SubActivity";
    public int titleColor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTag();
        titleColor = new ColorsManager(this).getTitleColor(new MyPreferencesManager(this));
    }

    public abstract void setTag();

    public abstract void setBarParams();

    /**
     * A null or empty action is logged as "load". The key is the screen's TAG.
     */
    public void sendEvent(String category, String action) {
        action = (action == null || action.isEmpty()) ? "load" : action;
        Map<String, String> params = new HashMap<String, String>();
        params.put(TAG, action);
        FlurryUtil.logEvent(category, params);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
