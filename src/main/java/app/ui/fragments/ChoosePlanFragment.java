/*
 * Shows the plan picker in one of two layouts, chosen by the dialog helper's tablet check. On
 * tablets, two plan card fragments sit side by side in fixed frames. On phones, a view pager pages
 * through plan cards with a page transformer. onCreate reads the trial flag from the fragment
 * arguments and the choose-plan-only flag from the host activity's intent, before the view is
 * built. The back control either acts as a plain back press or sends the user onward according to
 * account state through showPurchaseOptions.
 */
package app.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.wellelia.wakanimapp.common.models.User;
import com.wellelia.wakanimapp.test.override.WrapContentViewPager;
import com.wellelia.wakanimapp.test.welleliaWebclient.WelleliaWebClient;

import java.util.List;

import app.dialogs.DialogHelper;
import app.home2.HomeLauncher;
import plans.PagerTransformer;
import plans.PlanCardFragment;
import plans.PlanPagerAdapter;
import data.UserRepository;

import wakanimapp.wakanimapp.R;

public class ChoosePlanFragment extends Fragment implements PurchasesUpdatedListener {
    /**
     * Stays false when the fragment has no arguments; it is passed only to the first tablet card
     * or to the phone pager adapter.
     */
    private boolean trialAvailable;
    /**
     * Comes from the intent's "isChoosePlanOnly" extra, defaulting to false, and decides what the
     * back control does.
     */
    private boolean choosePlanOnly;
    private WelleliaWebClient webClient;
    private View rootView = null;
    /**
     * Only one layout's references are held: onCreateView nulls the pager on tablets and the two
     * cards on phones.
     */
    private WrapContentViewPager plansPager = null;
    private LinearLayout tabletCard1 = null;
    private LinearLayout tabletCard2 = null;

    private void onBackClicked(View view) {
        // In choose-plan-only mode back behaves like the system back button, and does nothing if
        // the fragment is detached.
        if (choosePlanOnly) {
            Activity activity = getActivity();
            if (activity != null) {
                activity.onBackPressed();
            }
        } else {
            showPurchaseOptions();
        }
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {

    }

    /**
     * Looks up the stored user for the web client's user ID and picks one destination in priority
     * order. A locked account gets the logout dialog, a valid SVOD account goes home, and a user
     * who has bought something goes to collections. Anyone else gets a home refresh. When no user
     * is stored, nothing happens.
     */
    public void showPurchaseOptions() {
        HomeLauncher launcher = new HomeLauncher(getActivity(), null);
        UserRepository userRepository = UserRepository.fromContext(getActivity());
        User user = userRepository.getUser (webClient.getUserId());
        if (user != null) {
            if (user.isLocked()) {
                webClient.showLogoutDialog(getActivity ());
            } else {
                if (user.isAccountValidSVOD()) {
                    launcher.loadHome(webClient);
                } else if (user.userHasBought()) {
                    launcher.loadCollections(webClient);
                } else {
                    launcher.refreshHome(webClient);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            trialAvailable = args.getBoolean("isTrialAvailable");
        }

        webClient = new WelleliaWebClient(getActivity());
        Activity activity = getActivity();
        if (activity != null) {
            Intent intent = activity.getIntent();
            choosePlanOnly = intent.getBooleanExtra("isChoosePlanOnly", false);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.choose_plan_fragment, container, false);

        DialogHelper helper = new DialogHelper(getActivity());
        Typeface geoMedium = Typeface.createFromAsset(getContext().getAssets(), "fonts/geomanist-medium-webfont.ttf");
        Typeface.createFromAsset(getContext().getAssets(), "fonts/geomanist-regular-webfont.ttf");
        LinearLayout layoutBack = rootView.findViewById(R.id.ll_back);
        TextView tvTitle = rootView.findViewById(R.id.tv_title);
        layoutBack.setClickable(true);
        layoutBack.setOnClickListener(view -> onBackClicked (view));
        tvTitle.setTypeface(geoMedium);

        int screenWidth = helper.getScreenWidth(true);
        // side padding of the pager, scaled from a 360 wide reference screen
        int pagerPadding = (int) Math.round(
                screenWidth * 47.5 / 360.0);
        // Tablets use a 1024 wide reference instead; at 1280 pixels, 170 * 1280 / 1024 is 212 in
        // integer division. On a 360 wide phone the formula above gives 47.5, rounded to 48.
        if (helper.isTablet()) {
            pagerPadding = Math.round( 170 * screenWidth / 1024);
        }

        if (helper.isTablet()){
            plansPager = null;
            HorizontalScrollView hsvTabletCards = rootView.findViewById(R.id.hsv_tablet_cardviews);
            LinearLayout llTabletCardsWrapper = rootView.findViewById(R.id.ll_tablet_cardview_wrapper);
            tabletCard1 = rootView.findViewById(R.id.ll_tablet_card_1);
            tabletCard2 = rootView.findViewById(R.id.ll_tablet_card_2);
            FrameLayout fl1 = rootView.findViewById(R.id.fl_tablet_card_1);
            FrameLayout fl2 = rootView.findViewById(R.id.fl_tablet_card_2);

            // Each card gets 341/1024 of the width, for example 426 pixels on a 1280 pixel screen;
            // both cards share this one params object.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(Math.round( 341 * screenWidth / 1024), LinearLayout.LayoutParams.WRAP_CONTENT);
            tabletCard1.setLayoutParams(layoutParams);
            tabletCard2.setLayoutParams(layoutParams);

            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            // The first card uses SUB mode and is the only one told whether a trial is available;
            // the second uses the default mode.
            PlanCardFragment cardFragment1 = new PlanCardFragment(PlanCardFragment.Mode.SUB);
            cardFragment1.setTrialAvailable(trialAvailable);
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            transaction.replace (R.id.fl_tablet_card_1, cardFragment1);
            // commitAllowingStateLoss lets the replace run even after the activity has saved its
            // state, at the cost of the change possibly not being restored.
            transaction.commitAllowingStateLoss();

            FragmentTransaction transaction2 = getActivity().getSupportFragmentManager().beginTransaction();
            PlanCardFragment cardFragment2 = new PlanCardFragment();
            transaction2.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            transaction2.replace (R.id.fl_tablet_card_2, cardFragment2);
            transaction2.commitAllowingStateLoss();
        } else {
            tabletCard1 = null;
            tabletCard2 = null;
            plansPager = rootView.findViewById(R.id.vp_plans);
            PlanPagerAdapter adapter = new PlanPagerAdapter(getActivity().getSupportFragmentManager(),
                    DialogHelper.dpToPx(2, getContext()), trialAvailable);
            PagerTransformer pagerTransformer = new PagerTransformer(plansPager, adapter);
            pagerTransformer.setEnabled(true);
            plansPager.setPadding(pagerPadding, 20, pagerPadding, 20);
            plansPager.setAdapter(adapter);
            plansPager.setPageTransformer(false, pagerTransformer);
            // Up to three pages on each side of the current one stay alive, so swiping between
            // plan cards does not rebuild them.
            plansPager.setOffscreenPageLimit(3);
        }

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroy () {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop () {
        super.onStop();
    }
}
