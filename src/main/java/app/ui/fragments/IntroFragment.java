/*
 * Shows the pre-login intro: five looping feature slides with a page indicator, a register button
 * and a sign-in button that hand off to the host activity. The register button's visibility
 * depends on a remote registration flag and on the language passed to setLanguage, which may
 * arrive before or after the views exist. updateRegisterButton applies the language rule only when
 * both the language and the button are present, so setLanguage and onCreateView each call it. Both
 * buttons cast the host activity to RegisterLoginActivity when clicked.
 */
package app.ui.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.asksira.loopingviewpager.LoopingViewPager;
import com.wellelia.wakanimapp.test.override.rd.AnimationType;
import com.wellelia.wakanimapp.test.override.rd.PageIndicatorView;
import com.wellelia.wakanimapp.common.remoteconfig.AppRemoteConfig;
import com.wellelia.wakanimapp.test.RegisterLoginActivity;

import app.intro.IntroPagerAdapter;
import app.intro.IntroSlide;

import java.util.ArrayList;

import wakanimapp.wakanimapp.R;

public class IntroFragment extends Fragment
{
    private View rootView = null;
    /**
     * Null until setLanguage runs, and while it is null the language rule is not applied.
     */
    private String selectedLanguage = null;
    /**
     * Null until onCreateView finds it, so an early setLanguage only stores the language.
     */
    private Button registerButton = null;

    /**
     * Changes visibility only while registration is enabled. Then a language of "ru", in any
     * letter case, hides the button, and any other language shows it. For example, "RU" becomes
     * "ru" and the button is hidden. When registration is disabled, the visibility set in
     * onCreateView stays.
     */
    private void updateRegisterButton()
    {
        if(selectedLanguage != null && registerButton != null)
        {
            if(AppRemoteConfig.getInstance().isRegistrationEnabled())
            {
                if("ru".equals(selectedLanguage.toLowerCase()))
                    registerButton.setVisibility(View.GONE);
                else
                    registerButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Stores the language, and once the button exists applies the rule at once, overriding the
     * flag-based visibility.
     */
    public void setLanguage(String language)
    {
        selectedLanguage = language;
        updateRegisterButton();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        //inflate the fragment
        rootView = inflater.inflate(R.layout.intro_fragment, container, false);

        // Both fonts are loaded from assets on every view creation and used only for the three
        // text controls below.
        Typeface mediumFont = Typeface.createFromAsset(getContext().getAssets(), "fonts/geomanist-medium-webfont.ttf");
        Typeface regularFont = Typeface.createFromAsset(getContext().getAssets(), "fonts/geomanist-regular-webfont.ttf");

        final LoopingViewPager introPager    = rootView.findViewById(R.id.ivp_intro);
        final PageIndicatorView indicatorView = rootView.findViewById(R.id.ivp_pager_indicator);
        registerButton                       = rootView.findViewById(R.id.btn_register);

        // Initial visibility follows the remote flag. The selected language is applied here if
        // already set, or when setLanguage runs afterwards.
        if(AppRemoteConfig.getInstance().isRegistrationEnabled())
            registerButton.setVisibility(View.VISIBLE);
        else
            registerButton.setVisibility(View.GONE);
        updateRegisterButton();

        Button signInButton                  = rootView.findViewById(R.id.btn_login);
        TextView alreadyMemberText           = rootView.findViewById(R.id.tv_alreadymember);

        // Five slides in fixed order, each with a drawable, a title and a description string.
        ArrayList<IntroSlide> introSlides = new ArrayList<>();
        introSlides.add(new IntroSlide(R.drawable.ic_intro_feature_1, getString(R.string.registerlogin_title_slide_1), getString(R.string.registerlogin_desc_slide_1)));
        introSlides.add(new IntroSlide(R.drawable.ic_intro_feature_2, getString(R.string.registerlogin_title_slide_2), getString(R.string.registerlogin_desc_slide_2)));
        introSlides.add(new IntroSlide(R.drawable.ic_intro_feature_3, getString(R.string.registerlogin_title_slide_3), getString(R.string.registerlogin_desc_slide_3)));
        introSlides.add(new IntroSlide(R.drawable.ic_intro_feature_4, getString(R.string.registerlogin_title_slide_4), getString(R.string.registerlogin_desc_slide_4)));
        introSlides.add(new IntroSlide(R.drawable.ic_intro_feature_5, getString(R.string.registerlogin_title_slide_5), getString(R.string.registerlogin_desc_slide_5)));
        IntroPagerAdapter ivp = new IntroPagerAdapter(getContext(), introSlides, true);
        introPager.setAdapter(ivp);

        indicatorView.setSelectedColor(ContextCompat.getColor(getActivity(), R.color.white));
        indicatorView.setUnselectedColor(ContextCompat.getColor(getActivity(), R.color.white));
                indicatorView.setAnimationType(AnimationType.FILL);

        // The indicator count is read from the pager after its adapter is set.
        indicatorView.setCount(introPager.getIndicatorCount());

        // onIndicatorProgress forwards scroll progress toward a position. onIndicatorPageChange
        // forwards the settled selection.
        introPager.setIndicatorPageChangeListener(new LoopingViewPager.IndicatorPageChangeListener() {
            @Override
            public void onIndicatorProgress(int selectingPosition, float progress) {
                indicatorView.setProgress(selectingPosition, progress);
            }

            @Override
            public void onIndicatorPageChange(int newIndicatorPosition) {
                indicatorView.setSelection(newIndicatorPosition);
            }
        });

        alreadyMemberText.setTypeface(regularFont);
        registerButton.setTypeface(mediumFont);
        signInButton.setTypeface(mediumFont);

        // Both click handlers cast the host activity to RegisterLoginActivity, so any other host
        // throws ClassCastException on click.
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((RegisterLoginActivity)getActivity()).openRegister();
            }
        });

        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((RegisterLoginActivity)getActivity()).openLogin();
            }
        });

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
