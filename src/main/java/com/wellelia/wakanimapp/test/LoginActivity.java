/*
 * Runs the password sign-in screen: it validates the two text fields, shows a progress dialog, and
 * sends the credentials through WelleliaWebClient. Login outcomes are handled in
 * handleLoginResult, reached through the ResultCallback method onResult. Failures show field
 * errors, a retry dialog or a geo-restriction dialog. On success, proceedAfterLogin refreshes user
 * data and chooses the next screen. Depending on the refreshed user, that is a target activity
 * passed in at launch, a HomeLauncher route, SubscribeActivity or IntroActivity. progressDialog is
 * shared state across these steps: attemptLogin creates it, hideLoading, finish and onDestroy
 * release it, and HomeLauncher receives it.
 */
package com.wellelia.wakanimapp.test;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import app.dialogs.DialogHelper;
import app.home2.HomeLauncher;

import com.google.android.material.textfield.TextInputLayout;
import com.wellelia.wakanimapp.common.models.User;
import com.wellelia.wakanimapp.test.tools.AnalyticsTracker;
import com.wellelia.wakanimapp.test.welleliaWebclient.ResultCallback;
import com.wellelia.wakanimapp.test.welleliaWebclient.WelleliaWebClient;
import com.wellelia.wakanimapp.test.welleliaWebclient.WelleliaWebClient.ResultCode;

import data.UserRepository;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import toasts.ToastManager;

import util.NetworkUtils;

import wakanimapp.wakanimapp.R;

public class LoginActivity extends AppCompatActivity implements ResultCallback
{
    /**
     * Built from this activity when the field is initialised; here it is only used for the tablet
     * check in onCreate.
     */
    public final DialogHelper screenHelper = new DialogHelper(this);
    /**
     * Cast from getApplicationContext in onCreate. It gates the live-support text and is passed to
     * DialogHelper.checkServerAccess.
     */
    private WelleliaAndroidApplication application;
    private TextInputLayout userInputLayout;
    private TextInputLayout passwordInputLayout;
    private AutoCompleteTextView userInput;
    private AutoCompleteTextView passwordInput;
    private Button connectionButton;
    private Button subscriptionButton;
    private TextView forgotPasswordText;
    private RelativeLayout liveSupportLayout;
    private TextView liveSupportText;
    /**
     * Null until attemptLogin passes validation, and set back to null by finish and onDestroy.
     * Every user checks for null first.
     */
    private ProgressDialog progressDialog;
    private WelleliaWebClient webClient;
    /**
     * Both are read from the launching intent in onCreate. When both are present, a successful
     * login opens targetClass with extrasBundle instead of the normal home routing.
     */
    private Bundle extrasBundle;
    private Class<?> targetClass;


    /**
     * Every branch is skipped once the activity is finishing, because each one touches views,
     * dialogs or toasts.
     */
    private void handleLoginResult(final ResultCode code, final String error, final String responseContent)
    {
        if (!isFinishing())
        {
            // A failure to store the token is checked before the result code. It only toasts and
            // logs, with no dialog or field errors, and returns before the shared hideLoading
            // further down.
            if (error == WelleliaWebClient.msgSaveTokenFailed)
            {
                hideLoading();
                AnalyticsTracker.logLoginFailed();
                ToastManager.getInstance().show(LoginActivity.this, getResources().getString(R.string.error_save_token), Toast.LENGTH_SHORT);
                return;
            }
            else if (code != ResultCode.OK)
            {
                // A bad request is read as rejected credentials unless the JSON body says
                // otherwise. error_description stays null when there is no body, when the body is
                // not a JSON object or when parsing fails. It becomes empty when the object has no
                // error_description key.
                if (code == ResultCode.NETWORK_BAD_REQUEST)
                {
                    String error_description = null;
                    if (responseContent != null)
                    {
                        try
                        {
                            Object json = new JSONTokener(responseContent).nextValue();
                            if (json instanceof JSONObject)
                            {
                                JSONObject jsonSrc = (JSONObject)json;
                                if (jsonSrc.has("error_description"))
                                {
                                    error_description = jsonSrc.getString("error_description");
                                }
                                else
                                    error_description = "";

                            }
                        }
                        catch(JSONException e)
                        {
                            System.err.println(e);
                        }
                    }

                    // A description containing "locked_out" opens the logout dialog instead of
                    // field errors. Otherwise both fields get the same login-failed error, and
                    // focus plus the soft keyboard go to the user field.
                    if ((error_description != null && error_description != "") && (error_description.contains("locked_out") || error_description.contains("locked_out_tmt")))
                        webClient.showLogoutDialog(LoginActivity.this);
                    else {
                        userInputLayout.setErrorEnabled(true);
                        userInputLayout.setError(getResources().getString(R.string.error_login_fail));
                        userInput.requestFocus();
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(userInput, InputMethodManager.SHOW_IMPLICIT);

                        passwordInputLayout.setErrorEnabled(true);
                        passwordInputLayout.setError(getResources().getString(R.string.error_login_fail));
                    }
                }
                else
                {
                    // Retry calls attemptLogin again. That validates the fields once more and
                    // creates a new progress dialog before resending the credentials.
                    DialogInterface.OnClickListener retryListener = new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i)
                        {
                            attemptLogin();
                            dialogInterface.dismiss();
                        }
                    };

                    DialogInterface.OnClickListener stopListener = new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i)
                        {
                            dialogInterface.dismiss();
                        }
                    };

                    // Any other failure code gets the retry/stop login-error dialog. A geo
                    // restriction gets a dialog whose only button closes this activity.
                    if (code != ResultCode.NETWORK_IS_GEORESTRICTED)
                    {
                        DialogHelper.createLoginErrorDialog(LoginActivity.this, retryListener, stopListener).show();
                    }
                    else
                    {
                        DialogInterface.OnClickListener closeListener = new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i)
                            {
                                dialogInterface.dismiss();

                                finish();
                            }
                        };
                        DialogHelper.createGeoRestrictedDialog(LoginActivity.this, closeListener).show();
                    }
                }

                // hide loading
                hideLoading();
                AnalyticsTracker.logLoginFailed();
            }
            else
            {
                // Set error to null
                userInputLayout.setErrorEnabled(false);
                userInputLayout.setError(null);

                passwordInputLayout.setErrorEnabled(false);
                passwordInputLayout.setError(null);

                // Proced login
                proceedAfterLogin();
            }
        }
    }

    private void attemptLogin()
    {
        // When validation fails, no request is sent. hideLoading still runs so the live-support
        // layout becomes visible.
        if (!validateInputs())
        {
            // hide loading
            hideLoading();
            return;
        }

        if (!isFinishing())
        {
            // A new dialog is created on each attempt and replaces the field. It is
            // transparent-backed and indeterminate, and shows the auth_login message.
            progressDialog = new ProgressDialog(LoginActivity.this, R.style.AppTheme_Dark_Dialog);
            progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(getResources().getString(R.string.auth_login));
            progressDialog.show();
        }

        String login = userInput.getText().toString();
        String pass = passwordInput.getText().toString();
        // The raw field text is sent, without trimming.
        webClient.loginWithPassword(login, pass);

    }

    private void hideLoading()
    {
        // The null check covers calls made before any attempt has passed validation, such as the
        // validation failure in attemptLogin.
        if (progressDialog != null)
            progressDialog.dismiss();
        liveSupportLayout.setVisibility(View.VISIBLE);
    }

    private void proceedAfterLogin()
    {
        AnalyticsTracker.logLoginSucceeded();

        // Registers the FCM token and then refreshes user data. The callback decides the next
        // screen from the refreshed result.
        webClient.registerFcmToken();

        webClient.refreshUserData(new ResultCallback()
        {
            @Override
            public void onResult(final ResultCode code, final String error, final String responseContent)
            {
                // Ignores the refresh result once the activity is finishing, since every branch
                // below starts activities or shows dialogs.
                if (LoginActivity.this == null || LoginActivity.this.isFinishing())
                    return;

                UserRepository userRepository = UserRepository.getInstance(LoginActivity.this);
                Intent intent = null;
                if (code != ResultCode.OK)
                {
                    // A failed refresh wipes the stored token preferences with commit, which
                    // writes synchronously, and clears the cached user repository.
                    SharedPreferences sharedPrefs = getSharedPreferences(WelleliaWebClient.userTokenPrefsName, MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPrefs.edit();
                    editor.clear();
                    editor.commit();
                    userRepository.clear();

                    if (LoginActivity.this.progressDialog != null && LoginActivity.this.progressDialog.isShowing())
                        LoginActivity.this.progressDialog.dismiss();

                    // For 401 the user is sent to IntroActivity, which shows the message_error
                    // extra as a toast. This is the only failure branch that reaches startActivity
                    // below.
                    if (code == ResultCode.NETWORK_STATUS_CODE_401)
                    {
                        intent = new Intent(LoginActivity.this, IntroActivity.class);
                        intent.putExtra("message_error", LoginActivity.this.getString(R.string.message_error_authentification));
                    }
                    else
                    {
                        // Other failures show a refresh-error dialog whose retry calls
                        // proceedAfterLogin again, which re-registers the FCM token and refreshes
                        // again. A geo restriction shows the closing dialog instead.
                        if (code != ResultCode.NETWORK_IS_GEORESTRICTED)
                        {
                            DialogInterface.OnClickListener retryListener = new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i)
                                {
                                    dialogInterface.dismiss();

                                    proceedAfterLogin();

                                }
                            };

                            DialogInterface.OnClickListener stopListener = new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i)
                                {
                                    dialogInterface.dismiss();
                                }
                            };
                            DialogHelper.createRefreshErrorDialog(LoginActivity.this, retryListener, stopListener).show();
                        }
                        else
                        {
                            DialogInterface.OnClickListener closeListener = new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i)
                                {
                                    dialogInterface.dismiss();
                                    if (LoginActivity.this != null)
                                        LoginActivity.this.finish();
                                }
                            };
                            DialogHelper.createGeoRestrictedDialog(LoginActivity.this, closeListener).show();
                        }

                        // The dialog cases return here, so intent stays unused and the activity
                        // stays open under the dialog.
                        return;
                    }

                }
                else
                {
                    // HomeLauncher receives the shared progress dialog. The user is looked up in
                    // the repository by the client's current user id and may be null.
                    HomeLauncher launcher = new HomeLauncher(LoginActivity.this, LoginActivity.this.progressDialog);
                    String currentUserId = webClient.getUserId();
                    final User user = userRepository.getUser(currentUserId);
                    // When launcher.logout returns true, the routes are tried in order: a locked
                    // user, a pending target class with its bundle, a valid SVOD account, a user
                    // who has bought something, and finally refreshHome. Only the target-class
                    // route falls through to startActivity; the launcher routes return.
                    if (launcher.logout(webClient))
                    {
                        if (user != null && user.isLocked())
                        {
                            webClient.showLogoutDialog(LoginActivity.this);
                            return;
                        }
                        else if (extrasBundle != null && targetClass != null)
                        {
                            intent = new Intent(LoginActivity.this, targetClass);
                            intent.putExtras(extrasBundle);
                        }
                        else if (user != null && user.isAccountValidSVOD())
                        {
                            launcher.loadHome(webClient);
                            return;
                        }
                        else if (user != null && user.userHasBought())
                        {
                            launcher.loadCollections(webClient);
                            return;
                        }
                        else
                        {
                            launcher.refreshHome(webClient);
                            return;
                        }
                    }
                    else
                    {
                        // When launcher.logout returns false, stored credentials and cached user
                        // data are cleared the same way as on a failed refresh.
                        SharedPreferences sharedPrefs = getSharedPreferences(WelleliaWebClient.userTokenPrefsName, MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPrefs.edit();
                        editor.clear();
                        editor.commit();
                        userRepository.clear();

                        if (LoginActivity.this.progressDialog != null && LoginActivity.this.progressDialog.isShowing())
                            LoginActivity.this.progressDialog.dismiss();

                        // With no user record there is nothing to subscribe, so the save-token
                        // error is shown and the user stays on this screen.
                        if (user == null)
                        {
                            LoginActivity.this.hideLoading();
                            AnalyticsTracker.logLoginFailed();
                            ToastManager.getInstance().show(LoginActivity.this, getResources().getString(R.string.error_save_token), Toast.LENGTH_SHORT);
                            return;
                        }
                        else
                        {
                            // SubscribeActivity receives the typed login and password as
                            // user_login and password_login extras.
                            intent = new Intent(LoginActivity.this, SubscribeActivity.class);

                            // Retrieve login and password
                            String login = userInput.getText().toString();
                            String pass = passwordInput.getText().toString();
                            intent.putExtra("user_login", login);
                            intent.putExtra("password_login", pass);
                        }
                    }
                }

                // Begin the next activity and close current one
                startActivity(intent);
                finish();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

            }
        });
    }

    /**
     * Both fields are always checked, so both errors can show at once. Focus goes to the user
     * field when it is empty, otherwise to the password field. Whitespace counts as input. For
     * example, login "a" with an empty password gives the password error, focus on the password
     * field, and false.
     */
    public boolean validateInputs()
    {
        // Retrieve login and password
        String login = userInput.getText().toString();
        String pass = passwordInput.getText().toString();

        boolean isOk = true;

        // Validate
        if (login.isEmpty())
        {
            userInputLayout.setErrorEnabled(true);
            userInputLayout.setError(getResources().getString(R.string.error_login_empty));
            userInput.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(userInput, InputMethodManager.SHOW_IMPLICIT);

            isOk = false;

        }
        else
        {
            userInputLayout.setErrorEnabled(false);
            userInputLayout.setError(null);
        }

        if (pass.isEmpty())
        {
            passwordInputLayout.setErrorEnabled(true);
            passwordInputLayout.setError(getResources().getString(R.string.error_password_empty));
            if (!login.isEmpty())
            {
                passwordInput.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(passwordInput, InputMethodManager.SHOW_IMPLICIT);
            }

            isOk = false;

        }
        else
        {
            passwordInputLayout.setErrorEnabled(false);
            passwordInputLayout.setError(null);
        }

        return isOk;
    }

    @Override
    public void onResult(ResultCode code, String error, String responseContent)
    {
        // The ResultCallback entry point forwards straight to handleLoginResult.
        handleLoginResult(code, error, responseContent);
    }

    @Override
    public void finish() {
        // Every route that closes this screen, such as a successful switch, the geo-restriction
        // close or the back press, goes through here and dismisses the progress dialog first.
        if (progressDialog != null)
        {
            progressDialog.dismiss();
            progressDialog = null;
        }
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 0 with RESULT_OK is acted on. It opens MainActivity and closes this
        // screen with a fade.
        if (requestCode == 0 && resultCode == RESULT_OK)
        {
            startActivity(new Intent(LoginActivity.this, MainActivity.class));
            finish();
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    @Override
    public void onBackPressed()
    {
        // Sends the task to the background and runs the default back handling. It then starts a
        // fresh IntroActivity and finishes with the right-slide transition.
        moveTaskToBack(true);
        super.onBackPressed();

        Intent intent = new Intent(LoginActivity.this, IntroActivity.class);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.right_in, R.anim.right_out);
    }

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The web client is created before anything else in onCreate, because the listeners and
        // result handlers set up below all use it.
        webClient = new WelleliaWebClient(this);
        // Get the Application Context (global access to variables)
        application = (WelleliaAndroidApplication)getApplicationContext();

        if (screenHelper.isTablet())
        {
            super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        else
        {
            super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.activity_login);

        // add prev bundle and class to be opened followed by auth response
        Intent intent = getIntent();
        // These extras are only stored here; proceedAfterLogin uses them when a login succeeds.
        extrasBundle = intent.getBundleExtra("activity_bundle_on_login");
        targetClass = (Class<?>)intent.getSerializableExtra("activity_class_on_login");

        // Same rule as IntroActivity: message_error wins, message_account_invalid is the fallback,
        // and an empty or missing value shows nothing.
        String error = intent.getStringExtra("message_error");
        String account = intent.getStringExtra("message_account_invalid");

        if (error == null || error.equals("")) {
            error = account;
        }
        if (error != null && !error.equals("")) {
            ToastManager.getInstance().show(LoginActivity.this, error, Toast.LENGTH_SHORT);
        }

        userInputLayout = findViewById(R.id.til_user);
        userInput = findViewById(R.id.txt_user);

        passwordInputLayout = findViewById(R.id.til_password);
        passwordInput = findViewById(R.id.txt_password);

        connectionButton = findViewById(R.id.btn_connection);
        subscriptionButton = findViewById(R.id.btn_subscription);

        // Set background programmatically for buttons
        connectionButton.setBackground(ContextCompat.getDrawable(LoginActivity.this, R.drawable.ripple_from_red_button));

        subscriptionButton.setBackground(ContextCompat.getDrawable(LoginActivity.this, R.drawable.ripple_from_red_button));

        forgotPasswordText = findViewById(R.id.tv_forgot_password);

        liveSupportLayout = findViewById(R.id.rl_liveSupport);
        liveSupportText = findViewById(R.id.tv_liveSupport);

        NetworkUtils.setHintTextColor(userInputLayout, ContextCompat.getColor(LoginActivity.this, android.R.color.white));
        userInput.setTextColor(ContextCompat.getColor(LoginActivity.this, android.R.color.white));
        userInput.setHintTextColor(ContextCompat.getColor(LoginActivity.this, android.R.color.white));
        // Both fields start empty, so nothing typed earlier is shown again.
        userInput.setText("");

        NetworkUtils.setHintTextColor(passwordInputLayout, ContextCompat.getColor(LoginActivity.this, android.R.color.white));
        passwordInput.setTextColor(ContextCompat.getColor(LoginActivity.this, android.R.color.white));
        passwordInput.setHintTextColor(ContextCompat.getColor(LoginActivity.this, android.R.color.white));
        passwordInput.setText("");

        // The password visibility toggle is tinted colorSecondary when checked and white when
        // unchecked. The states and colors arrays line up by index.
        int[][] states = new int[][] {
                new int[] {android.R.attr.state_checked}, // checked
                new int[] {-android.R.attr.state_checked}, // unchecked
        };

        int[] colors = new int[] {
                ContextCompat.getColor(LoginActivity.this, R.color.colorSecondary),
                Color.WHITE
        };

        ColorStateList colorStateList = new ColorStateList(states, colors);
        passwordInputLayout.setPasswordVisibilityToggleTintList(colorStateList);

        userInput.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent)
            {
                // On key down for Enter or D-pad center: if both fields are filled, the keyboard
                // closes and a login starts. If only this field is filled, focus moves to the
                // password field. If this field is empty, the keyboard just closes.
                if(keyEvent.getAction() == KeyEvent.ACTION_DOWN)
                {
                    switch (keyCode)
                    {
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                        case KeyEvent.KEYCODE_ENTER:
                            if (userInput.getText().length() > 0)
                            {
                                if (passwordInput.getText().length() > 0)
                                {
                                    // Close keyboard
                                    View currentFocus = getCurrentFocus();
                                    if (currentFocus != null)
                                    {
                                        currentFocus.clearFocus();
                                        InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                                        inputMethodManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                                    }

                                    attemptLogin();
                                }
                                else
                                {
                                    passwordInput.requestFocus();
                                }
                            }
                            else
                            {
                                // Close keyboard
                                View currentFocus = getCurrentFocus();
                                if (currentFocus != null)
                                {
                                    currentFocus.clearFocus();
                                    InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                                    inputMethodManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                                }
                            }

                            // The Enter/center key is consumed; every other key and key-up event
                            // returns false so default handling runs.
                            return true;
                    }
                }
                return false;
            }
        });

        passwordInput.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent)
            {
                if(keyEvent.getAction() == KeyEvent.ACTION_DOWN)
                {
                    switch (keyCode)
                    {
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                        case KeyEvent.KEYCODE_ENTER:
                            // Mirrors the user-field listener with the roles swapped: a filled
                            // password and an empty user field move focus back to the user field.
                            if (passwordInput.getText().length() > 0)
                            {
                                if (userInput.getText().length() > 0)
                                {
                                    // Close keyboard
                                    View currentFocus = getCurrentFocus();
                                    if (currentFocus != null)
                                    {
                                        currentFocus.clearFocus();
                                        InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                                        inputMethodManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                                    }

                                    attemptLogin();
                                }
                                else
                                {
                                    userInput.requestFocus();
                                }
                            }
                            else
                            {
                                // Close keyboard
                                View currentFocus = getCurrentFocus();
                                if (currentFocus != null)
                                {
                                    currentFocus.clearFocus();
                                    InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                                    inputMethodManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                                }
                            }

                            return true;
                    }
                }
                return false;
            }
        });

        connectionButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                attemptLogin();
            }
        });

        subscriptionButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                AnalyticsTracker.logSignUpClick();
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.subscribe_url)));
                // The subscribe URL is opened only if some activity can handle it; otherwise a
                // long toast names the URL, unless the activity is finishing.
                if (intent.resolveActivity(getPackageManager()) != null)
                {
                    startActivity(intent);
                }
                else
                {
                    if (LoginActivity.this != null && !LoginActivity.this.isFinishing())
                        ToastManager.getInstance().show(LoginActivity.this,
                                String.format(LoginActivity.this.getResources().getString(R.string.error_message_no_app_can_open_url), Uri.parse(LoginActivity.this.getResources().getString(R.string.subscribe_url)).toString()),
                                Toast.LENGTH_LONG);
                }
                }
        });

        forgotPasswordText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Same resolve-then-toast handling as the subscription button, using
                // forgot_password_url.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.forgot_password_url)));
                if (intent.resolveActivity(getPackageManager()) != null)
                {
                    startActivity(intent);
                }
                else
                {
                    if (LoginActivity.this != null && !LoginActivity.this.isFinishing())
                    ToastManager.getInstance().show(LoginActivity.this,
                            String.format(LoginActivity.this.getResources().getString(R.string.error_message_no_app_can_open_url), Uri.parse(LoginActivity.this.getResources().getString(R.string.forgot_password_url)).toString()),
                            Toast.LENGTH_LONG);
                }
            }
        });

        // The live-support text is made visible only when the application reports being in the
        // foreground during onCreate. Its click listener is attached either way.
        if (application.isInForeground()) {
            liveSupportText.setVisibility(View.VISIBLE);
        }
        liveSupportText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                DialogHelper.checkServerAccess(application, LoginActivity.this, webClient);
            }
        });
    }

    @Override
    protected void onDestroy()
    {
        // hide is used here rather than dismiss, and the field is cleared so later callbacks find
        // no dialog.
        if (progressDialog != null)
        {
            progressDialog.hide();
            progressDialog = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // Same as IntroActivity: the analytics user id is cleared before logging this screen,
        // since no user is signed in here yet.
        AnalyticsTracker.clearUserId();
        AnalyticsTracker.logNavigation(this.getClass().getName());
        super.onResume();
    }
}
