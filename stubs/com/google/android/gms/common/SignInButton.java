// Stand-in for Google Sign-In's SignInButton: a plain button reading "Sign in".
package com.google.android.gms.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class SignInButton extends Button {

    public static final int SIZE_WIDE = 1;
    public static final int COLOR_DARK = 0;

    private int size;
    private int colorScheme;

    public SignInButton(Context context) {
        this(context, null);
    }

    public SignInButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Sign in");
    }

    /**
     * Stored only; the library's button restyles itself for size and scheme.
     */
    public void setSize(int size) {
        this.size = size;
    }

    public void setColorScheme(int colorScheme) {
        this.colorScheme = colorScheme;
    }
}
