package com.wellelia.wakanimapp.test;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import wakanimapp.wakanimapp.R;

/**
 * A WelleliaActivity whose layout's toolbar is its action bar, with a white up arrow (the
 * episode page and the notification list).
 */
public abstract class ToolbarActivity extends WelleliaActivity {

    /**
     * Needs setContentView called first, with a layout holding R.id.toolbar.
     */
    protected void setUpToolbar() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        Drawable upArrow = ContextCompat.getDrawable(this, R.drawable.ic_arrow_back);
        upArrow.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);
    }
}
