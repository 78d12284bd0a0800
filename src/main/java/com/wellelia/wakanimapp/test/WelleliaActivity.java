/*
 * Base activity that owns the navigation drawer and its fragments, the options menu with search,
 * cast button and notification badge, episode playback, offline downloads with DRM license
 * renewal, and subscription purchase. initServices creates the shared webClient and userManager
 * and runs in onCreate, onStart and onResume before other code uses them. Playback starts
 * VideoActivity locally or, with a connected CastSession, goes through a stream request,
 * sendShowToCast and loadCastQueue, which share castSession and castMediaList with
 * CastSessionListener. Downloads and renewals run as chains of small callback classes, and billing
 * state sits in static fields shared by all instances.
 */
package com.wellelia.wakanimapp.test;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.SparseArray;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.mediarouter.app.MediaRouteActionProvider;
import androidx.mediarouter.app.MediaRouteButton;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.AdjustPlayStoreSubscription;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.IntroductoryOverlay;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.images.WebImage;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.wellelia.wakanimapp.common.adapter.GsonUTCDateAdapter;
import com.wellelia.wakanimapp.common.models.CatalogueEpisodeItem;
import com.wellelia.wakanimapp.common.models.CatalogueEpisodeItemExtendedInformation;
import com.wellelia.wakanimapp.common.models.CatalogueSeason;
import com.wellelia.wakanimapp.common.models.EpisodeStats;
import com.wellelia.wakanimapp.common.models.FullShowExtended;
import com.wellelia.wakanimapp.common.models.GoogleBillingResultHandlerInterface;
import com.wellelia.wakanimapp.common.models.SubscriptionOfferModel;
import com.wellelia.wakanimapp.common.models.SubscriptionProviderOfferModel;
import com.wellelia.wakanimapp.common.models.SubscriptionPurchaseAndroidModel;
import com.wellelia.wakanimapp.common.models.Subtitle;
import com.wellelia.wakanimapp.common.models.Tags;
import com.wellelia.wakanimapp.common.models.User;
import com.wellelia.wakanimapp.common.remoteconfig.AppRemoteConfig;
import com.wellelia.wakanimapp.test.cast.ColorCastUtil;
import com.wellelia.wakanimapp.test.cast.utils.Utils;
import com.wellelia.wakanimapp.test.downloads.ImageDownloader;
import com.wellelia.wakanimapp.test.downloads.WakaDownloader;
import com.wellelia.wakanimapp.test.downloads.models.WakaDownloadData;
import com.wellelia.wakanimapp.test.tools.AnalyticsTracker;
import com.wellelia.wakanimapp.test.welleliaWebclient.ResultCallback;
import com.wellelia.wakanimapp.test.welleliaWebclient.StatusCallback;
import com.wellelia.wakanimapp.test.welleliaWebclient.WelleliaWebClient;
import com.wellelia.wakanimapp.test.welleliaWebclient.WelleliaWebClient.ResultCode;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import app.ui.fragments.AboutFragment;
import app.ui.fragments.BoolConstants;
import app.ui.fragments.DiaryFragment;
import app.ui.fragments.NewsListFragment;
import app.ui.fragments.SettingsFragment;
import app.ui.fragments.WatchlistFragment;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import app.downloads.notify.RenewalCallback;
import data.UserRepository;
import app.dialogs.DialogHelper;
import prefs.PrefKeys;
import progress.LoadingDialog;
import spans.CustomTypefaceSpan;
import util.NetworkUtils;

import wakanimapp.wakanimapp.R;

public class WelleliaActivity
    extends AppCompatActivity
    implements NavigationView.OnNavigationItemSelectedListener
{
    @Keep public static String ActivityMetric = "/kpz++Ak9Q+ss=";

    /**
     * Built during construction with this instance. Here only isTablet() is used, by
     * onNavigationItemSelected and by updateOrientation, which onCreate calls even before
     * super.onCreate.
     */
    public final DialogHelper deviceHelper = new DialogHelper(this);

    private Menu optionsMenu;
    private MenuItem couponMenuItem;
    private MenuItem upgradeMenuItem;
    public MenuItem castMenuItem;
    public MediaRouteActionProvider mediaRouteActionProvider;
    public MediaRouteButton mediaRouteButton;
    public MenuItem searchMenuItem;
    public SearchView searchView;
    public NavigationView navigationView;
    public Typeface regularTypeface;
    /**
     * Log tag for purchase messages.
     */
    private static String purchaseTag = "PURCHASE";
    /**
     * Static, so the client made by the latest startPurchase call outlives the calling activity.
     * onDestroy of any instance calls endConnection() on it, and each startPurchase call replaces it.
     */
    private static com.android.billingclient.api.BillingClient billingClient;
    /**
     * Shown by renewLicense and dismissed by handleDownloadLicense, onStop and onDestroy. Each
     * renewLicense call replaces the reference with a new dialog.
     */
    private LoadingDialog loadingDialog;
    /**
     * Written by the reply in refreshNotificationCount and read by updateNotificationBadge, where
     * 0 hides the badge.
     */
    public int unreadCount = 0;
    /**
     * Read only by updateOrientation. When true, the screen stays in landscape unless system
     * auto-rotation is on.
     */
    public boolean orientationLocked = false;
    /**
     * Created by initServices when null. playEpisode's cast path replaces it with a new
     * WelleliaWebClient before requesting the stream.
     */
    public WelleliaWebClient webClient;
    /**
     * UserRepository singleton set by initServices; it supplies currentUser and the pending play
     * stats sent in onResume.
     */
    public UserRepository userManager;
    /**
     * Refreshed from userManager with webClient's user id in onStart and castVideoWithOptions.
     * onResume and the coupon intent allow it to be null.
     */
    protected User currentUser;
    /**
     * Cast queue built by sendShowToCast, with one MediaInfo per playable episode of the show. The
     * session listener callbacks onSessionStartFailed, onSessionResumeFailed, onSessionEnded and onSessionEnding set it back to null.
     */
    public LinkedList<MediaInfo> castMediaList;
    public Typeface mediumTypeface;
    /**
     * Stays null when CastContext.getSharedInstance throws. Every cast step checks for null, so casting then stays
     * off.
     */
    public CastContext castContext;
    /**
     * Null until onResume picks up a session or CastSessionListener reports one. playEpisode casts
     * only when this is non-null and isConnected() is true.
     */
    public CastSession castSession;
    private IntroductoryOverlay castOverlay;
    /**
     * Built by setupDrawer. onResume registers the cast listeners only once it exists, and onPause
     * and onDestroy remove them under the same condition.
     */
    public CastStateListener castStateListener;
    /**
     * CastSessionListener created in onCreate. It copies session changes into castSession and
     * castMediaList and refreshes the options menu.
     */
    private SessionManagerListener<CastSession> sessionListener;
    /**
     * Badge inside the notifications action view, found in onCreateOptionsMenu. It stays null
     * until then, and updateNotificationBadge skips work while it is null.
     */
    public TextView notificationBadge;
    /**
     * Media route icon loaded in setupDrawer and recoloured in place by tintCastIndicator.
     */
    public Drawable castIndicatorDrawable;

    /**
     * Drawer item currently highlighted, kept so the next selection can uncheck it; the
     * Notifications branch re-checks it.
     */
    public MenuItem selectedMenuItem;
    /**
     * Id of the last drawer choice other than UpgradeMenu and Notifications; it starts at Accueil
     * and onCreate resets it to Accueil.
     */
    public int selectedNavItemId = R.id.Accueil;

    /**
     * Fragment picked in onNavigationItemSelected and committed by replaceContentFragment, at once
     * on tablets or when the drawer closes. Null means there is nothing to commit.
     */
    public Fragment currentFragment;

    public WelleliaActivity()
    {
        new HashMap<>();
    }

    //------------------------------------------------------------------------------------------
    // Cast icon/introduction overlay management
    //------------------------------------------------------------------------------------------

    protected void tintCastIndicator(@ColorInt int color)
    {
        // Tints the shared drawable in place and pushes it to mediaRouteButton. The action
        // provider's button is only updated when mediaRouteButton is also set, and without
        // castIndicatorDrawable (before setupDrawer) nothing changes.
        if (castIndicatorDrawable != null) {
            DrawableCompat.setTint(castIndicatorDrawable, color);

            if (mediaRouteButton != null) {
                mediaRouteButton.setRemoteIndicatorDrawable(castIndicatorDrawable);

                if (mediaRouteActionProvider != null && mediaRouteActionProvider.getMediaRouteButton() != null) {
                    mediaRouteActionProvider.getMediaRouteButton().setRemoteIndicatorDrawable(castIndicatorDrawable);
                }
            }
        }
    }

    /**
     * Drops the pending fragment so a later drawer close commits nothing, and unchecks the
     * highlighted item while keeping selectedMenuItem itself.
     */
    public void clearCurrentFragment()
    {
        currentFragment = null;
        if (selectedMenuItem != null) {
            selectedMenuItem.setChecked(false);
        }
    }

    // Handles the main drawer item selection events and loads the associated fragments to the right side panel.
    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem)
    {
        // UpgradeMenu never stays checked. It clears both highlights, opens the plan chooser and
        // returns before the drawer-closing code, so the drawer stays open.
        if (menuItem.getItemId() == R.id.UpgradeMenu) {
            menuItem.setChecked(false);  // unchecking the subscribe menu item
            if (selectedMenuItem != null) {
                selectedMenuItem.setChecked(false); // unchecking the selected previous menu item
            }

            AnalyticsTracker.logSubscribeBtnClick("navigation_menu");
            openChoosePlanScreen(this);
            return true;
        } else if (menuItem.getItemId() == R.id.Notifications) {
            // Notifications opens its own screen without changing the selection, so the previous
            // item is re-checked and currentFragment keeps its value.
            menuItem.setChecked(false);  // unchecking the notifications menu item
            if (selectedMenuItem != null) {
                selectedMenuItem.setChecked(true); // re-checking the previously selected menu item
            }

            Intent intent = new Intent(this, NotificationsActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.left_in, R.anim.stay);
        } else {
            // Recorded even when the item is already checked; the checked state then skips all
            // fragment and action work below.
            selectedNavItemId = menuItem.getItemId();
            //  Set item as selected to persist highlight
            if (!menuItem.isChecked()) {  // do nothing if same item is selected again
                // unchecking the selected previous menu item
                if (selectedMenuItem != null) {
                    selectedMenuItem.setChecked(false);
                }

                // saving the selected menu item to be unchecked when next menu item is selected
                selectedMenuItem = menuItem;

                // CouponCode is never checked and sets no fragment. It opens SubscribeActivity
                // instead, so currentFragment keeps its previous value.
                if (selectedNavItemId != R.id.CouponCode) {
                    menuItem.setChecked(true);

                    // Cleared first, so search and Deco, which build no fragment, leave nothing
                    // for replaceContentFragment to commit.
                    currentFragment = null;

                    //  Open the proper fragment
                    if (selectedNavItemId == R.id.Accueil) {
                        currentFragment = new HomeFragment();
                    } else if (selectedNavItemId == R.id.Catalogue) {
                        currentFragment = new CatalogFragment();
                    } else if (selectedNavItemId == R.id.Collection) {
                        currentFragment = new CollectionFragment();
                    } else if (selectedNavItemId == R.id.Watchlist) {
                        currentFragment = new WatchlistFragment();
                    } else if (selectedNavItemId == R.id.Downloads) {
                        currentFragment = new DownloadsFragment();
                    } else if (selectedNavItemId == R.id.Actualite) {
                        currentFragment = new NewsListFragment();
                    } else if (selectedNavItemId == R.id.Agenda) {
                        currentFragment = new DiaryFragment();
                    } else if (selectedNavItemId == R.id.A_propos_de) {
                        currentFragment = new AboutFragment();
                    } else if (selectedNavItemId == R.id.Parametres) {
                        currentFragment = new SettingsFragment();
                    } else if (selectedNavItemId == R.id.action_search) {
                        // Expand the searchView
                        searchView.onActionViewExpanded();
                        // The search item gets the search view expanded and then iconified, with
                        // no fragment change.
                        searchView.setIconified(true);
                    } else if (selectedNavItemId == R.id.Deco) {
                        // Logout order: the FCM token is unregistered first, then the user token
                        // preferences are cleared with commit(), which writes synchronously. The
                        // user repository is cleared next, and only then does
                        // RegisterLoginActivity start and this activity finish.
                        webClient.unregisterFcmToken();

                        SharedPreferences.Editor sharedPrefEditor = getSharedPreferences(WelleliaWebClient.userTokenPrefsName, Context.MODE_PRIVATE).edit();
                        sharedPrefEditor.clear();
                        sharedPrefEditor.commit();

                        userManager.clear();

                        Intent intent = new Intent(this, RegisterLoginActivity.class);
                        startActivity(intent);
                        finish();
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    }
                } else {
                    Intent intent = new Intent(WelleliaActivity.this, SubscribeActivity.class);
                    intent.putExtra("fromMenu", true);
                    // The SVOD flag is false when no current user is loaded.
                    intent.putExtra("isAccountValidSVOD", currentUser != null && currentUser.isAccountValidSVOD());
                    startActivity(intent);
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                }

                // Tablets commit the chosen fragment right away; phones wait for onDrawerClosed in
                // the listener from setupDrawer.
                if (deviceHelper.isTablet()) {
                    replaceContentFragment();
                }
            }

            // searchMenuItem is assigned in onCreateOptionsMenu, so this line needs the options
            // menu to exist.
            if (selectedNavItemId != R.id.action_search) {
                searchMenuItem.collapseActionView();
            }
        }

        //  Close navigation drawer
        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        // Reached by every branch except UpgradeMenu; in all cases the item is reported as
        // handled.
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(Gravity.START);
        }

        return true;
    }

    /**
     * Wires the drawer listener, search view and cast state listener, and styles the nav menu.
     * Until this runs, castStateListener is null, so onResume registers no cast listeners, and
     * castIndicatorDrawable is null, so tintCastIndicator does nothing.
     */
    public void setupDrawer()
    {
        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        if (drawerLayout != null) {
            drawerLayout.addDrawerListener(
                    new DrawerLayout.DrawerListener() {
                        @Override
                        public void onDrawerSlide(View drawerView, float slideOffset)
                        {
                        }
                        @Override
                        public void onDrawerOpened(View drawerView)
                        {
                        }
                        @Override
                        public void onDrawerClosed(View drawerView)
                        {
                            // Runs on every close. On phones this is where a fragment picked in
                            // the drawer is committed, and nothing happens while currentFragment
                            // is null.
                            replaceContentFragment();
                        }

                        @Override
                        public void onDrawerStateChanged(int newState)
                        {
                        }
                    });
        }

        // Initialize search options
        setSearchView(new SearchView(this));
        // setSearchView has already called onSearchViewReady, so subclass setup runs before these
        // defaults are applied.
        searchView.setIconifiedByDefault(true);
        searchView.setFocusable(true);
        searchView.requestFocusFromTouch();

        // Icon kept for tintCastIndicator, which recolours it and hands it to the route buttons.
        castIndicatorDrawable = ColorCastUtil.loadMediaRouteIcon(this);

        castStateListener = new CastStateListener()
        {
            @Override
            public void onCastStateChanged(int state)
            {
                // Any state other than NO_DEVICES_AVAILABLE tries to show the cast introduction
                // overlay.
                if (state != CastState.NO_DEVICES_AVAILABLE) {
                    showCastIntroOverlay();
                }
            }
        };

        NavigationView navView = findViewById(R.id.nav_view);
        if (navView != null) {
            Menu navMenu = navView.getMenu();
            // Only top-level items get the font. UpgradeMenu also gets the subscription colour and
            // is kept for the visibility check in onResume, and the CouponCode item is kept as
            // well.
            for (int i = 0; i < navMenu.size(); i++) {
                final MenuItem menuItem = navMenu.getItem(i);
                final SubMenu subMenu = menuItem.getSubMenu();

                if (subMenu != null && subMenu.size() > 0) {
                    for (int j = 0; j < subMenu.size(); j++) {
                        subMenu.getItem(j);
                    }
                }

                if (menuItem.getItemId() == R.id.UpgradeMenu) {
                    applyMenuItemFont(menuItem, true);
                    upgradeMenuItem = menuItem;
                } else {
                    applyMenuItemFont(menuItem, false);
                }

                if (menuItem.getItemId() == R.id.CouponCode) {
                    couponMenuItem = menuItem;
                }
            }
        }
    }

    /**
     * Removes any overlay still on screen, then builds the new one in a Handler post, so it is
     * created after the current work on this thread. setSingleTime() lets the cast framework show
     * it only once. Nothing happens while the cast menu item is missing or hidden.
     */
    private void showCastIntroOverlay()
    {
        if (castOverlay != null) {
            castOverlay.remove();
        }

        if (castMenuItem != null && castMenuItem.isVisible()) {
            new Handler().post(
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        castOverlay = new IntroductoryOverlay.Builder(WelleliaActivity.this, castMenuItem).
                            setTitleText(getString(R.string.introducing_cast)).
                            setOverlayColor(R.color.colorSecondary).
                            setSingleTime().
                            setOnOverlayDismissedListener(new IntroductoryOverlay.OnOverlayDismissedListener()
                            {
                                @Override
                                public void onOverlayDismissed()
                                {
                                    // Clearing the field makes the next showCastIntroOverlay call
                                    // skip remove().
                                    castOverlay.remove();
                                    castOverlay = null;
                                }
                            }).
                            build();

                        castOverlay.show();
                    }
                });
        }
    }

    /**
     * Loads the bold font from assets on every call and spans the whole title with it. With
     * useSubscribeColor the whole title is also coloured colorSubscriptionLight.
     */
    private void applyMenuItemFont(MenuItem menuItem, boolean useSubscribeColor)
    {
        // Apply custom font to nav drawer's menu items
        Typeface menuFont = Typeface.createFromAsset(this.getAssets(), "fonts/geomanist-bold-webfont.ttf");
        SpannableString mNewTitle = new SpannableString(menuItem.getTitle());
        mNewTitle.setSpan(
            new CustomTypefaceSpan("", menuFont),
                0,
                mNewTitle.length(),
                Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        if (useSubscribeColor) {
            mNewTitle.setSpan(
                new ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorSubscriptionLight)),
                0, mNewTitle.length(), 0);
        }

        menuItem.setTitle(mNewTitle);
    }

    /**
     * Asks the server for the unread count and updates the badge when the reply is OK and parses.
     * The badge is also updated at once with the count already held, so it shows the last known
     * value until the reply arrives. Non-OK replies keep the old count, and parse errors go to
     * Crashlytics only outside debug builds.
     */
    public void refreshNotificationCount()
    {
        webClient.getNotificationCount(
            new ResultCallback()
            {
                @Override
                public void onResult(ResultCode code, String statusMessage, String responseData)
                {
                    if (!WelleliaActivity.this.isFinishing()) {
                        if (code == ResultCode.OK) {
                            try {
                                Gson gson = new GsonBuilder().
                                    registerTypeAdapter(Date.class, new GsonUTCDateAdapter()).
                                    create();
                                // responseData must be a bare JSON number such as 5; anything else
                                // throws into the catch below and leaves unreadCount unchanged.
                                unreadCount = gson.fromJson(responseData.toString(), int.class).intValue();
                                updateNotificationBadge();
                            } catch (Exception ex) {
                                if (!BoolConstants.DEBUG) {
                                    FirebaseCrashlytics.getInstance().recordException(ex);
                                }
                            }
                        }
                    }
                }
            });

        updateNotificationBadge();
    }

    /**
     * Queue-only variant: castMediaList is filled, and a later loadCastQueue call is needed to
     * start playback.
     */
    protected void castVideo(Context context, Uri videoUrl, int episodeId, int showId, ArrayList<Subtitle> subtitles)
    {
        castVideoWithOptions(context, videoUrl, episodeId, showId, subtitles, false);
    }

    /**
     * With shouldSkipSessionCheck true, castSession must exist and isConnected() must be true, and the queue
     * is loaded as soon as the show arrives. With false, castMediaList is only filled. currentUser
     * is refreshed because sendShowToCast reads its SVOD flag for every queue item.
     */
    protected void castVideoWithOptions(Context context, Uri videoUrl, int episodeId, int showId, ArrayList<Subtitle> subtitles, boolean shouldSkipSessionCheck)
    {
        if (shouldSkipSessionCheck) {
            Session session = castSession;
            if (session == null || !session.isConnected()) {
                return;
            }
        }

        // Get the up to date current user.
        currentUser = userManager.getUser(webClient.getUserId());

        // Uses a new WelleliaWebClient rather than webClient for the show request. The reply goes
        // to sendShowToCast with every argument captured by the lambda.
        new WelleliaWebClient(this).getShowWithBundle(showId, true,
            (responseCode, statusMessage, responseData) ->
                sendShowToCast(shouldSkipSessionCheck, context, episodeId, showId, videoUrl, subtitles, responseCode, statusMessage, responseData));
    }

    /**
     * Turns the show reply into castMediaList. The queue holds one MediaInfo per episode, limited
     * to the requested episode's adaptation type, and only the requested episode gets a contentUri
     * entry, which loadCastQueue uses as the start index. On arrival only a null castSession is
     * rejected (isConnected() is not checked again), and only when shouldSkipSessionCheck is true.
     */
    private void sendShowToCast(boolean shouldSkipSessionCheck, Context context, int episodeId, int showId, Uri videoUrl, ArrayList subtitles, ResultCode responseCode, String statusMessage, String responseData)
    {
        // The session is checked again once the response arrives.
        if ((!shouldSkipSessionCheck || castSession != null) && !this.isFinishing()) {
            // Despite its name, this holds the start position in milliseconds passed to
            // castEpisode, not a queue index.
            int startingIndex = 0;

            if (responseCode == ResultCode.OK) {
                try {
                    Gson gson = new GsonBuilder().
                            registerTypeAdapter(Date.class, new GsonUTCDateAdapter()).
                            create();
                    // Keyed by episode id, so an id listed in two seasons keeps the last season
                    // seen in both arrays. SparseArray keeps keys sorted, so the queue comes out
                    // in ascending id order, not season order.
                    SparseArray<CatalogueEpisodeItem> episodes = new SparseArray<>();
                    SparseArray<CatalogueSeason> seasonsForEpisodes = new SparseArray<>();
                    String chromeCastSessionToken = null;
                    String showName = null;
                    // Stays -1 when the requested episode is not in the reply, and then every
                    // episode is kept.
                    int adaptationType = -1;

                    FullShowExtended show = gson.fromJson(responseData, FullShowExtended.class);

                    if (show != null) {
                        chromeCastSessionToken = show.getChromeCastSessionToken();
                        showName = show.getName();

                        ArrayList<CatalogueSeason> seasons = show.getSeasons();

                        if (seasons != null) {
                            for (CatalogueSeason season : seasons) {
                                ArrayList<CatalogueEpisodeItem> seasonEpisodes = season.getEpisodes();
                                if (seasonEpisodes != null) {
                                    for (CatalogueEpisodeItem episode : seasonEpisodes) {
                                        seasonsForEpisodes.put(episode.getId(), season);
                                        episodes.put(episode.getId(), episode);
                                        if (episode.getId() == episodeId) {
                                            // Adaptation type of the season holding the requested
                                            // episode; only episodes from seasons of the same type
                                            // stay in the queue.
                                            adaptationType = season.getAdaptationType();
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // With no episodes at all, an error dialog is shown whose button handler does
                    // nothing, and castMediaList keeps its earlier value.
                    if (episodes.size() == 0) {
                        String error = "Failed to retrieve a proper show to send to the chrome cast device.";
                        DialogHelper.createErrorDialog(context, error, (d, w) -> ignoreDialogClick(d, w)).show();
                        Log.e("VideoBrowserActivity", error);
                        return;
                    }

                    // Remove items that aren't supposed to be played.
                    if (adaptationType != -1) {
                        // Example: the requested episode sits in a season of type 1, and the show
                        // has type 1 and type 2 seasons; only episodes from type 1 seasons are
                        // copied to the new array.
                        SparseArray<CatalogueEpisodeItem> filteredEpisodes = new SparseArray<>();
                        for (int i = 0; i < episodes.size(); i++) {
                            CatalogueEpisodeItem episode = episodes.valueAt(i);
                            int episodeAdaptationType = seasonsForEpisodes.get(episode.getId()).getAdaptationType();
                            if (episodeAdaptationType == adaptationType) {
                                filteredEpisodes.put(episode.getId(), episode);
                            }
                        }

                        episodes = filteredEpisodes;
                    }

                    // Compile all the web images from the episodes.
                    LinkedList<MediaInfo> items = new LinkedList<>();
                    for (int i = 0; i < episodes.size(); i++) {
                        CatalogueEpisodeItem episode = episodes.valueAt(i);

                        // Replace http by https and add the Chromecast filter
                        String contentUri = null;
                        MediaMetadata movieMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_TV_SHOW);
                        final int currentEpisodeId = episode.getId();

                        movieMetadata.putInt("episodeId",  currentEpisodeId);
                        // 1 only when the episode is both bought and premium. The other flags use
                        // the same 1/0 encoding for the receiver.
                        movieMetadata.putInt("hasBought",  episode.isAlreadyBought() && episode.isHavePremium() ? 1 : 0);
                        // currentUser was refreshed in castVideoWithOptions, and the same account
                        // flag is written on every item.
                        movieMetadata.putInt("isAccountValidSVOD", currentUser.isAccountValidSVOD() ? 1 : 0);
                        CatalogueSeason season = seasonsForEpisodes.get(currentEpisodeId);
                        movieMetadata.putInt("seasonId", season.getIdSeason());
                        movieMetadata.putInt("showId", showId);
                        movieMetadata.putString("chromeCastSessionToken", chromeCastSessionToken);
                        movieMetadata.putInt("haveFree", episode.isHaveFree() ? 1 : 0);
                        movieMetadata.putInt("haveSVOD", episode.isHaveSVOD() ? 1 : 0);
                        movieMetadata.putInt("havePremium", episode.isHavePremium() ? 1 : 0);

                        // Title is the episode number, a dash and the show name; the season name
                        // becomes the subtitle.
                        movieMetadata.putString("com.google.android.gms.cast.metadata.TITLE", episode.getNumero() + " - " + showName);
                        movieMetadata.putString("com.google.android.gms.cast.metadata.SUBTITLE", season.getName());

                        String imageUrl = episode.getTrueImageUrl();
                        movieMetadata.addImage(new WebImage(Uri.parse(imageUrl.replace("http://", "https://"))));

                        if (episodeId == currentEpisodeId) {
                            // Upgrades both plain and URL-encoded http schemes and adds the
                            // Chromecast8 filter to the encoded HLS or DASH format parameter. The
                            // HLS format also becomes m3u8-aapl-v3.
                            contentUri = videoUrl.toString().
                                replace("http://", "https://").
                                replace("http%3A%2F%2F", "https%3A%2F%2F").
                                replace("%28format%3Dm3u8-aapl", "%28format%3Dm3u8-aapl-v3%2Cfilter%3DChromecast8").
                                replace("%28format%3Dmpd-time-csf", "%28format%3Dmpd-time-csf%2Cfilter%3DChromecast8");

                            movieMetadata.putString("contentUri", contentUri);
                            // Subtitles go into the metadata as one JSON string, and only for the
                            // requested episode.
                            if (subtitles != null && subtitles.size() > 0) {
                                Gson g = new Gson();
                                String jsonSubtitles = g.toJson(subtitles);
                                movieMetadata.putString("subtitles", jsonSubtitles);
                            }
                            // playTime is scaled by 1000 into the position castEpisode expects, so
                            // 95 becomes 95000 ms.
                            startingIndex = episode.getPlayTime() * 1000;
                        }

                        Integer duration = episode.getDuration();
                        // The content id is the episode id as text. A duration of 0 or less is
                        // sent as UNKNOWN_DURATION.
                        MediaInfo.Builder mBuilder = new MediaInfo.Builder(Integer.toString(currentEpisodeId)).
                            setMetadata(movieMetadata).
                            setStreamType(MediaInfo.STREAM_TYPE_BUFFERED).
                            setStreamDuration(duration > 0 ? duration : MediaInfo.UNKNOWN_DURATION);

                        // Only the requested item gets a content type: HLS when its URL still
                        // contains m3u8-aapl, DASH otherwise.
                        if (contentUri != null) {
                            if (contentUri.contains("m3u8-aapl")) {
                                mBuilder = mBuilder.setContentType("application/vnd.apple.mpegurl");
                            } else {
                                mBuilder = mBuilder.setContentType("application/dash+xml");
                            }
                        }

                        items.add(mBuilder.build());
                    }

                    // Replaces any earlier queue in one assignment, so a failure earlier in the
                    // block leaves the old list in place.
                    castMediaList = items;

                    // In queue-only mode the list waits for a later loadCastQueue call.
                    if (shouldSkipSessionCheck) {
                        castEpisode(startingIndex);
                    }
                } catch (Exception ex) {
                    // Any exception while building the queue is only logged.
                    if (ex.getLocalizedMessage() != null) {
                        Log.e("VideoBrowserActivity", ex.getLocalizedMessage());
                    }
                }
            } else if (responseCode != ResultCode.NETWORK_BAD_REQUEST) {
                // Both buttons of the retry dialog only dismiss it; nothing is requested again.
                AlertDialog.Builder failDialog;
                if (responseCode == ResultCode.NETWORK_IS_GEORESTRICTED) {
                    failDialog = DialogHelper.createGeoRestrictedDialog(context, (d, w) -> dismissDialogOnNegative(d, w));
                } else {
                    failDialog = DialogHelper.createRetryDialog(context,
                        (dialog, which) -> dismissDialog(dialog, which),
                        (dialog, which) -> dismissDialogOnCancel(dialog, which));
                }
                failDialog.show();
            }
        }
    }

    /**
     * First network step of an offline download. The episode stream details go to
     * EpisodeInfoCallback, which parses them and calls downloadEpisode.
     */
    private void fetchEpisodeDownloadInfo(int episodeId, boolean userHasBought, RenewalCallback renewalCallback)
    {
        webClient.getEpisodeStream(episodeId, userHasBought,
                new EpisodeInfoCallback(this, episodeId, renewalCallback, userHasBought));
    }

    /**
     * Starts the image part of the download chain with the show poster. DownloadShowImageCallback
     * then fetches the episode image, and DownloadEpisodeImageCallback queues the video. The
     * STORAGE_INDEX preference (default 0) travels along as flags, where 1 asks for external
     * storage, and one ImageDownloader is shared by both image stages.
     */
    protected void downloadEpisode(CatalogueEpisodeItemExtendedInformation episodeInformation, boolean userHasBought, RenewalCallback renewalCallback)
    {
        SharedPreferences sharedPreferences = getSharedPreferences(PrefKeys.PREFS_NAME, MODE_PRIVATE);
        int downloadStorageType = sharedPreferences.getInt(PrefKeys.STORAGE_INDEX, 0);

        ImageDownloader imageDownloader = new ImageDownloader(this);
        String imageUrl = episodeInformation.getShow().getTrueImageUrl();
        imageDownloader.downloadImage(imageUrl, new DownloadShowImageCallback(
                this,
                episodeInformation,
                imageDownloader,
                downloadStorageType,
                userHasBought,
                renewalCallback));
    }

    /**
     * Entry point for a download when the purchase state is not known; userHasBought is passed as
     * false.
     */
    public void requestDownload(int episodeId, RenewalCallback renewalCallback)
    {
        ensureLoggedInAndDownload(episodeId, false, renewalCallback);
    }

    /**
     * Runs fetchEpisodeDownloadInfo through DialogHelper.runWhenOnlineOrElse. On its other branch
     * the renewalCallback gets (false, null, null), so callbacks must accept a null error and null
     * data.
     */
    public void ensureLoggedInAndDownload(final int episodeId, boolean userHasBought, RenewalCallback renewalCallback)
    {
        DialogHelper.runWhenOnlineOrElse(webClient.getContext(),
                () -> fetchEpisodeDownloadInfo(episodeId, userHasBought, renewalCallback),
                () -> reportDownloadFailure(renewalCallback));
    }

    @Override
    public boolean dispatchKeyEvent(@NonNull KeyEvent event)
    {
        // Retrieve the cast context. This may throw an exception.
        try {
            // Fetched again on every key event. If the call throws, castContext keeps whatever it
            // held before.
            castContext = CastContext.getSharedInstance(this);
        } catch (Exception exc) {
            // do nothing
        }
        if (castContext == null){
            return super.dispatchKeyEvent(event);
        }
        // A true result from castContext.onDispatchVolumeKeyEventBeforeJellyBean() consumes the event, and the normal dispatch is then
        // skipped.
        return castContext.onDispatchVolumeKeyEventBeforeJellyBean(event) || super.dispatchKeyEvent(event);
    }

    /**
     * originActivity must be a WelleliaActivity, and on the local player path also a
     * FragmentActivity; anything else throws ClassCastException. The checks run in this order:
     * expired offline license, then rights, then cast versus local playback.
     */
    public void playEpisode(
        Activity originActivity, final int episodeId, final int position, final int duration,
        ArrayList<Tags> tags, boolean userHasBought, boolean allowFree, boolean allowPreview)
    {
        WelleliaActivity welleliaActivity = ((WelleliaActivity) originActivity);
        // This local currentUser is read through the origin activity's repository and hides the
        // field inside this method.
        User currentUser = welleliaActivity.userManager.getUser(welleliaActivity.webClient.getUserId());

        // check if episode is downloaded and its license is expired
        boolean isSessionExpired;
        WakaDownloadData download = WakaDownloader.getInstance().getDownloadData(episodeId);
        // Expired means a completed download whose license status is 2. A partial download, no
        // download or any other status goes on to the rights check.
        isSessionExpired = download != null &&
                            download.downloadState == Download.STATE_COMPLETED &&
                            download.getLicenseExpirationStatus() == 2;

        if(isSessionExpired){
            String title = getString(R.string.episode_cant_be_watched);
            String message = getString(R.string.renew_licence_text);
            String positiveText = getString(R.string.renew);

            // The dialog is shown on this activity, while the renewal runs on originActivity
            // through RenewLicenseClickListener, which later replays this call.
            DialogInterface.OnClickListener onPositiveClickListener =
                new RenewLicenseClickListener(this, originActivity, download, episodeId, position, duration, tags, userHasBought, allowFree, allowPreview);

            DialogInterface.OnClickListener onNegativeClickListener = new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                }
            };

            DialogHelper.createMessageDialogWithPositive(this, title, message, positiveText, onPositiveClickListener, onNegativeClickListener).show();
        } else {
            // Playable when any of these holds: valid SVOD account, bought, free allowed, or
            // preview not allowed. Example: allowPreview true with the other three false gives
            // false, and the subscribe dialog follows.
            boolean canBePlayed =
                    (currentUser != null && currentUser.isAccountValidSVOD()) ||
                    userHasBought ||
                    allowFree ||
                    !allowPreview;

            if (canBePlayed) {
                // With a cast session whose isConnected() is true, the stream URL is fetched and cast, and
                // webClient is replaced by a new instance. Otherwise VideoActivity starts.
                if (castSession != null && castSession.isConnected()) {
                    webClient = new WelleliaWebClient(this);
                    // The third argument is true when there is no user or no valid SVOD account.
                    // PlaybackUrlCallback then casts the chosen stream or handles the sharing and
                    // forbidden errors.
                    webClient.getStreamUrlInternal(episodeId, userHasBought, currentUser == null || !currentUser.isAccountValidSVOD(), true,
                        new PlaybackUrlCallback(this, this, episodeId, originActivity, position, duration, tags, userHasBought, allowFree, allowPreview, currentUser));
                } else {
                    // Local playback: position and duration go as extras, and tags only when
                    // non-null. allowFree and allowPreview are not passed on.
                    Intent videoActivity = new Intent(originActivity, VideoActivity.class);
                    videoActivity.putExtra("idEpisodeItem", episodeId);
                    videoActivity.putExtra("position", position);
                    videoActivity.putExtra("duration", duration);

                    if (tags != null) {
                        videoActivity.putExtra("episodeTags", tags);
                    }

                    videoActivity.putExtra("userHasBought", userHasBought);

                    FragmentActivity fragmentActivity = (FragmentActivity) originActivity;
                    // Request code 20. If originActivity is a WelleliaActivity, its
                    // onActivityResult passes the result on to the content fragment.
                    fragmentActivity.startActivityForResult(videoActivity, 20);
                    fragmentActivity.overridePendingTransition(R.anim.left_in, R.anim.stay);
                }
            } else {
                String title, message, positiveText;
                title = getString(R.string.free_title_plan);
                message = getString(R.string.svod_only_text_dialog);
                positiveText = getString(R.string.sub_plan_cta_no_trial);

                DialogInterface.OnClickListener onPositiveClickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // The subscribe dialog is shown on originActivity, and its positive button
                        // opens the plan chooser only while that activity is alive.
                        if (originActivity != null && !originActivity.isFinishing()) {
                            AnalyticsTracker.logSubscribeBtnClick("player");
                            openChoosePlanScreen(originActivity);
                        }
                    }
                };

                DialogInterface.OnClickListener onNegativeClickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                };

                DialogHelper.createMessageDialogWithPositive(originActivity, title, message, positiveText, onPositiveClickListener, onNegativeClickListener).show();
            }
        }
    }

    //------------------------------------------------------------------------------------------
    // Regular activity overrides
    //------------------------------------------------------------------------------------------

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Passes every result to whatever fragment fills content_main, so results of requests the
        // activity started, such as code 20 from playEpisode, reach that fragment.
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.content_main);
        if (currentFragment != null) {
            currentFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();

        // Applies the orientation rule again once the back press is handled.
        updateOrientation();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        getIntent().getExtras();

        if (BoolConstants.STRICT_MODE) {
            // When the STRICT_MODE flag is set, the thread policy logs network and custom slow
            // calls and the VM policy logs leaked SQLite, closable and activity objects.
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                .detectNetwork()
                .detectCustomSlowCalls()
                .penaltyLog()
                .build());
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                .detectLeakedSqlLiteObjects()
                .detectLeakedClosableObjects()
                .detectActivityLeaks()
                .penaltyLog()
                .build());
        }
        // Requested before super.onCreate so the orientation is set as the activity is created.
        // deviceHelper already works here because it was built with the instance.
        updateOrientation();
        super.onCreate(savedInstanceState);

        selectedNavItemId = R.id.Accueil;

        mediumTypeface = Typeface.createFromAsset(getAssets(), "fonts/geomanist-medium-webfont.ttf");
        regularTypeface = Typeface.createFromAsset(getAssets(), "fonts/geomanist-regular-webfont.ttf");

        // Must come before any use of webClient or userManager.
        initServices();

        // Only the session listener is created here; the cast state listener comes from
        // setupDrawer.
        sessionListener = new CastSessionListener();

        // Retrieve the cast context. This may throw an exception.
        try {
            castContext = CastContext.getSharedInstance(this);
        } catch (Exception exc) {
            // do nothing
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.main, menu);

        optionsMenu = menu;

        // Set up the search item.
        menu.findItem(R.id.action_search).setIcon(ContextCompat.getDrawable(this, R.drawable.ic_search));
        // Stored so onNavigationItemSelected can collapse the search action view.
        setActionSearchItem(menu.findItem(R.id.action_search));

        // Turn on the cast option.
        // This may throw an exception.
        try {
            // Stays null when setup throws; showCastIntroOverlay checks for that before building
            // an overlay.
            castMenuItem = CastButtonFactory.setUpMediaRouteButton(getApplicationContext(), menu, R.id.media_route_menu_item);
        } catch (Exception exc) {
            // do nothing
        }

        // Set up the notification badge.
        MenuItem notifItem = menu.findItem(R.id.action_notifications);
        // The menu must give action_notifications an action view that contains notif_badge.
        View actionView = notifItem.getActionView();
        notificationBadge = actionView.findViewById(R.id.notif_badge);

        // Called only after the badge is found, so both the immediate update and the reply can
        // fill it.
        refreshNotificationCount();

        // The action view receives the touches, so it gets its own listener doing what
        // onOptionsItemSelected does for action_notifications.
        actionView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(WelleliaActivity.this, NotificationsActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.left_in, R.anim.stay);
            }
        });

        return true;
    }

    @Override
    protected void onDestroy()
    {
        try {
            // The session listener is removed only inside the castStateListener check, matching
            // how onResume adds them. Errors go to Crashlytics outside debug builds.
            if (castContext != null && castStateListener != null) {
                castContext.removeCastStateListener(castStateListener);

                if (castContext.getSessionManager() != null && sessionListener != null) {
                    castContext.getSessionManager().removeSessionManagerListener(sessionListener, CastSession.class);
                }
            }
        } catch (Exception ex) {
            if (!BoolConstants.DEBUG) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }

        super.onDestroy();

        // Closes a loading dialog that a renewal may have left open.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }

        // billingClient is static, so destroying any instance calls endConnection() on the client from the
        // most recent startPurchase.
        if (billingClient != null) {
            billingClient.endConnection();
        }
    }

    private static void dismissDialog(DialogInterface dialog, int which)
    {
        dialog.dismiss();
    }

    private static void dismissDialogOnCancel(DialogInterface dialog, int withId)
    {
        dialog.dismiss();
    }

    private static void dismissDialogOnNegative(DialogInterface dialog, int withId)
    {
        dialog.dismiss();
    }

    private static void ignoreDialogClick(DialogInterface dialog, int withId)
    {
        // NOOP
    }

    /**
     * Failure report with no error text and no download data.
     */
    private static void reportDownloadFailure(RenewalCallback renewalCallback)
    {
        renewalCallback.onResult(false, null, null);
    }

    /**
     * Download button shown after a key id change. It starts a new download with the old entry's
     * userHasBought and reports OK to statusCallback at once, without waiting for the download,
     * then closes the dialog.
     */
    private void downloadAgain(int episodeId, WakaDownloadData download, RenewalCallback renewalCallback, StatusCallback statusCallback, DialogInterface dialog, int which){
        ensureLoggedInAndDownload(episodeId, download.userHasBought, renewalCallback);
        statusCallback.onStatus(ResultCode.OK);
        dialog.dismiss();
    }

    /**
     * Both finish helpers close the dialog and then this activity. They back the cancel and
     * geo-restriction buttons of handleDownloadLicense.
     */
    private void finishOnCancel(DialogInterface dialog, int which) {
        dialog.dismiss();
        finish();
    }

    private void finishOnNegative(DialogInterface dialog, int which) {
        dialog.dismiss();
        finish();
    }

    /**
     * Retry button of handleDownloadLicense. It starts a new renewal, which shows its own loading
     * dialog, then closes this dialog.
     */
    private void renewLicenseAndDismiss(int episodeId, StatusCallback statusCallback, RenewalCallback renewalCallback, DialogInterface dialog, int which) {
        renewLicense(episodeId, statusCallback, renewalCallback);
        dialog.dismiss();
    }

    /**
     * Second step of renewLicense, handling the episode stream reply. Failure codes close the
     * loading dialog and show a geo-restriction or retry dialog, except NETWORK_BAD_REQUEST, which
     * shows nothing. On OK, a download entry is built from the reply only to read its key id and
     * token. With the same kid the stored license is renewed through RenewLicenseCallback;
     * otherwise the old download is removed and the user is offered a fresh one.
     */
    private void handleDownloadLicense(int episodeId, StatusCallback statusCallback, RenewalCallback renewalCallback, WakaDownloadData download, ResultCode responseCode, String statusMessage, String responseData)
    {
        if (!this.isFinishing()) {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }

            AlertDialog.Builder errorDialog;

            if (responseCode != ResultCode.OK) {
                if(responseCode == ResultCode.NETWORK_BAD_REQUEST) {
                    return;
                }
                if (responseCode == ResultCode.NETWORK_IS_GEORESTRICTED) {
                    errorDialog = DialogHelper.createGeoRestrictedDialog(this, (d, w) -> finishOnNegative(d, w));
                } else {
                    errorDialog = DialogHelper.createRetryDialog(this,
                        (dialog, which) -> renewLicenseAndDismiss(episodeId, statusCallback, renewalCallback, dialog, which),
                        (dialog, which) -> finishOnCancel(dialog, which));
                }

                errorDialog.show();
                return;
            }

            CatalogueEpisodeItemExtendedInformation item = new GsonBuilder().registerTypeAdapter(Date.class, new GsonUTCDateAdapter()).create().fromJson(responseData, CatalogueEpisodeItemExtendedInformation.class);
            // Storage type and purchase flag come from the existing download. Image names are
            // empty because only kid and token are read from this entry.
            WakaDownloadData newDownload = WakaDownloadData.createFromCatalogueEpisodeItem(item, download.storageType, "", "", download.userHasBought, 0, currentUser.getUserId());

            // Key ids are compared ignoring case, so "AB12" and "ab12" count as the same key.
            if (newDownload.kid.toLowerCase().equals(download.kid.toLowerCase())) {
                // update local file data
                WakaDownloader
                    .getInstance().
                    renewDrmLicense(download, newDownload.token, new RenewLicenseCallback(this, statusCallback, episodeId, renewalCallback));
            } else {
                // The kid has changed. We can't go further on this renewal, need user to redownload the episode.
                WakaDownloader.getInstance().removeDownloadForEpisode(episodeId);
                AlertDialog.Builder redownloadDialog;

                // The old download is removed before this dialog appears, so it is gone even if
                // the user declines to download again.
                redownloadDialog = DialogHelper.createMessageDialogWithPositive(this,
                    getString(R.string.download_again_title),
                    getString(R.string.licence_cannot_renew),
                    getString(R.string.download),
                    (dialog, which) -> downloadAgain(episodeId, download, renewalCallback, statusCallback, dialog, which),
                    (dialog, which) -> dismissDialogOnNegative(dialog, which));
                redownloadDialog.show();
            }
        }
    }

    /**
     * First step of a license renewal. It shows a loading dialog, then needs a stored download
     * whose licenseExpirationType is 2 before requesting fresh stream details for
     * handleDownloadLicense. The status and renewal callbacks travel unchanged to
     * handleDownloadLicense and on to RenewLicenseCallback.
     */
    public void renewLicense(int episodeId, StatusCallback statusCallback, RenewalCallback renewalCallback)
    {
        loadingDialog = new LoadingDialog(this);
        loadingDialog.show();

        WakaDownloadData download = WakaDownloader.getInstance().getDownloadData(episodeId);
        if (download == null) {
            String error = "Couldn't find download.";
            Log.d("VideoBrowserActivity", error);
            return;
        }

        if (download.licenseExpirationType != 2) {
            String error = "License does not required any renewal.";
            Log.d("VideoBrowserActivity", error);
            return;
        }

        final WelleliaActivity currentActivity = this;
        // The request uses the purchase state saved with the download, not the caller's.
        webClient.getEpisodeStream(episodeId, download.userHasBought, (responseCode, statusMessage, responseData) ->
            currentActivity.handleDownloadLicense(episodeId, statusCallback, renewalCallback, download, responseCode, statusMessage, responseData));
    }

    @Override
    protected void onPause()
    {
        try {
            // Removes the listeners added in onResume. Errors go to Crashlytics outside debug
            // builds.
            if (castContext != null && castStateListener != null) {
                castContext.removeCastStateListener(castStateListener);

                if (castContext.getSessionManager() != null && sessionListener != null) {
                    castContext.getSessionManager().removeSessionManagerListener(sessionListener, CastSession.class);
                }
            }
        } catch (Exception ex) {
            if (!BoolConstants.DEBUG) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }

        // Below Android 8.1 (O_MR1) the orientation rule is applied again on both pause and
        // resume.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
            updateOrientation();
        }

        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if (id == R.id.action_search) {
            Intent intent = new Intent(this, SearchResultActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.left_in, R.anim.left_out);
        } else if (id == R.id.action_notifications) {
            Intent intent = new Intent(this, NotificationsActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.left_in, R.anim.stay);
        } else {
            // The home button acts as back.
            if (id == android.R.id.home) {
                onBackPressed();
            }
        }

        // Returns true for every item, so unknown items are also reported as handled.
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume()
    {
        // Runs first so webClient and userManager exist for the calls below.
        initServices();

        webClient.ensureAuthorized();

        if (NetworkUtils.isNetworkAvailable(this)) {
            // Try sending the stored play times.
            ArrayList<EpisodeStats> playStats = userManager.getPendingEpisodeStats();

            // Pending play stats are sent only when a network is available and cleared only on an
            // OK reply, so failed sends are tried again on a later resume.
            if (playStats != null && !playStats.isEmpty()) {
                webClient.postPlayStats(playStats,
                    new ResultCallback()
                    {
                        @Override
                        public void onResult(ResultCode code, String statusMessage, String responseData)
                        {
                            if (code == ResultCode.OK) {
                                userManager.clearPendingEpisodeStats();
                            }
                        }
                    });
            }
        }

        // Handle any notifications
        refreshNotificationCount();

        // Shown only to users without a valid SVOD account while remote config enables
        // registration; nothing here hides it again.
        if (upgradeMenuItem != null && (currentUser == null || !currentUser.isAccountValidSVOD()) && AppRemoteConfig.getInstance().isRegistrationEnabled()) {
            upgradeMenuItem.setVisible(true);
        }

        // Make sure to monitor cast session state.
        try {
            // Listeners are registered only once setupDrawer has built castStateListener and a
            // cast context was obtained earlier. The context is fetched again before registering.
            if (castContext != null && castStateListener != null) {
                // Re-instantiate the cast context
                castContext = CastContext.getSharedInstance(this);

                if (castContext != null && castContext.getSessionManager() != null && sessionListener != null) {
                    castContext.addCastStateListener(castStateListener);
                    castContext.getSessionManager().addSessionManagerListener(sessionListener, CastSession.class);
                }
            }

            // Picks up the session manager's current session only while no session is held.
            if (castContext != null && castSession == null && castContext.getSessionManager() != null) {
                castSession = castContext.getSessionManager().getCurrentCastSession();
            }
        } catch (Exception ex) {
            if (!BoolConstants.DEBUG) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }
        AnalyticsTracker.logNavigation(this.getClass().getName());
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
            updateOrientation();
        }
        // super.onResume runs last, after the listeners and orientation are set.
        super.onResume();
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Services are ensured first, then currentUser is read from the repository with the web
        // client's user id.
        initServices();

        // Get the new current user.
        currentUser = userManager.getUser(webClient.getUserId());
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // A renewal's loading dialog is closed when the activity stops.
        if (this.loadingDialog != null) {
            this.loadingDialog.dismiss();
        }
    }

    //------------------------------------------------------------------------------------------
    // Media support section
    //------------------------------------------------------------------------------------------

    public void castEpisode(int positionMilliseconds)
    {
        // Loads castMediaList with no active tracks, starting at positionMilliseconds within the
        // item that carries a contentUri.
        loadCastQueue(positionMilliseconds, null);
    }

    public void loadCastQueue(int positionMilliseconds, long[] activeTrackIds)
    {
        // castSession must be non-null, because getRemoteMediaClient() is called on it without a check.
        RemoteMediaClient playerClient = castSession.getRemoteMediaClient();
        // Defaults to the first item. The loop moves it to the last item carrying a contentUri,
        // and sendShowToCast sets that only on the requested episode.
        int startingIndex = 0;

        // Nothing is sent when no queue has been built or the session has no remote media client.
        if (castMediaList != null && playerClient != null) {
            LinkedList<MediaQueueItem> itemsList = new LinkedList<>();

            for (int i = 0; i < castMediaList.size(); i++) {
                MediaInfo mediaInfo = castMediaList.get(i);

                String contentUri = mediaInfo.getMetadata().getString("contentUri");
                if (contentUri != null) {
                    startingIndex = i;
                }

                MediaQueueItem item = new MediaQueueItem.Builder(mediaInfo).build();
                itemsList.add(item);
            }

            // Converts the list to the array queueLoad needs; each MediaQueueItem wraps one
            // MediaInfo with default options.
            MediaQueueItem[] queue = new MediaQueueItem[itemsList.size()];
            queue = itemsList.toArray(queue);

            // 0: repeat off
            playerClient.queueLoad(
                queue,
                startingIndex,
                0,
                positionMilliseconds,
                null);
        }
    }

    //------------------------------------------------------------------------------------------
    // Google subscription and Chromecast related inners.
    //------------------------------------------------------------------------------------------

    private static final Object offersLock = new Object();
    /**
     * Backend offers from the latest connectBilling. They are written from the offers reply and
     * read by the purchase listener, both under offersLock, to map a bought product back to its
     * offer.
     */
    private static List<SubscriptionOfferModel> subscriptionOffers;

    /**
     * Plan selection reuses RegisterLoginActivity with isChoosePlanOnly set, and any Activity can
     * open it with a fade transition.
     */
    public static void openChoosePlanScreen(Activity callerActivity)
    {
        final Intent intent = new Intent(callerActivity, RegisterLoginActivity.class);
        intent.putExtra("isChoosePlanOnly", true);
        callerActivity.startActivity(intent);
        callerActivity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Purchase listener that also carries the SkuDetails connectBilling launched the flow with, so
     * onPurchasesUpdated can read price and currency for tracking.
     */
    private static abstract class BillingPurchaseListener implements PurchasesUpdatedListener
    {
        public SkuDetails skuDetails;
    }

    /**
     * Flow: connect the client, fetch offers from the backend, query the store for the subs
     * products of matching offers, then launch the purchase for the first product returned. Each
     * failure path calls endConnection() on the client and passes false to the callback.
     */
    private static void connectBilling(final WelleliaWebClient webClient, final Activity activity, final com.android.billingclient.api.BillingClient billingClient, final GoogleBillingResultHandlerInterface callback, final BillingPurchaseListener billingPurchaseListener, final int retry)
    {
        billingClient.startConnection(new BillingClientStateListener()
        {
            @Override
            public void onBillingSetupFinished(com.android.billingclient.api.BillingResult billingResult)
            {
                int responseCode = billingResult.getResponseCode();

                // 0: OK, 1: user canceled
                if (responseCode != 0) {
                    billingClient.endConnection();

                    // A user cancel ends quietly; other codes show the mapped billing message
                    // before the callback gets false.
                    if (responseCode != 1) {
                        Utils.showMessage(activity, getBillingErrorMessage(activity, responseCode));
                    }

                    callback.Callback(false);
                    return;
                }

                // Retrieve all the offers from the backend
                webClient.getSubscriptionOffers((offersResponseCode, statusMessage, offers) ->
                    {
                        if (offersResponseCode == ResultCode.SUBSCRIPTION_EXCEPTION) {
                            billingClient.endConnection();

                            Utils.showMessage(activity, statusMessage);

                            callback.Callback(false);
                        } else if (offersResponseCode != ResultCode.OK) {
                            billingClient.endConnection();

                            // The number put into could_not_retrieve_offers tells the failure
                            // point apart: 1 for a failed request, 2 for no offers, 3 for no store
                            // products.
                            Utils.showMessage(activity, String.format(activity.getString(R.string.could_not_retrieve_offers), 1));

                            callback.Callback(false);
                        } else if (offers == null || offers.size() == 0) {
                            billingClient.endConnection();

                            Utils.showMessage(activity, String.format(activity.getString(R.string.could_not_retrieve_offers), 2));

                            callback.Callback(false);
                        } else {
                            List<String> productIds = new ArrayList<>();

                            synchronized (offersLock) {
                                subscriptionOffers = offers;

                                for (SubscriptionOfferModel offer : (List<SubscriptionOfferModel>) offers) {
                                    if (offer != null) {
                                        SubscriptionProviderOfferModel subscriptionProviderOffer = offer.linkedSubscriptionProviderOffer;

                                        // Only offers with subscriptionType 1 and a linked
                                        // provider offer add a product id to the query.
                                        if (subscriptionProviderOffer != null && offer.subscriptionType == 1) {
                                            String productId = subscriptionProviderOffer.providerId;
                                            productIds.add(productId);
                                        }
                                    }
                                }

                                offersLock.notifyAll();
                            }

                            // query the subscriptions
                            com.android.billingclient.api.SkuDetailsParams.Builder params = com.android.billingclient.api.SkuDetailsParams.newBuilder();
                            // Queried as subscription products ("subs").
                            params
                                .setSkusList(productIds)
                                .setType("subs");

                            billingClient.querySkuDetailsAsync(params.build(),
                                (slotsResult, details) ->
                                {
                                    int offerResponseCode = slotsResult.getResponseCode();
                                    if (offerResponseCode != 0) {
                                        billingClient.endConnection();

                                        if (offerResponseCode != 1) {
                                            Utils.showMessage(activity, getBillingErrorMessage(activity, offerResponseCode));
                                        }

                                        callback.Callback(false);
                                    } else if (details.size() > 0) {
                                        // Only the first returned product is bought. It is stored
                                        // on the listener so onPurchasesUpdated can read it.
                                        billingPurchaseListener.skuDetails = (SkuDetails) details.get(0);

                                        // Launch the purchase flow
                                        billingClient.launchBillingFlow(activity, com.android.billingclient.api.BillingFlowParams.newBuilder().setSkuDetails(billingPurchaseListener.skuDetails).build());
                                    } else {
                                        billingClient.endConnection();

                                        Utils.showMessage(activity, String.format(activity.getString(R.string.could_not_retrieve_offers), 3));

                                        callback.Callback(false);
                                    }
                                });
                        }
                    });
            }

            @Override
            public void onBillingServiceDisconnected()
            {
            }
        });
    }

    /**
     * Entry point for buying a subscription. It builds a new static billingClient whose listener
     * handles the purchase result, then runs connectBilling. Failure paths in connectBilling and
     * in the listener pass false to the callback, and a completed purchase passes the backend's
     * verdict.
     */
    public static void startPurchase(final Activity activity, final GoogleBillingResultHandlerInterface callback)
    {
        final WelleliaWebClient webClient = new WelleliaWebClient(activity);
        final BillingPurchaseListener billingPurchaseListener = new BillingPurchaseListener()
        {
            @Override
            public void onPurchasesUpdated(com.android.billingclient.api.BillingResult billingResult, @Nullable List<Purchase> purchases)
            {
                int responseCode = billingResult.getResponseCode();

                // 0: OK, 1: user canceled
                if (responseCode != 0) {
                    if (responseCode != 1) {
                        Utils.showMessage(activity, getBillingErrorMessage(activity, responseCode));
                    }

                    callback.Callback(false);
                } else {
                    // Exactly one purchase is expected; none or several report
                    // cannot_find_selected_offer with 1.
                    if (purchases != null && purchases.size() == 1) {
                        Purchase purchase = purchases.get(0);

                        SubscriptionPurchaseAndroidModel updateModel = new SubscriptionPurchaseAndroidModel();
                        updateModel.clientId = "CLIENT_ID";
                        updateModel.token = purchase.getPurchaseToken();
                        updateModel.packageName = activity.getApplicationContext().getPackageName();
                        // -1 means not found until a matching offer fills both ids.
                        updateModel.selectedOfferId = -1;
                        updateModel.selectedProviderOfferId = -1;
                        updateModel.purchaseState = purchase.getPurchaseState();
                        updateModel.orderId = purchase.getOrderId();
                        updateModel.purchaseClientVersion = "2";

                        // The first product id of the purchase is matched against providerId of
                        // the stored offers.
                        String productId = (String) purchase.getSkus().get(0);
                        synchronized (offersLock) {
                            if (subscriptionOffers != null) {
                                for (SubscriptionOfferModel offer : subscriptionOffers) {
                                    if (offer != null) {
                                        SubscriptionProviderOfferModel subscriptionProviderOffer = offer.linkedSubscriptionProviderOffer;

                                        if (subscriptionProviderOffer != null && subscriptionProviderOffer.providerId.equals(productId)) {
                                            updateModel.selectedOfferId = subscriptionProviderOffer.subscriptionOfferId;
                                            updateModel.selectedProviderOfferId = subscriptionProviderOffer.id;
                                            break;
                                        }
                                    }
                                }
                            }

                            offersLock.notifyAll();
                        }

                        // Verify if the user purchase was matching an available offer
                        if (updateModel.selectedOfferId == -1 || updateModel.selectedProviderOfferId == -1) {
                            String errorMessage = activity.getString(R.string.cannot_find_selected_offer);
                            Utils.showMessage(activity, String.format(errorMessage, 2));
                            callback.Callback(false);
                            return;
                        }

                        webClient.postSubscriptionPurchase(updateModel, (updateResponseCode, statusMessage, result) ->
                        {
                            boolean isSuccessful = false;

                            // Success is decided by the reply text alone: "true" in any letter
                            // case.
                            if (result != null && result.toLowerCase().equals("true")) {
                                Log.d(purchaseTag, "Successfully bought a subscription.");
                                isSuccessful = true;
                            } else {
                                Utils.showMessage(activity, activity.getString(R.string.could_not_complete_purchase));
                            }

                            callback.Callback(isSuccessful);
                        });

                        // skuDetails is this listener's own field, set by connectBilling.
                        // Attribution tracking runs right after the backend post is sent, without
                        // waiting for its reply, and the price stays in micros, so 4.99 is
                        // 4990000.
                        String currencyCode = skuDetails.getPriceCurrencyCode();
                        long price = skuDetails.getPriceAmountMicros();
                        AdjustPlayStoreSubscription subscription = new AdjustPlayStoreSubscription(price, currencyCode, productId, purchase.getOrderId(), purchase.getSignature(), purchase.getPurchaseToken());
                        subscription.setPurchaseTime(purchase.getPurchaseTime());
                        Adjust.trackPlayStoreSubscription(subscription);
                        Adjust.trackEvent(new AdjustEvent("ADJUST_EVENT_TOKEN"));
                    } else {
                        String errorMessage = activity.getString(R.string.cannot_find_selected_offer);
                        Utils.showMessage(activity, String.format(errorMessage, 1));
                        callback.Callback(false);
                        return;
                    }
                }
            }
        };

        // enablePendingPurchases() must be called before build() for Play Billing. The new client
        // replaces the static one that onDestroy ends.
        billingClient = com.android.billingclient.api.BillingClient.newBuilder(activity).
            enablePendingPurchases().
            setListener(billingPurchaseListener).
            build();
        connectBilling(webClient, activity, billingClient, callback, billingPurchaseListener, 0);
    }

    /**
     * Maps a BillingResponseCode value to a message, for example 7 (item already owned) to
     * google_billing_item_already_owned. Unknown codes get the generic unknown-error text.
     */
    private static String getBillingErrorMessage(Context context, int responseCode)
    {
        switch (responseCode) {
            case 6:
                return context.getString(R.string.google_billing_error_message);
            case 0:
                return "OK";
            case 5:
                return context.getString(R.string.google_billing_developper_error_message);
            case 4:
                return context.getString(R.string.google_billing_item_unavailable);
            case 7:
                return context.getString(R.string.google_billing_item_already_owned);
            case 8:
                return context.getString(R.string.google_billing_item_not_owned);
            case 1:
                return context.getString(R.string.google_billing_purchase_cancelled);
            case 2:
                return context.getString(R.string.google_billing_service_unavailable);
            case -1:
                return context.getString(R.string.google_billing_service_disconnected);
            case -2:
                return context.getString(R.string.google_billing_feature_not_supported);
            case 3:
                return context.getString(R.string.google_billing_unavailable_message);
            case -3:
                return context.getString(R.string.google_billing_service_timeout);
            default:
                return context.getString(R.string.google_billing_unknown_error);
        }
    }

    /**
     * Keeps castSession and castMediaList in step with the cast session manager. Start and resume
     * store the session and rebuild the menu, and a failed start or resume drops the queue. A
     * starting or suspended session is stored as it is, so castSession can be non-null while not
     * connected, which is why playEpisode also checks isConnected().
     */
    private class CastSessionListener implements SessionManagerListener<CastSession>
    {
        private void updateCastSession(CastSession castSession)
        {
            // Retain the new session within the activity.
            WelleliaActivity.this.castSession = castSession;

            invalidateOptionsMenu();
        }

        /**
         * Drops only the queue; castSession is left as the caller set it.
         */
        private void clearCastSession()
        {
            // Drop the queued media.
            WelleliaActivity.this.castMediaList = null;

            invalidateOptionsMenu();
        }

        @Override
        public void onSessionStarted(CastSession openedSession, String mediaSessionId)
        {
            updateCastSession(openedSession);
        }
        @Override
        public void onSessionResumed(CastSession openedSession, boolean wasSuspended)
        {
            updateCastSession(openedSession);
        }
        @Override
        public void onSessionResuming(CastSession session, String mediaSessionId)
        {
        }
        @Override
        public void onSessionStartFailed(CastSession session, int error)
        {
            clearCastSession();
        }
        @Override
        public void onSessionSuspended(CastSession session, int error)
        {
            WelleliaActivity.this.castSession = session;
        }
        @Override
        public void onSessionEnding(CastSession session)
        {
            // Clears both fields without rebuilding the menu; onSessionEnded does that afterwards.
            WelleliaActivity.this.castMediaList = null;
            WelleliaActivity.this.castSession = null;
        }
        @Override
        public void onSessionResumeFailed(CastSession session, int error)
        {
            // The failed session stays in castSession while its queue is dropped.
            WelleliaActivity.this.castSession = session;
            clearCastSession();
        }
        @Override
        public void onSessionStarting(CastSession session)
        {
            WelleliaActivity.this.castSession = session;
        }
        @Override
        public void onSessionEnded(CastSession session, int error)
        {
            WelleliaActivity.this.castSession = null;
            clearCastSession();
        }
    }

    /**
     * Creates webClient and userManager only when missing, so repeated calls from onCreate,
     * onStart and onResume keep the same instances.
     */
    private void initServices()
    {
        if (webClient == null) {
            webClient = new WelleliaWebClient(this);
        }

        if (userManager == null) {
            userManager = UserRepository.getInstance(this);
        }
    }

    /**
     * Unlocked phones are held in portrait and unlocked tablets in sensor landscape. When locked,
     * system auto-rotation lets the sensor decide. With it off, phones stay on the landscape side
     * matching the current rotation and tablets keep their last request.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    public void updateOrientation()
    {
        if (orientationLocked) {
            if (Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1) {
                // auto-rotation is on, no need to force anything here
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                return;
            }

            if (!deviceHelper.isTablet()) {
                // lock to the landscape side matching the current rotation
                final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                int rotation = display.getRotation();

                // Rotation 0 or 90 gives normal landscape; 180 or 270 gives reverse landscape.
                if (rotation != Surface.ROTATION_0 && rotation != Surface.ROTATION_90) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
            }
        } else if (!deviceHelper.isTablet()) {
            // phones
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            // tablets
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
    }

    public void setActionSearchItem(MenuItem menuItem)
    {
        this.searchMenuItem = menuItem;
    }

    public void setSearchView(SearchView searchView)
    {
        // Stored before the hook runs, so onSearchViewReady overrides can also use the field.
        this.searchView = searchView;
        onSearchViewReady(searchView);
    }

    /**
     * Called by setSearchView once the search view exists. Subclasses may override it to set it up.
     */
    public void onSearchViewReady(SearchView searchView)
    {
    }

    /**
     * Does nothing until the badge view exists. A count of 0 hides it, and counts above 99 show
     * "99+", so 150 shows 99+ and 42 shows 42. Visibility is only set when it changes.
     */
    public void updateNotificationBadge()
    {
        if (notificationBadge != null) {
            if (unreadCount == 0) {
                if (notificationBadge.getVisibility() != View.GONE) {
                    notificationBadge.setVisibility(View.GONE);
                }
            } else {
                final int _count = unreadCount;
                final String text = _count > 99 ? "99+" : String.valueOf(_count);

                notificationBadge.setText(text);

                if (notificationBadge.getVisibility() != View.VISIBLE) {
                    notificationBadge.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Replaces content_main with currentFragment, tagged with its class name, using a fade.
     * commitAllowingStateLoss lets the call come after the state has been saved, for example from
     * a drawer close, at the cost of losing the change if the activity is later restored.
     */
    public void replaceContentFragment()
    {
        if (currentFragment != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            Fragment fragment = currentFragment;
            transaction.replace(R.id.content_main, fragment, fragment.getClass().getName());
            transaction.commitAllowingStateLoss();
        }
    }
}
