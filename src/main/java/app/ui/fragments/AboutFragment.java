/*
 * Builds the about screen: it makes the policy, terms, support and rights-holder texts follow
 * their embedded links, stretches the background to at least the screen height, and fills in the
 * version label and the advertising ID. A tap on the live support label starts the dialog helper's
 * server access check. That check uses the application object, web client and helper created in
 * onCreate. The activity title is set when the view is created and again on each resume.
 */
package app.ui.fragments;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.adjust.sdk.Adjust;
import com.wellelia.wakanimapp.test.WelleliaAndroidApplication;
import com.wellelia.wakanimapp.test.welleliaWebclient.WelleliaWebClient;

import app.dialogs.DialogHelper;

import wakanimapp.wakanimapp.R;

public class AboutFragment extends Fragment {
    private WelleliaAndroidApplication app;
    private TextView liveSupportView;
    private DialogHelper helper;
    private WelleliaWebClient webClient;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webClient = new WelleliaWebClient(getContext());

        helper = new DialogHelper(getContext());
        // The cast requires the app's application class to be WelleliaAndroidApplication,
        // otherwise it throws ClassCastException.
        app = (WelleliaAndroidApplication) getContext().getApplicationContext();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.about_fragment, container, false);
        TextView tvPolitics = view.findViewById(R.id.about_politics);
        TextView tvUsrTerms = view.findViewById(R.id.about_userterms);
        TextView tvSupport = view.findViewById(R.id.about_support);
        TextView tvCpr = view.findViewById(R.id.about_rightowners);

        TextView[] links = new TextView[]{tvPolitics, tvCpr, tvSupport, tvUsrTerms};
        for (TextView link : links) {
            link.setClickable(true);
            // LinkMovementMethod is what makes taps on link spans inside these texts open their
            // targets; setClickable alone would not.
            link.setMovementMethod(LinkMovementMethod.getInstance());
        }
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenHeight = metrics.heightPixels;
        // A zero height is skipped so the layout keeps its own minimum; otherwise even a short
        // page paints its background to the bottom of the screen.
        if (screenHeight != 0) {
            LinearLayout background = view.findViewById(R.id.layout_about);
            background.setMinimumHeight(screenHeight);
        }

        TextView versionText = view.findViewById(R.id.about_version);
        versionText.setText(getContext().getString(R.string.versionof) + " 7.2.1");

        TextView adidText = view.findViewById(R.id.about_adid);
        String adid = Adjust.getAdid();
        adidText.setText("Ads ID : " + adid);

        liveSupportView = view.findViewById(R.id.tv_liveSupport);
        liveSupportView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // getActivity() is read at tap time, so the check runs against whichever activity
                // hosts the fragment when the tap happens.
                helper.checkServerAccess(app, getActivity(), webClient);
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getActivity().setTitle(R.string.menu_prop);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null && !getActivity().isFinishing()) {
            // Setting the title again here restores it when the fragment becomes active without a
            // new view, for example when the user returns to the activity.
            getActivity().setTitle(R.string.menu_prop);
        }
    }
}
