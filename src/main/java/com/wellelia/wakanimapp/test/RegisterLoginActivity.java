package com.wellelia.wakanimapp.test;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.wellelia.wakanimapp.common.models.User;
import com.wellelia.wakanimapp.test.welleliaWebclient.WelleliaWebClient;

import java.util.Locale;

import app.dialogs.DialogHelper;
import app.ui.fragments.ChoosePlanFragment;
import app.ui.fragments.IntroFragment;
import data.UserRepository;
import toasts.ToastManager;

import wakanimapp.wakanimapp.R;

/**
 * Entry screen for signed-out users: the intro carousel, then the login or register form, then
 * the plan picker after a registration. Opened with "isChoosePlanOnly" it shows only the plan
 * picker.
 */
public class RegisterLoginActivity extends AppCompatActivity {

    public final DialogHelper screenHelper = new DialogHelper(this);

    /**
     * Shared with the hosted fragments. Built before super.onCreate so that fragments restored
     * there already find it.
     */
    WelleliaWebClient webClient;

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        webClient = new WelleliaWebClient(this);

        // The intro applies the language to its register button, which exists only once its view
        // is created (also when it comes back from the back stack).
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(@NonNull FragmentManager fm, @NonNull Fragment f, @NonNull View v, @Nullable Bundle savedInstanceState) {
                if (f instanceof IntroFragment) {
                    ((IntroFragment) f).setLanguage(Locale.getDefault().getLanguage());
                }
            }
        }, false);

        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String error = intent.getStringExtra("message_error");
        String account = intent.getStringExtra("message_account_invalid");

        if (error == null || error.equals("")) {
            error = account;
        }
        if (error != null && !error.equals("")) {
            ToastManager.getInstance().show(RegisterLoginActivity.this, error, Toast.LENGTH_SHORT);
        }

        if (screenHelper.isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.activity_register_login);

        // After a re-creation the fragment manager restores the screens shown before.
        if (savedInstanceState == null) {
            Fragment firstFragment;
            if (intent.getBooleanExtra("isChoosePlanOnly", false)) {
                User user = UserRepository.getInstance(this).getUser(webClient.getUserId());
                Bundle args = new Bundle();
                args.putBoolean("isTrialAvailable", user != null && user.isTrialAvailable());
                firstFragment = new ChoosePlanFragment();
                firstFragment.setArguments(args);
            } else {
                firstFragment = new IntroFragment();
            }
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_frame, firstFragment)
                    .commit();
        }
    }

    /**
     * Shows the login form over the current screen; back returns to it.
     */
    public void openLogin() {
        openForm(LoginRegisterFragment.ViewType.LOGIN);
    }

    /**
     * Shows the registration form over the current screen; back returns to it.
     */
    public void openRegister() {
        openForm(LoginRegisterFragment.ViewType.REGISTER);
    }

    private void openForm(LoginRegisterFragment.ViewType viewType) {
        LoginRegisterFragment form = new LoginRegisterFragment();
        Bundle args = new Bundle();
        args.putInt("view_type", viewType.ordinal());
        form.setArguments(args);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        transaction.replace(R.id.content_frame, form);
        transaction.addToBackStack(LoginRegisterFragment.class.getName() + "." + viewType.name());
        transaction.commit();
    }

    /**
     * Goes back one screen; on the first screen it closes the activity.
     */
    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack();
        } else {
            super.onBackPressed();
        }
    }
}
