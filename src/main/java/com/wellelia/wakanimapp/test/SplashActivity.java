/*
 * Decides where the app goes at start-up. onCreate first checks Google Play services and, when
 * they are missing, shows an error dialog that finishes the activity. When the services are
 * available, it locks the orientation, shows the splash layout and calls checkAndRoute through
 * retry(). When offline, checkAndRoute lets a stored user with a valid subscription or a purchase
 * into the main screen, and otherwise shows a blocking retry dialog. When online, it sends
 * logged-out users to RegisterLoginActivity. For logged-in users it syncs the FCM token, refreshes
 * the user data and routes on the result code. Notification channels are created at the end of
 * onCreate whichever branch ran.
 */
package com.wellelia.wakanimapp.test;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.wellelia.wakanimapp.common.models.User;
import com.wellelia.wakanimapp.test.notifications.FirebaseService;
import com.wellelia.wakanimapp.test.welleliaWebclient.ResultCallback;
import com.wellelia.wakanimapp.test.welleliaWebclient.WelleliaWebClient;

import app.dialogs.DialogHelper;
import app.home2.HomeLauncher;
import prefs.PrefKeys;
import settings.LoginPrefs;

import data.UserRepository;

import util.NetworkUtils;

import wakanimapp.wakanimapp.R;

/**
 * Splash Screen class
 */
public class SplashActivity extends AppCompatActivity {

    /**
     * Created only in the successful Play services branch of onCreate. That branch is the only one
     * that starts routing, so checkAndRoute finds it set.
     */
    private WelleliaWebClient webClient;
    /**
     * Set by onBackPressed. It is checked only on the online path, where it stops any further
     * routing.
     */
    private boolean backPressed;

    /**
     * Built at field initialisation, before onCreate runs. It is used later only for the
     * isTablet() orientation choice.
     */
    public final DialogHelper dialogHelper = new DialogHelper(this);

    /**
     * Build an alert dialog in case there is no internet connection
     * @param context : context
     * @return AlertDialog.Builder
     */
    public AlertDialog.Builder buildNoInternetDialog(Context context) {
        AlertDialog.Builder noInternetDialog = new AlertDialog.Builder(context);
        noInternetDialog.setTitle(getString(R.string.dialog_no_internet_title));
        noInternetDialog.setMessage(getString(R.string.dialog_no_internet_desc));
        // Not cancelable, so Back cannot dismiss it; Retry is the only way out.
        noInternetDialog.setCancelable(false);
        noInternetDialog.setPositiveButton(getString(R.string.retry),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        // retry() runs before dismiss(), so a new check, and perhaps a new dialog,
                        // starts while this one is closing.
                        retry();
                        dialog.dismiss();
                    }
                });

        return noInternetDialog;
    }

    /**
     * Runs the connection check and routing again
     */
    public void retry() {
        checkAndRoute(350);
    }

    /**
     * The delay argument is not read in this method. Each call redoes the full offline/online
     * check, and the online path ends in one asynchronous refreshUserData callback.
     */
    public void checkAndRoute(int delay) {
        final HomeLauncher homeLauncher = new HomeLauncher(this);
        final UserRepository repo = UserRepository.getInstance(this);

        // Check if no internet connection
        if (!NetworkUtils.isOnline(this)) {
            // User has no internet connection so
            // Check last know user so check if validSVOD or has bought
            final User currentUser = repo.getCurrentUser();
            // Offline access is granted only to the last stored user who has a valid SVOD account
            // or has bought something. A null user always gets the dialog.
            if (currentUser != null && (currentUser.isAccountValidSVOD() || currentUser.userHasBought())) { // AccountValidSVOD
                // If user is valid SVOD or has bought a media
                homeLauncher.launchMain(); // AccountValidSVOD
            } else { // not AccountValidSVOD
                // If user is invalid SVOD or has not bought any media
                // show the no internet dialog
                buildNoInternetDialog(this).show();
            }
            return;
        } else if (backPressed) {
            // Back pressed during start-up cancels routing only when online; the offline branch
            // above runs regardless.
            return;
        } // We have internet connection here
        if (!webClient.isLoggedIn()) {
            Intent registerIntent = new Intent(SplashActivity.this, RegisterLoginActivity.class);
            startActivity(registerIntent);
            finish();
            SplashActivity.this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        } else {
            SharedPreferences prefs = getSharedPreferences(LoginPrefs.PREFS_NAME, MODE_PRIVATE);
            // Defaults to true when the preference was never written, so the token is registered
            // in that case.
            boolean stayConnected = prefs.getBoolean(LoginPrefs.KEY_REMEMBER_LOGIN, true);

            if (stayConnected) {
                webClient.registerFcmToken();
            } else {
                webClient.unregisterFcmToken();
            }

            webClient.refreshUserData(new ResultCallback() {
                @Override
                public void onResult(WelleliaWebClient.ResultCode resultCode, String id, String desc) {
                    // The result arrives asynchronously, possibly after Back or another exit has
                    // started finishing the activity, and then it is ignored.
                    if (SplashActivity.this != null && !SplashActivity.this.isFinishing()) {

                        if (resultCode == WelleliaWebClient.ResultCode.OK) {

                            final User currentUser = repo.getUser(webClient.getUserId());
                            // A true result from homeLauncher.logout leads to normal routing;
                            // false is handled as a bad login state.
                            final boolean logout = homeLauncher.logout(webClient);
                            if (logout) {
                                // Checks in order: a valid SVOD account goes home, else a purchase
                                // opens main with collections, else main is opened and dismissed.
                                // A null user falls through to the last case.
                                if (currentUser != null && currentUser.isAccountValidSVOD()) {
                                    homeLauncher.launchHome();
                                } else if (currentUser != null && currentUser.userHasBought()) {
                                    homeLauncher.launchMainWithCollections();
                                } else {
                                    homeLauncher.launchMainAndDismiss();
                                }
                            } else { // The user is badly logged somehow
                                // A locked account gets the logout dialog, and any other bad state
                                // is redirected to the invalid account screen.
                                if (currentUser != null && currentUser.isLocked()) {
                                    webClient.showLogoutDialog(SplashActivity.this);
                                } else {
                                    webClient.redirectToInvalidAccount();
                                }
                            }


                        } else if (resultCode == WelleliaWebClient.ResultCode.NETWORK_STATUS_CODE_401) {
                            // HTTP 401 means the stored credentials failed, so the login screen
                            // opens with the auto-authentication error message.
                            Intent registerIntent = new Intent(SplashActivity.this, RegisterLoginActivity.class);
                            registerIntent.putExtra("message_error", SplashActivity.this.getString(R.string.message_error_authentification_auto));
                            startActivity(registerIntent);
                            finish();
                            SplashActivity.this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                        } else {

                            Dialog dialog;
                            if (resultCode == WelleliaWebClient.ResultCode.NETWORK_IS_GEORESTRICTED) {
                                // For geo-restriction the only button closes the splash, leaving
                                // no retry.
                                dialog = DialogHelper.createGeoRestrictedDialog(SplashActivity.this, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(final DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                if (SplashActivity.this != null) {
                                                    SplashActivity.this.finish();
                                                }
                                            }
                                        }
                                ).create();
                            } else {
                                // Any other failure offers a retry, which reruns checkAndRoute, or
                                // a fallback to the login screen.
                                dialog = DialogHelper.createRetryDialog(SplashActivity.this, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(final DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                checkAndRoute(1);
                                            }
                                        }, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(final DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                if (SplashActivity.this != null) {
                                                    Intent registerIntent = new Intent(SplashActivity.this, RegisterLoginActivity.class);
                                                    startActivity(registerIntent);
                                                    finish();
                                                }
                                                SplashActivity.this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                                            }
                                        }
                                ).create();
                            }
                            dialog.show();
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // The flag is set before super, which finishes the activity. A pending refresh callback
        // then sees isFinishing() and stops.
        this.backPressed = true;
        super.onBackPressed();
    }

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences.Editor editor = getSharedPreferences(PrefKeys.PREFS_NAME, MODE_PRIVATE)
                                            .edit();
        // Written as true on every splash creation. apply() saves it asynchronously, so the write
        // does not block start-up.
        editor.putBoolean(PrefKeys.INITIAL_LAUNCH_KEY, true);
        editor.apply();

        // Checking if Google Play services is available
        final GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        final int result = googleAPI.isGooglePlayServicesAvailable(this);

        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                // getErrorDialog can return null. In that case a generic error dialog is shown
                // instead, and only if the activity is not already finishing.
                final Dialog mGooglePlayErrorDialog = googleAPI.getErrorDialog(this, result, 9000);
                if (mGooglePlayErrorDialog == null) {
                    if (!isFinishing()) {
                        DialogHelper.createErrorDialog(SplashActivity.this
                                , getString(R.string.dialog_request_fail_desc) + " \r\n Error : 1531"
                                , new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        SplashActivity.this.finish();
                                    }
                                }).show();
                    }
                } else {
                    // Dismissing the Play services dialog in any way closes the splash, so the app
                    // must be started again after the problem is resolved.
                    mGooglePlayErrorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(final DialogInterface dialog) {
                            SplashActivity.this.finish();
                        }
                    });
                    mGooglePlayErrorDialog.show();
                }
            } else {
                // The error cannot be resolved by the user, so the device is reported unsupported
                // and OK closes the splash.
                Log.i("GoogleApiAvailability", getResources().getString(R.string.device_not_supported));
                AlertDialog alert = new AlertDialog.Builder(this).create();
                alert.setMessage(getResources().getString(R.string.device_not_supported));
                alert.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        SplashActivity.this.finish();
                    }
                });
                alert.show();
            }
        } else {
            webClient = new WelleliaWebClient(this);

            // Tablets are locked to sensor landscape and phones to portrait before the layout is
            // set.
            if (dialogHelper.isTablet()) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }

            setContentView(R.layout.activity_splash);

            final TextView textView = findViewById(R.id.app_version_name);
            textView.setText(getString(R.string.versionApp) + " 7.2.1");

            // Starts the first routing pass through the same entry point that the no-internet
            // dialog uses.
            retry();
        }

        // Runs in every branch, including those that end by finishing the activity.
        FirebaseService.createNotificationChannels(getApplicationContext());
    }
}
