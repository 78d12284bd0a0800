package com.wellelia.wakanimapp.test;

import android.os.Bundle;
import android.view.Menu;

import androidx.fragment.app.FragmentTransaction;

import app.ui.fragments.NotificationsFragment;

import wakanimapp.wakanimapp.R;

/**
 * Hosts NotificationsFragment (the user's notification feed) under a toolbar with an up arrow.
 * Started without extras from the drawer and from the toolbar's notification icon.
 */
public class NotificationsActivity extends WelleliaActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_notifications);

        // The layout's toolbar is the action bar, with a white up arrow.
        setSupportActionBar((androidx.appcompat.widget.Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        android.graphics.drawable.Drawable upArrow = androidx.core.content.ContextCompat.getDrawable(this, R.drawable.ic_arrow_back);
        upArrow.setColorFilter(android.graphics.Color.WHITE, android.graphics.PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);

        // After recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.content_main, new NotificationsFragment());
            fragmentTransaction.commit();
        }
    }

    /**
     * No search or notification actions on this screen: it is the notification list itself.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.stay, R.anim.right_out);
    }
}
