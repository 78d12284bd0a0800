/*
 * Lets a signed-in user redeem a five-part coupon code, then refreshes the account and routes to
 * the right home screen based on what the code granted. Five text fields auto-advance as
 * characters are typed, and the apply button is enabled only when their lengths are 3, 6, 6, 6 and
 * 6. applyCoupon joins the parts with dashes and sends them with the login and password from the
 * launching intent; the server's numeric answer picks a success or error message. An SVOD grant
 * outside the menu flow starts a password re-login. handleResponse processes login results
 * delivered to onResult and, on success, calls verifyLogin, which refreshes user data and chooses
 * the next screen. A single progressDialog field is shared by these steps, and completion paths
 * dismiss it after checking that it is still set and showing.
 */
package com.wellelia.wakanimapp.test;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import app.dialogs.DialogHelper;
import app.home2.HomeLauncher;

import com.wellelia.wakanimapp.common.models.User;
import com.wellelia.wakanimapp.common.remoteconfig.AppRemoteConfig;
import com.wellelia.wakanimapp.test.tools.AnalyticsTracker;
import com.wellelia.wakanimapp.test.welleliaWebclient.ResultCallback;
import com.wellelia.wakanimapp.test.welleliaWebclient.WelleliaWebClient;
import com.wellelia.wakanimapp.test.welleliaWebclient.WelleliaWebClient.ResultCode;

import data.UserRepository;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import toasts.ToastManager;

import wakanimapp.wakanimapp.R;

public class SubscribeActivity extends AppCompatActivity implements ResultCallback {

    /**
     * Built in the field initializer with the activity itself, so it already exists when onCreate
     * asks it whether the device is a tablet.
     */
    public final DialogHelper helper = new DialogHelper(this);
    /**
     * Loaded from bundled font assets in onCreate; medium is applied to the subscribe message and
     * regular to the error message.
     */
    public Typeface mediumTypeface;
    public Typeface regularTypeface;

    /**
     * Credentials passed in by the launching screen; they are reused both for coupon redemption
     * and for the re-login after an SVOD coupon, and stay null if the extras were absent.
     */
    private String userLogin;
    private String userPassword;
    /**
     * True when opened from the menu: hides the error banner, relabels the close button, skips the
     * re-login after an SVOD coupon, and makes close just finish instead of opening LoginActivity.
     */
    private boolean fromMenu;
    /**
     * Holds the five parts in visual order; the listeners index into it to move focus forward and
     * back, so its order must match the layout.
     */
    private ArrayList<EditText> couponParts;
    private EditText couponPart1;
    private EditText couponPart2;
    private EditText couponPart3;
    private EditText couponPart4;
    private EditText couponPart5;
    private Button couponButton;
    private TextView successText;
    private TextView errorText;
    private WelleliaWebClient webClient;
    private ProgressDialog progressDialog;
    /**
     * Used only as a counter during onCreate's listener loop: each part captures its current value
     * as its own position (0 to 4) before it is incremented, and it ends at 5.
     */
    private int focusIndex;
    /**
     * Read from the intent; when true, the subscribe prompt and button are hidden regardless of
     * the remote config setting.
     */
    private boolean isAccountValidSvod;

    /**
     * Handles password-login results from the web client. It returns at once if the activity is
     * finishing, so no dialog or toast is shown over a closing screen.
     */
    private void handleResponse(ResultCode resultCode, String msg, String data) {

        if (isFinishing())
            return;

        // The token-save failure is checked before the result code, so it takes precedence
        // whatever code accompanies it.
        if (msg == WelleliaWebClient.msgSaveTokenFailed) {
            if (this.progressDialog != null && this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }
            ToastManager.getInstance().show(this, getResources().getString(R.string.error_save_token), Toast.LENGTH_SHORT);
        } else if (resultCode == ResultCode.OK) {
            // On success the progress dialog is left open; verifyLogin either hands it to
            // HomeLauncher or dismisses it itself.
            AnalyticsTracker.logLoginSucceeded();
            // refresh user data
            verifyLogin();
        } else if (resultCode == ResultCode.NETWORK_BAD_REQUEST) {
            // Stays null when there is no body, when the body is not a JSON object, or when
            // parsing throws; an object without error_description yields an empty string. For
            // example, a body {"error_description":"locked_out"} leads to the logout dialog, while
            // any other description only closes the progress dialog.
            String messageError = null;
            if (data != null) {
                try {
                    Object json = new JSONTokener(data).nextValue();
                    if (json instanceof JSONObject) {
                        JSONObject jsonobj = (JSONObject) json;
                        if (jsonobj.has("error_description")) {
                            messageError = jsonobj.getString("error_description");
                        } else {

                            messageError = "";
                        }
                    }
                } catch (JSONException e) {
                    System.err.println(e);
                }
            }

            if (messageError != null && messageError != "" && (messageError.contains("locked_out") || messageError.contains("locked_out_tmt"))) {
                if (this.progressDialog != null && this.progressDialog.isShowing()) {
                    this.progressDialog.dismiss();
                }
                webClient.showLogoutDialog(this);
            } else {
                if (this.progressDialog != null && this.progressDialog.isShowing()) {
                    this.progressDialog.dismiss();
                }
            }

            // Logged for every bad-request result, whether or not the account is locked out.
            AnalyticsTracker.logLoginFailed();

        } else {
            if (this.progressDialog != null && this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }
            Dialog dialog;

            // Georestriction gets a dialog whose button closes this screen; any other failure
            // offers a retry that repeats the password login with the stored credentials, plus a
            // button that only dismisses.
            switch (resultCode) {
                case NETWORK_IS_GEORESTRICTED:
                    dialog = DialogHelper.createGeoRestrictedDialog(this, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    }).create();
                    break;
                default:
                    dialog = DialogHelper.createRequestFailedDialog(this, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            webClient.loginWithPassword(userLogin, userPassword);
                            dialog.dismiss();
                        }
                    }, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create();
            }
            dialog.show();
        }
    }

    /**
     * Refreshes the user's data and picks the next screen from it. It is reached after a
     * successful login in handleResponse, and directly after an SVOD coupon when opened from the
     * menu; its own retry button calls it again.
     */
    void verifyLogin() {
        webClient.refreshUserData(new ResultCallback() {
            public void onResult(
                    ResultCode resultCode,
                    String msg,
                    String data) {
                if (SubscribeActivity.this == null || SubscribeActivity.this.isFinishing()) {
                    return;
                }

                // Set only by the paths that leave this screen; the block at the end starts that
                // activity, finishes this one and fades between them.
                Intent goTo = null;
                if (resultCode == ResultCode.OK) {
                    // The progress dialog is handed to the launcher here rather than dismissed, so
                    // it stays visible while the next screen loads.
                    HomeLauncher launcher = new HomeLauncher(SubscribeActivity.this, progressDialog);
                    // The user is looked up locally by the client's current user id after the
                    // refresh; the branches below read its lock, SVOD and purchase flags.
                    User user = UserRepository.getInstance(SubscribeActivity.this).getUser(webClient.getUserId());

                    // When launcher.logout(webClient) returns false, the user is sent to
                    // LoginActivity instead of any home screen.
                    if (launcher.logout(webClient)) {
                        // A locked account only gets the logout dialog. Otherwise a valid SVOD
                        // account loads home, one that has bought content loads collections, and
                        // any other refreshes home; the welcome toast follows in all three cases.
                        if (user.isLocked()) {
                            webClient.showLogoutDialog(SubscribeActivity.this);
                        } else {
                            if (user.isAccountValidSVOD()) {
                                launcher.loadHome(webClient);
                            } else {
                                if (user.userHasBought()) {
                                    launcher.loadCollections(webClient);
                                } else {
                                    launcher.refreshHome(webClient);
                                }
                            }
                            ToastManager.getInstance().show(SubscribeActivity.this, getResources().getString(R.string.message_coupon_welcome), Toast.LENGTH_LONG);

                        }
                    } else {

                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        goTo = new Intent(SubscribeActivity.this, LoginActivity.class);

                    }

                } else if (resultCode == ResultCode.NETWORK_STATUS_CODE_401) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    // A 401 response sends the user to the intro screen, passing the
                    // automatic-authentication error text as an extra for that screen to show.
                    goTo = new Intent(SubscribeActivity.this, IntroActivity.class);
                    goTo.putExtra("message_error", getString(R.string.message_error_authentification_auto));

                } else {
                    // dismiss previous progress dialog
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    Dialog dialog;

                    switch (resultCode) {
                        case NETWORK_IS_GEORESTRICTED:
                            dialog = DialogHelper.createGeoRestrictedDialog(SubscribeActivity.this, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    if (SubscribeActivity.this != null) {
                                        SubscribeActivity.this.finish();
                                    }
                                }
                            }).create();
                            break;
                        default:
                            // Retrying re-runs verifyLogin only, not the coupon request or the
                            // password login.
                            dialog = DialogHelper.createRetryDialog(SubscribeActivity.this, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    verifyLogin();
                                }
                            }, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).create();
                    }
                    dialog.show();
                }

                if (goTo != null) {
                    startActivity(goTo);
                    SubscribeActivity.this.finish();
                    // Called after finish so the fade applies to the transition away from this
                    // screen.
                    SubscribeActivity.this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                }
            }
        });
    }


    /**
     * Fills the error label and hides the success label, so at most one of the two is visible.
     */
    public void showError(String txt) {
        errorText.setText(txt);
        errorText.setVisibility(View.VISIBLE);
        successText.setVisibility(View.GONE);
    }

    /**
     * Clears all five parts before showing the message. Each setText("") fires that part's text
     * watcher, which disables the apply button and, for parts two to five, requests focus on the
     * previous part, so focus ends on part four and a redeemed code cannot be resubmitted
     * unchanged.
     */
    public void showSuccess(String txt) {
        couponPart1.setText("");
        couponPart2.setText("");
        couponPart3.setText("");
        couponPart4.setText("");
        couponPart5.setText("");
        couponPart1.setFocusable(true);
        successText.setText(txt);
        successText.setVisibility(View.VISIBLE);
        errorText.setVisibility(View.GONE);
    }

    /**
     * Entry point for results of calls that use this activity as their callback; all handling is
     * in handleResponse.
     */
    @Override
    public void onResult(ResultCode resultCode, String msg, String data) {
        this.handleResponse(resultCode, msg, data);
    }

    @Override
    public void finish() {
        if (this.progressDialog != null) {
            this.progressDialog = null;
        }
        super.finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    @SuppressLint("SourceLockedOrientationActivity")
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        //Inicializamos las fuentes de la App
        this.mediumTypeface = Typeface.createFromAsset(getAssets(), "fonts/geomanist-medium-webfont.ttf");
        this.regularTypeface = Typeface.createFromAsset(getAssets(), "fonts/geomanist-regular-webfont.ttf");

        this.webClient = new WelleliaWebClient(this);

        // Extras read here are the login, the password, whether the screen was opened from the
        // menu, and whether the account already has valid SVOD; missing booleans default to false.
        Intent intent = getIntent();
        userLogin = intent.getStringExtra("user_login");
        userPassword = intent.getStringExtra("password_login");
        fromMenu = intent.getBooleanExtra("fromMenu", false);
        isAccountValidSvod = intent.getBooleanExtra("isAccountValidSVOD", false);

        // Tablets are locked to sensor landscape and phones to portrait; the SuppressLint
        // annotation covers this fixed orientation.
        if (helper.isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.activity_subscribe);


        // Stored both in the field and in a final local, so the enter-key handler can check
        // whether the button is enabled.
        final Button couponButton = this.couponButton = findViewById(R.id.btn_coupon);
        couponButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                applyCoupon();
            }
        });
        couponButton.setBackground(ContextCompat.getDrawable(this, R.drawable.ripple_from_red_button));

        errorText = findViewById(R.id.txt_error_coupon);
        successText = findViewById(R.id.txt_success_coupon);

        couponPart1 = findViewById(R.id.txt_coupon_1);
        couponPart2 = findViewById(R.id.txt_coupon_2);
        couponPart3 = findViewById(R.id.txt_coupon_3);
        couponPart4 = findViewById(R.id.txt_coupon_4);
        couponPart5 = findViewById(R.id.txt_coupon_5);

        couponParts = new ArrayList<EditText>();

        couponParts.add(couponPart1);
        couponParts.add(couponPart2);
        couponParts.add(couponPart3);
        couponParts.add(couponPart4);
        couponParts.add(couponPart5);

        focusIndex = 0;


        // Each part gets upper-case conversion, an enter-key handler and a text watcher bound to
        // its own position.
        for (final EditText currCouponPart : couponParts) {

            // Letters entered into any part become capitals.
            currCouponPart.setFilters(new InputFilter[]{new InputFilter.AllCaps()});

            currCouponPart.setOnKeyListener(new View.OnKeyListener() {
                public boolean onKey(View v, int keyCode, KeyEvent event) {

                    // Only key-down events for Enter or D-pad centre are consumed. Focus jumps to
                    // the first empty part, and the coupon is applied if the button is already
                    // enabled.
                    if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                            ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER) || (keyCode == KeyEvent.KEYCODE_ENTER))) {

                        // Scans the parts in order. Each filled part before the first empty one
                        // clears the current focus and hides the keyboard; the first empty part
                        // takes focus and ends the scan. If no part is empty, the keyboard ends up
                        // hidden.
                        for (EditText item : couponParts) {

                            if (item.length() <= 0) {

                                item.requestFocus();

                                break;
                            } else {

                                View view = getCurrentFocus();
                                if (view != null) {
                                    view.clearFocus();
                                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                                }

                            }
                        }
                        if (couponButton.isEnabled()) {
                            applyCoupon();
                        }
                        return true;
                    }
                    return false;
                }
            });

            // Local copy taken before the field is incremented, giving each watcher a fixed
            // position: 0 for the first part through 4 for the last.
            final int focusIndex = this.focusIndex;

            currCouponPart.addTextChangedListener(new TextWatcher() {
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                // Runs after every edit, including the setText calls made inside it, which
                // re-enter this method with the shortened text.
                public void afterTextChanged(Editable s) {

                    // move a character typed past the part's length into the next part
                    if (focusIndex == 0) {

                        // The first part holds 3 characters. If it holds ABC and D is typed, the
                        // second part's text is replaced by D (only while that part holds fewer
                        // than 6 characters), the second part takes focus with the cursor at its
                        // end, and the first part is trimmed back to ABC. If the second part is
                        // full, the fourth character stays.
                        if (s.length() == 4 && couponParts.get(focusIndex + 1).length() < 6) {
                            couponParts.get(focusIndex + 1).setText(s.subSequence(s.length() - 1, s.length()));
                            couponParts.get(focusIndex + 1).requestFocus();
                            couponParts.get(focusIndex + 1).setSelection(couponParts.get(focusIndex + 1).length());
                            currCouponPart.setText(s.subSequence(0, s.length() - 1));
                        }
                    } else {

                        // The other parts hold 6 characters. A seventh character replaces the next
                        // part's text when there is a next part with room, and this part is
                        // trimmed back to 6 either way. On the last part, or before a full part,
                        // the extra character is dropped.
                        if (s.length() == 7) {

                            if (focusIndex < couponParts.size() - 1 && couponParts.get(focusIndex + 1).length() < 6) {
                                couponParts.get(focusIndex + 1).setText(s.subSequence(s.length() - 1, s.length()));
                                couponParts.get(focusIndex + 1).requestFocus();
                                couponParts.get(focusIndex + 1).setSelection(couponParts.get(focusIndex + 1).length());
                            }

                            currCouponPart.setText(s.subSequence(0, s.length() - 1));
                        }
                    }

                    // go back to the previous part when this one is emptied
                    if (s.length() == 0 && focusIndex > 0) {

                        couponParts.get(focusIndex - 1).requestFocus();
                        couponParts.get(focusIndex - 1).setSelection(couponParts.get(focusIndex - 1).length());
                    }

                    // Enabling depends only on the lengths, so any characters count. When the code
                    // becomes complete while the last part has focus, focus is cleared and the
                    // keyboard hidden.
                    if (couponPart1.length() == 3 && couponPart2.length() == 6 && couponPart3.length() == 6
                            && couponPart4.length() == 6 && couponPart5.length() == 6) {
                        couponButton.setEnabled(true);
                        if (couponPart5.isFocused()) {
                            couponPart5.clearFocus();
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(couponPart5.getWindowToken(), 0);
                        }
                    } else {

                        couponButton.setEnabled(false);
                    }
                }
            });

            this.focusIndex++;
        }

        TextView messageError = findViewById(R.id.tv_message_error);
        TextView messageSubscribe = findViewById(R.id.tv_message_subscribe);

        // Shown only when registration is enabled in the remote config, and hidden again below
        // when the account already has valid SVOD.
        final Button subscribe = findViewById(R.id.btn_subscribe);
        if (AppRemoteConfig.getInstance().isRegistrationEnabled()) {
            subscribe.setVisibility(View.VISIBLE);
        } else {
            subscribe.setVisibility(View.GONE);
        }
        final Button close = findViewById(R.id.btn_close);

        subscribe.setBackground(ContextCompat.getDrawable(this, R.drawable.ripple_from_red_button));
        close.setBackground(ContextCompat.getDrawable(this, R.drawable.ripple_from_red_button));

        messageError.setTypeface(regularTypeface);
        messageSubscribe.setTypeface(mediumTypeface);

        subscribe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the subscription URL from resources in any app that can view it; if none
                // resolves, a toast shows the URL formatted into the error message instead.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.subscribe_url)));
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                } else {
                    if (SubscribeActivity.this != null && !SubscribeActivity.this.isFinishing()) {
                        ToastManager.getInstance().show(SubscribeActivity.this, String.format(SubscribeActivity.this.getResources().getString(R.string.error_message_no_app_can_open_url), Uri.parse(getResources().getString(R.string.subscribe_url)).toString()), Toast.LENGTH_SHORT);
                    }
                }
            }
        });

        if (isAccountValidSvod) {
            messageSubscribe.setVisibility(View.GONE);
            subscribe.setVisibility(View.GONE);
        }

        if (fromMenu) {
            messageError.setVisibility(View.GONE);
            close.setText(getString(R.string.back));
        }

        // Outside the menu flow, close opens LoginActivity before finishing; from the menu it only
        // finishes.
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!fromMenu) {
                    Intent intent = new Intent(SubscribeActivity.this, LoginActivity.class);
                    startActivity(intent);
                }
                SubscribeActivity.this.overridePendingTransition(R.anim.left_in, R.anim.left_out);
                SubscribeActivity.this.finish();
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_intro, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        // Same reference drop as in finish, covering destruction that happens without finish.
        if (this.progressDialog != null) {
            this.progressDialog = null;
        }
        super.onDestroy();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();


        // Sign-in opens LoginActivity and finishes this screen; the superclass result is still
        // returned for every item.
        if (id == R.id.action_sign_in) {
            startActivity(new Intent(SubscribeActivity.this, LoginActivity.class));
            overridePendingTransition(R.anim.left_in, R.anim.left_out);
            SubscribeActivity.this.finish();
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Starts coupon redemption. Each call replaces the field with a new progress dialog and hides
     * both labels, so only the new outcome shows.
     */
    public void applyCoupon(){

        progressDialog = new ProgressDialog(SubscribeActivity.this, R.style.AppTheme_Dark_Dialog);
        progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getResources().getString(R.string.loading_coupon));

        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }

        successText.setVisibility(View.GONE);
        errorText.setVisibility(View.GONE);
        // Spaces are stripped from each part and the parts are joined with dashes; with full parts
        // that is 3+6+6+6+6 characters plus 4 dashes, 31 in all.
        String codeToVerify = couponPart1.getText().toString().replace(" ", "") + "-" + couponPart2.getText().toString().replace(" ", "") + "-" + couponPart3.getText().toString().replace(" ", "") + "-" + couponPart4.getText().toString().replace(" ", "") + "-" + couponPart5.getText().toString().replace(" ", "");

        // The coupon call takes the code, password and login in that order, and uses its own
        // callback rather than onResult.
        webClient.loginWithCode(codeToVerify, userPassword, userLogin, new ResultCallback() {
            @Override
            public void onResult(ResultCode responseCode, String message, String code) {


                if (responseCode == ResultCode.OK) {

                    // On OK the third argument carries a numeric outcome: 2 means credits, 3 a
                    // show and 5 SVOD; -1 and any other value are shown as an invalid coupon.
                    int iCode = Integer.valueOf(code);

                    switch (iCode) {
                        case 2: // success buy credits //
                            String creditsMessage = getResources().getString(R.string.message_coupon_credits);
                            showSuccess(creditsMessage);

                            break;
                        case 3: // success buy show //
                            String showMessage = getResources().getString(R.string.message_coupon_show);

                            showSuccess(showMessage);
                            break;

                        case 5: // success svod //
                            String svodMessage = getResources().getString(R.string.message_coupon_svod);

                            showSuccess(svodMessage);


                            // Outside the menu, the SVOD path returns early, so the dialog stays
                            // open with a login message while the re-login runs.
                            if (!fromMenu) {
                                progressDialog.setMessage(getResources().getString(R.string.auth_login));
                                webClient.loginWithPassword(userLogin, userPassword);
                                // handleResponse and verifyLogin close the dialog when the re-login ends.
                                return;
                            } else {
                                // From the menu, the break after this call still reaches the
                                // dismiss below.
                                verifyLogin();
                            }
                            break;

                        case -1: // invalid coupon //
                            String invalidMessage = getResources().getString(R.string.message_coupon_invalid);

                            showError(invalidMessage);
                            break;
                        default:
                            String errorMessage = getResources().getString(R.string.message_coupon_invalid);
                            showError(errorMessage);
                            break;
                    }

                } else {
                    // Any non-OK response gets the generic error text, whatever the failure was.
                    String errorMessage = getResources().getString(R.string.error);
                    showError(errorMessage);

                }

                // Reached by all outcomes except the SVOD re-login; the null check covers finish
                // or onDestroy having cleared the field.
                if (progressDialog != null && progressDialog.isShowing()) {

                    progressDialog.dismiss();
                }

            }
        });


    }

}
