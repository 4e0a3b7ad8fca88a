/*
 * Sets an empty FrameLayout as the screen's content and does nothing else.
 */
package com.elnerio;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

/**
 * The collage screen; nothing in the app shows its button, so it only opens.
 */
public class ListStyleFrameActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new FrameLayout(this));
    }
}
