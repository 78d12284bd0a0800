/*
 * Shows the detail screen for one show by hosting a ShowDetailFragment in R.id.content_main and
 * passing it the launch intent's extras as arguments. On phones the toolbar turns from transparent
 * to dark grey as the app bar collapses. On tablets that fade is skipped. The options menu wires
 * search, cast, notifications and an update action. The update action spins an icon until the
 * fragment reports that its reload has finished. Back and Up both finish with a slide-out
 * animation, and they open MainActivity first when this screen is the task root.
 */
package com.wellelia.wakanimapp.test;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.appbar.AppBarLayout;
import com.wellelia.wakanimapp.test.cast.ColorCastUtil;

import app.dialogs.DialogHelper;

import callbacks.EpisodeCallback;

import wakanimapp.wakanimapp.R;

/**
 * Inherits castStateListener, castIndicatorDrawable, castMenuItem, notificationBadge and
 * refreshNotificationCount, since none of these are declared here; this class only fills them in.
 */
public class ShowDetailActivity extends WelleliaActivity {

    private AppBarLayout appBarLayout;
    private Toolbar toolbar;

    /**
     * The update action uses this reference to ask the fragment to reload. After recreation it is
     * read back from the FragmentManager rather than built again.
     */
    private ShowDetailFragment detailFragment;

    /**
     * Set to true by the reload callback when loading completes, and reset to false when a new
     * update starts. The spinner's repeat listener reads it to know when to stop.
     */
    private boolean updatePending = false;

    /**
     * Left empty, so the search view gets no extra setup on this screen.
     */
    @Override
    public void onSearchViewReady(SearchView searchView) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * When this is the only activity in the task, MainActivity is started first so that leaving
     * lands in the app instead of closing the task. In both branches the slide-out animation is
     * set right after finish().
     */
    @Override
    public void onBackPressed() {
        if (isTaskRoot()) {
            Intent mainIntent = new Intent(this, MainActivity.class);
            startActivity(mainIntent);
            finish();
            overridePendingTransition(R.anim.stay, R.anim.right_out);
        } else {
            finish();
            overridePendingTransition(R.anim.stay, R.anim.right_out);
            super.onBackPressed();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before super.onCreate and setContentView, because window features cannot be
        // requested once content is added. The overlay lets content sit under the toolbar, whose
        // background alpha is animated below.
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

        super.onCreate(savedInstanceState);

        // Cast state changes are deliberately ignored on this screen; the listener only has to be
        // non-empty for the inherited cast handling.
        castStateListener = new CastStateListener() {
            @Override
            public void onCastStateChanged(int i) {

            }
        };

        castIndicatorDrawable = ColorCastUtil.loadMediaRouteIcon(this);

        DialogHelper dialogHelper = new DialogHelper(this);

        setContentView(R.layout.activity_show_detail);

        // Inflate the cast mini controller only when Play services are available
        boolean playServicesAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this)
                == ConnectionResult.SUCCESS;
        ViewStub castStub = findViewById(R.id.cast_minicontroller);
        // The mini controller is inflated only when Play services report SUCCESS and the stub
        // exists in the layout. Otherwise it stays an empty stub.
        if (playServicesAvailable && castStub != null) {
            castStub.inflate();
        }


        // APPBAR - TOOLBAR
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // The back arrow is tinted white with SRC_ATOP so it shows against the dark toolbar.
        Drawable upArrow = ContextCompat.getDrawable(this, R.drawable.ic_arrow_back);
        upArrow.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);

        appBarLayout = findViewById(R.id.appbar);

        // Tablets skip the fade, so their toolbar keeps its layout background.
        if(!dialogHelper.isTablet()) {
            appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
                @Override
                public void onOffsetChanged(AppBarLayout appBarLayout, int i) {
                    // i runs from 0 (expanded) to minus the total scroll range (collapsed). For
                    // example, a range of 400 with i = -200 gives 0.5, so the alpha is
                    // Math.round(127.5) = 128.
                    float offset = Math.abs(i) / (float)appBarLayout.getTotalScrollRange();
                    int alpha = Math.round(offset * 255);
                    toolbar.setBackgroundColor(Color.argb(alpha, 23, 23, 23));
                }
            });
        }

        // Only on first creation. After a configuration change the FragmentManager restores the
        // fragment itself, and replacing it again would throw away its state.
        if (savedInstanceState == null) {
            Bundle arguments = getIntent().getExtras();

            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            detailFragment = new ShowDetailFragment();

            // The extras are null when the activity was started without any, and in that case the
            // fragment gets no arguments.
            if (arguments != null) {
                detailFragment.setArguments(arguments);
            }

            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

            fragmentTransaction.replace(R.id.content_main, detailFragment);
            fragmentTransaction.commit();

        } else {
            detailFragment = (ShowDetailFragment) getSupportFragmentManager().findFragmentById(R.id.content_main);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.show_detail, menu);

        final MenuItem searchMenuItem = menu.findItem(R.id.action_search);
        searchMenuItem.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_search_white));

        final MenuItem updateMenuItem = menu.findItem(R.id.action_update);
        updateMenuItem.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_update_white));

        castMenuItem = CastButtonFactory.setUpMediaRouteButton(getApplicationContext(), menu, R.id.media_route_menu_item);

        // Clicks on a custom action view do not reach onOptionsItemSelected, so the same
        // navigation to NotificationsActivity is wired here directly on the view.
        View actionView = menu.findItem(R.id.action_notifications).getActionView();
        actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent notifsIntent = new Intent(ShowDetailActivity.this,
                        NotificationsActivity.class);
                startActivity(notifsIntent);
                overridePendingTransition(R.anim.left_in, R.anim.stay);
            }
        });
        // The badge lives inside the action view, so it can only be found after the menu is
        // inflated. It is then refreshed straight away.
        this.notificationBadge = actionView.findViewById(R.id.notif_badge);
        refreshNotificationCount();

        return true;
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Makes later getIntent() calls return the newest intent. The fragment already shown is
        // not rebuilt here.
        setIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        int id = menuItem.getItemId();

        switch (id) {
            // Up behaves like Back, but it never calls super, and it finishes in both cases after
            // starting MainActivity when this is the task root.
            case android.R.id.home:
                if (isTaskRoot()) {
                    Intent mainIntent = new Intent(this, MainActivity.class);
                    startActivity(mainIntent);
                }
                finish();
                overridePendingTransition(R.anim.stay, R.anim.right_out);
                return true;
            case R.id.action_notifications:
                Intent notifsIntent = new Intent(this, NotificationsActivity.class);
                startActivity(notifsIntent);
                overridePendingTransition(R.anim.left_in, R.anim.stay);
                return true;
            case R.id.action_update:
                // The menu item's icon is replaced with an inflated ImageView so that the view
                // itself can be rotated.
                LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                ImageView imageUpdate = (ImageView) inflater.inflate(R.layout.update_action_view, null);

                Animation rotation = AnimationUtils.loadAnimation(ShowDetailActivity.this, R.anim.rotate);
                // With infinite repeats, onAnimationEnd never fires on its own, so the repeat
                // callback is the only place that stops the spinner.
                rotation.setRepeatCount(Animation.INFINITE);
                rotation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                        // The check runs once per full turn. After the reload sets updatePending,
                        // the next repeat clears the animation and removes the action view, which
                        // brings back the static icon.
                        if (MenuItemCompat.getActionView(menuItem) != null && updatePending) {
                            MenuItemCompat.getActionView(menuItem).clearAnimation();
                            MenuItemCompat.setActionView(menuItem, null);
                        }

                    }
                });
                imageUpdate.startAnimation(rotation);

                // Reset before starting the load, so that a completion left over from an earlier
                // update cannot stop this spinner at its first turn.
                updatePending = false;
                MenuItemCompat.setActionView(menuItem, imageUpdate);

                // detailFragment is null when no fragment was created or restored in onCreate.
                if(detailFragment != null) {
                    detailFragment.loadShow(new EpisodeCallback() {
                        @Override
                        public void onComplete() {
                            updatePending = true;
                        }
                    }, true);
                }

                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }
}
