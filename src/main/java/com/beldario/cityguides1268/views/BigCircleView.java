/*
 * Image view that can take a circular background: a chosen fill color normally, and a fixed
 * pressed drawable while it is touched.
 */
package com.beldario.cityguides1268.views;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.StateSet;
import android.widget.ImageView;

import com.beldario.cityguides1268.R;

public class BigCircleView extends ImageView {

    public BigCircleView(Context context) {
        super(context);
    }

    public BigCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BigCircleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BigCircleView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setPressedBackground(int color) {
        // mutate gives this view its own copy of the circle, so setColor does not recolor other
        // users of the same resource.
        GradientDrawable shapeDrawable = (GradientDrawable) getResources().getDrawable(R.drawable.circle).mutate();
        if (shapeDrawable != null) {
            shapeDrawable.setColor(color);
            GradientDrawable shapeActiveDrawable = (GradientDrawable) getResources().getDrawable(R.drawable.circle_pressed);
            // StateListDrawable uses the first entry that matches. The pressed entry must come
            // before WILD_CARD, which matches every state and would otherwise hide it.
            StateListDrawable states = new StateListDrawable();
            states.addState(new int[]{android.R.attr.state_pressed}, shapeActiveDrawable);
            states.addState(StateSet.WILD_CARD, shapeDrawable);
            // setBackground needs API 16, so older releases use setBackgroundDrawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                setBackground(states);
            } else {
                setBackgroundDrawable(states);
            }
        }
    }

}
