/*
 * Shows the title and the raw json text of a GuideSelectedArray intent extra in a scrollable
 * TextView built in code, with no layout file.
 */
package com.beldario.cityguides1268.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ScrollView;
import android.widget.TextView;

import com.beldario.cityguides1268.objects.GuideSelectedArray;

/**
 * The guide pages of the "guideSelectedArray" extra, shown as text (only dead code opens it).
 */
public class GuideSimpleActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GuideSelectedArray guideSelectedArray = (GuideSelectedArray) getIntent().getSerializableExtra("guideSelectedArray");
        TextView textView = new TextView(this);
        // Without the extra, the screen shows an empty scroll view under the default title.
        if (guideSelectedArray != null) {
            setTitle(guideSelectedArray.title);
            textView.setText(guideSelectedArray.json);
        }
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(textView);
        setContentView(scrollView);
    }
}
