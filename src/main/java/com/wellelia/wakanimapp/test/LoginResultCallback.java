/*
 * Completes a login once the web client's user refresh answers, choosing between error dialogs, a
 * lock-out logout and the next screen. A failed refresh or a missing user clears the token
 * preferences and the user repository, closes the fragment's progress dialog and shows a dialog
 * whose retry listener calls fetchUserAndNavigate() again with the same registered flag. On
 * success the cached user decides the route: a plain login goes to one of three HomeLauncher
 * screens, while a fresh registration goes to the plan choice.
 */
package com.wellelia.wakanimapp.test;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.wellelia.wakanimapp.common.models.User;
import com.wellelia.wakanimapp.test.welleliaWebclient.ResultCallback;
import com.wellelia.wakanimapp.test.welleliaWebclient.WelleliaWebClient;

import app.dialogs.DialogHelper;

import app.home2.HomeLauncher;

import app.ui.fragments.ChoosePlanFragment;

import data.UserRepository;

import wakanimapp.wakanimapp.R;

class LoginResultCallback implements ResultCallback {

    /**
     * The retry and geo-restriction listeners reach the fragment through this field, and this
     * class reads the fragment's package-visible progressDialog and webClient.
     */
    final LoginRegisterFragment fragment;
    /**
     * True only when the login follows a new registration; it selects the plan-choice screen over
     * the home screens.
     */
    final boolean registered;

    LoginResultCallback(LoginRegisterFragment fragment, boolean registered){

        this.fragment = fragment;
        this.registered = registered;
    }

    @Override
    public void onResult(WelleliaWebClient.ResultCode code, String message, String data) {
        // Nothing happens once the activity is gone or finishing, so no stored state is cleared
        // either.
        if (fragment.getActivity() != null && !fragment.getActivity().isFinishing()) {

            UserRepository userRepository = UserRepository.getInstance(fragment.getActivity());

            if (code != WelleliaWebClient.ResultCode.OK) {

                SharedPreferences preferences =
                        fragment.getActivity().getSharedPreferences(WelleliaWebClient.userTokenPrefsName,Context.MODE_PRIVATE);

                SharedPreferences.Editor editor = preferences.edit();
                // commit() writes synchronously, so the token preferences are empty before the
                // error dialog appears.
                editor.clear();
                editor.commit();

                userRepository.clear();

                if (fragment.progressDialog != null && fragment.progressDialog.isShowing()) {
                    fragment.progressDialog.dismiss();
                }

                AlertDialog.Builder dialogBuilder = null;

                // A 401 gets a plain message with no retry, geo-restriction finishes the activity
                // on dismiss, and any other failure offers a retry of the whole refresh.
                if (code == WelleliaWebClient.ResultCode.NETWORK_STATUS_CODE_401) {
                    dialogBuilder = DialogHelper.createMessageDialog(fragment.getActivity(), fragment.getString(R.string.message_error_authentification),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                } else if (code == WelleliaWebClient.ResultCode.NETWORK_IS_GEORESTRICTED) {
                    dialogBuilder = DialogHelper.createGeoRestrictedDialog(fragment.getActivity(), new FinishOnGeoRestrictedListener(this));
                } else {

                    dialogBuilder = DialogHelper.createNetworkErrorDialog(fragment.getActivity(), new RetryOnErrorListener(this),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }
                    );
                }

                dialogBuilder.show();
                return;
            }

            // The progress dialog is handed to HomeLauncher; on the three home routes this class
            // does not dismiss it.
            HomeLauncher homeLauncher = new HomeLauncher(fragment.getActivity(), fragment.progressDialog);
            // The user is read from the repository by the client's current user id. A null result
            // takes the missing-user branch below.
            User user = userRepository.getUser(fragment.webClient.getUserId());

            if (user != null) {

                // A locked account ends in the client's logout dialog rather than any screen.
                if (user.isLocked()) {
                    if (fragment.progressDialog != null && fragment.progressDialog.isShowing()) {
                        fragment.progressDialog.dismiss();
                    }
                    fragment.webClient.showLogoutDialog(fragment.getActivity());
                } else {

                    if (!registered) {

                        // Order matters: a valid SVOD account goes home even if it also has
                        // purchases; otherwise purchases lead to collections, and anything else to
                        // refreshHome().
                        if (user.isAccountValidSVOD()) {

                            homeLauncher.loadHome(fragment.webClient);
                        } else {

                            if (user.userHasBought()) {

                                homeLauncher.loadCollections(fragment.webClient);
                            } else {

                                homeLauncher.refreshHome(fragment.webClient);
                            }
                        }
                    } else {

                        // After registration the user picks a plan; the isTrialAvailable argument
                        // tells that screen whether a trial is offered.
                        Fragment chooseSubscription = new ChoosePlanFragment();

                        Bundle args = new Bundle();
                        args.putBoolean("isTrialAvailable", user.isTrialAvailable());
                        chooseSubscription.setArguments(args);

                        FragmentTransaction transaction = fragment.getActivity().getSupportFragmentManager().beginTransaction();
                        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
                        transaction.replace(R.id.content_frame, chooseSubscription);
                        transaction.addToBackStack(ChoosePlanFragment.class.getName());
                        // commitAllowingStateLoss() lets the replacement run even after the
                        // activity state was saved, at the cost that it can be lost on restore.
                        transaction.commitAllowingStateLoss();

                        if (fragment.progressDialog != null && fragment.progressDialog.isShowing()) {
                            fragment.progressDialog.dismiss();
                        }
                    }
                }
            } else {

                // A successful refresh with no cached user is handled like a failure, with the
                // same clearing, but the retry goes through the missing-user listener.
                SharedPreferences preferences =
                        fragment.getActivity().getSharedPreferences(WelleliaWebClient.userTokenPrefsName,
                                Context.MODE_PRIVATE);

                SharedPreferences.Editor editor = preferences.edit();
                editor.clear();
                editor.commit();

                userRepository.clear();

                if (fragment.progressDialog != null && fragment.progressDialog.isShowing()) {
                    fragment.progressDialog.dismiss();
                }

                AlertDialog.Builder dialogBuilder = DialogHelper.createNetworkErrorDialog(fragment.getActivity(), new RetryOnMissingUserListener(this),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }
                );

                dialogBuilder.show();
            }
        }
    }
}
