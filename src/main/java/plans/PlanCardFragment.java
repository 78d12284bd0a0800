package plans;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.wellelia.wakanimapp.test.WelleliaActivity;
import com.wellelia.wakanimapp.test.welleliaWebclient.WelleliaWebClient;


import app.ui.fragments.ChoosePlanFragment;
import wakanimapp.wakanimapp.R;

/**
 * One plan card of the choose-plan screen. The subscription card (Mode.SUB) starts the Play
 * subscription purchase and tells whether a free trial is offered; the free card keeps the
 * current account. Either way the user then leaves for the screen matching the account state.
 * Mode and trial flag are kept in the arguments, so they survive the fragment being recreated.
 */
public class PlanCardFragment extends Fragment {
    public enum Mode { SUB, FREE }

    private static final String ARG_MODE = "mode";
    private static final String ARG_TRIAL_AVAILABLE = "isTrialAvailable";

    /** A free plan card. */
    public PlanCardFragment() {
    }

    public PlanCardFragment(Mode mode) {
        Bundle args = new Bundle();
        args.putString(ARG_MODE, mode.name());
        setArguments(args);
    }

    /** Must be called before the card is added. */
    public void setTrialAvailable(boolean trialAvailable) {
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
            setArguments(args);
        }
        args.putBoolean(ARG_TRIAL_AVAILABLE, trialAvailable);
    }

    private Mode getMode() {
        Bundle args = getArguments();
        String mode = args != null ? args.getString(ARG_MODE) : null;
        return mode != null ? Mode.valueOf(mode) : Mode.FREE;
    }

    private boolean isTrialAvailable() {
        Bundle args = getArguments();
        return args != null && args.getBoolean(ARG_TRIAL_AVAILABLE, false);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.plan_card_fragment, container, false);
        Typeface geoMedium = Typeface.createFromAsset(requireContext().getAssets(), "fonts/geomanist-medium-webfont.ttf");
        Typeface geoRegular = Typeface.createFromAsset(requireContext().getAssets(), "fonts/geomanist-regular-webfont.ttf");

        TextView title = rootView.findViewById(R.id.tv_plan_title);
        TextView description = rootView.findViewById(R.id.tv_plan_description);
        TextView trial = rootView.findViewById(R.id.tv_plan_trial);
        Button choose = rootView.findViewById(R.id.btn_plan_choose);
        title.setTypeface(geoMedium);
        description.setTypeface(geoRegular);
        trial.setTypeface(geoRegular);
        choose.setTypeface(geoMedium);

        if (getMode() == Mode.SUB) {
            title.setText(R.string.plan_sub_title);
            description.setText(R.string.plan_sub_description);
            trial.setVisibility(isTrialAvailable() ? View.VISIBLE : View.GONE);
            choose.setText(isTrialAvailable() ? R.string.plan_sub_trial_button : R.string.plan_sub_button);
            choose.setOnClickListener(view -> subscribe());
        } else {
            title.setText(R.string.plan_free_title);
            description.setText(R.string.plan_free_description);
            trial.setVisibility(View.GONE);
            choose.setText(R.string.plan_free_button);
            choose.setOnClickListener(view -> leave());
        }
        return rootView;
    }

    /**
     * Starts the Play subscription purchase. Once the server has the purchase, the user data is
     * reloaded so the new subscription decides where the user goes.
     */
    private void subscribe() {
        final Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        WelleliaActivity.startPurchase(activity, success -> {
            if (success && !activity.isFinishing()) {
                WelleliaWebClient webClient = new WelleliaWebClient(activity);
                webClient.refreshUserData((status, message, body) -> leave());
            }
        });
    }

    /**
     * Leaves through the choose-plan screen, which routes by account state.
     */
    private void leave() {
        if (!isAdded()) {
            return;
        }
        for (Fragment fragment : getParentFragmentManager().getFragments()) {
            if (fragment instanceof ChoosePlanFragment) {
                ((ChoosePlanFragment) fragment).showPurchaseOptions();
                return;
            }
        }
    }
}
