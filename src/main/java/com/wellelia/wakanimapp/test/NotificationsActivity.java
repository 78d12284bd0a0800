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
public class NotificationsActivity extends ToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_notifications);

        setUpToolbar();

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
