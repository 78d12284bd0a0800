package com.wellelia.wakanimapp.test;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.ui.fragments.SettingsFragment;
import wakanimapp.wakanimapp.R;

/**
 * The app's main screen: toolbar, navigation drawer (a fixed side panel on tablets) and the
 * content_main container. It starts on HomeFragment, which reads the home lists from this
 * activity's extras. Extras "collectionList", "goto"="downloadSettings" and "fromDtrNotif" (with
 * an optional "dtrNotifShowId") open the collection, the settings or the downloads instead; the
 * last two also arrive through onNewIntent (singleTop).
 */
public class MainActivity extends WelleliaActivity {

    /**
     * True while a show's downloaded episodes screen is resumed (set by that fragment).
     */
    private boolean downloadsScreenVisible = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        if (drawerLayout != null) {
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                    R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            drawerLayout.addDrawerListener(toggle);
            toggle.syncState();
        }

        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        setupDrawer();

        if (savedInstanceState == null) {
            if (getIntent().hasExtra("collectionList")) {
                Fragment collectionFragment = new CollectionFragment();
                collectionFragment.setArguments(getIntent().getExtras());
                showNavFragment(R.id.Collection, collectionFragment);
            } else {
                Fragment homeFragment = new HomeFragment();
                homeFragment.setArguments(getIntent().getExtras());
                showNavFragment(R.id.Accueil, homeFragment);
            }
            handleShortcuts(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleShortcuts(intent);
    }

    public void setDownloadsScreenVisible(boolean visible) {
        downloadsScreenVisible = visible;
    }

    /**
     * Opens the download settings for "goto"="downloadSettings", and the downloads (then the
     * show's episodes when "dtrNotifShowId" is given) for "fromDtrNotif". A show's episodes screen
     * already on display is left as it is.
     */
    private void handleShortcuts(Intent intent) {
        if ("downloadSettings".equals(intent.getStringExtra("goto"))) {
            showNavFragment(R.id.Parametres, new SettingsFragment());
        } else if (intent.getBooleanExtra("fromDtrNotif", false) && !downloadsScreenVisible) {
            showNavFragment(R.id.Downloads, new DownloadsFragment());

            if (intent.hasExtra("dtrNotifShowId")) {
                Fragment episodesFragment = new app.ui.fragments.DownloadsFragment();
                Bundle args = new Bundle();
                args.putInt("showId", intent.getIntExtra("dtrNotifShowId", 0));
                episodesFragment.setArguments(args);
                getSupportFragmentManager().beginTransaction()
                        .addToBackStack("DownloadsEpisode")
                        .add(R.id.content_main, episodesFragment, "DownloadsEpisode")
                        .commitAllowingStateLoss();
            }
        }
    }

    /**
     * Shows the fragment in content_main, as a drawer selection of the given item would, and
     * highlights that item. Screens stacked over the content are dropped first.
     */
    private void showNavFragment(int navItemId, Fragment fragment) {
        getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

        MenuItem menuItem = navigationView.getMenu().findItem(navItemId);
        if (menuItem != null) {
            if (selectedMenuItem != null) {
                selectedMenuItem.setChecked(false);
            }
            menuItem.setChecked(true);
            selectedMenuItem = menuItem;
        }
        selectedNavItemId = navItemId;

        currentFragment = fragment;
        replaceContentFragment();
    }
}
