/*
 * Drives a single login or registration form, chosen by the view_type argument, from input checks
 * to web client calls and the dialogs that report their outcome. The button and the keyboard
 * actions both submit through submit(), which routes to login() or register(); each validates the
 * fields, shows the shared progress dialog and calls the client. A successful registration logs in
 * at once through performLogin(true), and any successful login hands off to
 * fetchUserAndNavigate(), whose LoginResultCallback reads the package-visible progressDialog and
 * webClient fields to finish navigation. Failures end in dismissProgress(), which closes the
 * dialog and records a failed login only in login mode.
 */
package com.wellelia.wakanimapp.test;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.wellelia.wakanimapp.common.models.RegisterMinimalResult;
import com.wellelia.wakanimapp.common.models.RegisterResult;
import com.wellelia.wakanimapp.test.tools.AnalyticsTracker;
import com.wellelia.wakanimapp.test.ui.CheckableImageButton;
import com.wellelia.wakanimapp.test.welleliaWebclient.DataCallback;
import com.wellelia.wakanimapp.test.welleliaWebclient.ResultCallback;
import com.wellelia.wakanimapp.test.welleliaWebclient.WelleliaWebClient;

import app.dialogs.DialogHelper;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import toasts.ToastManager;

import wakanimapp.wakanimapp.R;

public class LoginRegisterFragment extends Fragment {
    /**
     * Shared with LoginResultCallback, which dismisses it or passes it to HomeLauncher once the
     * user refresh returns. performLogin() reuses it when set, register() always replaces it, and
     * onStop() and onDestroy() dismiss it and set it to null.
     */
    ProgressDialog progressDialog;

    private View rootView = null;

    /**
     * The view_type argument carries the ordinal: 0 selects LOGIN and 1 selects REGISTER.
     */
    public enum ViewType {
        LOGIN,
        REGISTER
    }

    /**
     * Stays LOGIN when the fragment has no arguments. It decides the submit target, the extra
     * registration checks, which form elements are shown and whether failures are logged.
     */
    private ViewType viewType = ViewType.LOGIN;

    private EditText usernameField;
    private EditText passwordField;

    /**
     * Error labels under each field; validateInput() and handleLoginResult() switch them between
     * GONE with empty text and VISIBLE with a message.
     */
    private TextView usernameErrorView;
    private TextView passwordErrorView;

    /**
     * Taken from the host activity in onCreate(), so it is null before that; LoginResultCallback
     * also calls it through this field.
     */
    WelleliaWebClient webClient;

    /**
     * A plain login always validates the fields first, unlike the login that follows a
     * registration.
     */
    private void login() {
        performLogin(false);
    }

    /**
     * When registered is true the caller has already checked the fields (the registration path and
     * its retry dialog), so validation is skipped. The progress dialog is shown only while the
     * activity is alive, but the request is sent either way, and its answer always reaches
     * handleLoginResult() with the same flag.
     */
    private void performLogin(final boolean registered) {

        if (!registered) {
            // Invalid input sends no request, so no login failure is recorded.
            if (!validateInput()) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                return;
            }
        }

        if (getActivity() != null && !getActivity().isFinishing()) {
            // Reuses the dialog that register() left showing, so a registration followed by its
            // login shows one dialog rather than stacking a second.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(getActivity(), R.style.AppTheme_Dark_Dialog);
            }

            progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(getResources().getString(R.string.auth_login));
            progressDialog.show();
        }

        String username = usernameField.getText().toString();
        String password = passwordField.getText().toString();

        webClient.loginPassword(username, password, new ResultCallback() {
                    @Override
                    public void onResult(WelleliaWebClient.ResultCode code, String message, String error) {
                        handleLoginResult(code, message, error, registered);
                    }
                });
    }

    /**
     * Registers with the raw field values after the registration-mode checks in validateInput().
     * The outcome is shown in a dialog and the progress dialog is closed, except on a successful
     * status, where the method logs in at once and leaves the progress dialog up for that login.
     */
    private void register() {

        // dismissProgress() records nothing here, because this path is only reached with viewType
        // set to REGISTER.
        if (!validateInput()) {
            dismissProgress();
            return;
        }

        if (getActivity() != null && !getActivity().isFinishing()) {
            // Always a fresh dialog; performLogin(true) later reuses this one after a successful
            // registration.
            progressDialog = new ProgressDialog(getActivity(), R.style.AppTheme_Dark_Dialog);

            progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(getResources().getString(R.string.auth_login));
            progressDialog.show();
        }

        String username = usernameField.getText().toString();
        String password = passwordField.getText().toString();

        webClient.registerAccount(username, password, new DataCallback<RegisterMinimalResult>() {
            @Override
            public void onData(WelleliaWebClient.ResultCode resultCode, String s, RegisterMinimalResult result) {
                // The answer is dropped when the activity is gone or finishing, so neither a
                // dialog nor dismissProgress() runs.
                if (getActivity() != null && !getActivity().isFinishing()) {

                    AlertDialog.Builder dialogBuilder = null;

                    // A transport-level failure; the status inside result is not read on this
                    // branch.
                    if (resultCode != WelleliaWebClient.ResultCode.OK) {

                        if (resultCode == WelleliaWebClient.ResultCode.NETWORK_IS_GEORESTRICTED) {
                            dialogBuilder = DialogHelper.createGeoRestrictedDialog(getActivity(), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    getActivity().finish();
                                }
                            });
                        } else {

                            dialogBuilder = DialogHelper.createNetworkErrorDialog(getActivity(), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Retrying runs register() again, so the fields are
                                            // re-validated and a new progress dialog is shown
                                            // before this dialog closes.
                                            register();
                                            dialog.dismiss();
                                        }
                                    }, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }
                            );
                        }
                    } else {

                        // A created account logs straight in with the same credentials. Returning
                        // here skips the dialog and dismissProgress(), so the progress dialog
                        // stays up for that login.
                        if (result.getStatus() == RegisterResult.OK) {

                            Adjust.trackEvent(new AdjustEvent("g2nkeb"));
                            performLogin(true);
                            return;
                        } else if (result.getStatus() == RegisterResult.Fail) {
                            dialogBuilder = DialogHelper.createMessageDialog(getActivity(), getString(R.string.register_message_error),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                        } else if (result.getStatus() == RegisterResult.CreationFailed) {

                            // Appends the server messages after the generic error text with no
                            // separator between them: messages {"A", "B"} give " (AB)", while a
                            // null or empty array leaves only a trailing space.
                            StringBuilder sb = new StringBuilder();
                            sb.append(" ");
                            String[] messages = result.getMessages();
                            if (messages != null && messages.length > 0) {

                                sb.append("(");
                                for (String m : messages) {

                                    sb.append(m);
                                }
                                sb.append(")");
                            }

                            dialogBuilder = DialogHelper.createMessageDialog(getActivity(), getString(R.string.register_message_error) + sb.toString(),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                        } else {
                            dialogBuilder = DialogHelper.createMessageDialog(getActivity(), getString(R.string.register_message_error),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                        }
                    }

                    // Every branch that reaches this line has assigned a builder, since the OK
                    // status returns earlier.
                    dialogBuilder.show();
                    LoginRegisterFragment.this.dismissProgress();
                }
            }
        });
    }

    /**
     * Submit used by the password field's Done action and Enter key. Submitting needs both fields
     * filled: a password with an empty username moves focus to the username field, and an empty
     * password only hides the keyboard without submitting.
     */
    private void submitFromKeyboard() {

        if (passwordField.getText().length() > 0) {

            if (usernameField.getText().length() > 0) {
                // The keyboard is hidden through the focused view's window token, so with no
                // focused view it is left as is.
                View currentFocus = getActivity().getCurrentFocus();
                if (currentFocus != null) {

                    currentFocus.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                }

                submit();
            } else {
                usernameField.requestFocus();
            }
        } else {

            View currentFocus = getActivity().getCurrentFocus();
            if (currentFocus != null) {

                currentFocus.clearFocus();
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
            }
        }
    }

    /**
     * Common failure exit: closes the progress dialog if there is one and records a failed login
     * only in LOGIN mode, so registration errors are not counted.
     */
    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        if (viewType == ViewType.LOGIN) {
            AnalyticsTracker.logLoginFailed();
        }
    }

    /**
     * Success path shared by handleLoginResult() and the retry listeners. It records the
     * successful login, asks the web client to register the FCM token, then refreshes the user;
     * LoginResultCallback continues from the refresh result, and its registered flag chooses
     * between the home screens and the plan choice. Each retry repeats every step here.
     */
    final void fetchUserAndNavigate(boolean registered){
        AnalyticsTracker.logLoginSucceeded();
        Adjust.trackEvent(new AdjustEvent("l7fv99"));

        webClient.registerFcmToken();
        webClient.refreshUserData(new LoginResultCallback(this, registered));
    }

    /**
     * Ignored when the activity is gone or finishing. On OK the field errors are cleared and the
     * progress dialog is left showing for the user refresh; every other code ends in
     * dismissProgress().
     */
    private void handleLoginResult(WelleliaWebClient.ResultCode code, String message, String error, boolean registered){
        if (getActivity() != null && !getActivity().isFinishing()) {
            // Checked before the result code, so a token-save failure shows only a toast, whatever
            // code comes with it.
            if (message == WelleliaWebClient.msgSaveTokenFailed) {

                dismissProgress();
                ToastManager.getInstance().show(getActivity(), getActivity().getResources().getString(R.string.error_save_token), Toast.LENGTH_SHORT);
            } else if (code == WelleliaWebClient.ResultCode.OK) {

                // all checks OK
                {
                    usernameErrorView.setVisibility(View.GONE);
                    usernameErrorView.setText("");

                    passwordErrorView.setVisibility(View.GONE);
                    passwordErrorView.setText("");

                    LoginRegisterFragment.this.fetchUserAndNavigate(registered);
                }
            } else {

                // A rejected request counts as bad credentials unless the body's error_description
                // mentions a lock.
                if (code == WelleliaWebClient.ResultCode.NETWORK_BAD_REQUEST) {

                    String errorDescription = null;
                    if (error != null) {

                        try {

                            // The body may be any JSON value, and only an object is read; an
                            // object without the key gives an empty description. A body that is
                            // not an object, or cannot be parsed, leaves the description null,
                            // which falls through to the field errors.
                            Object json = new JSONTokener(error).nextValue();
                            if (json instanceof JSONObject) {
                                JSONObject errorObject = (JSONObject) json;
                                if (errorObject.has("error_description"))
                                    errorDescription = errorObject.getString("error_description");
                                else
                                    errorDescription = "";
                            }
                        } catch (JSONException e) {
                            System.err.println(e);
                        }
                    }

                    // Any description containing locked_out, such as "user_locked_out", opens the
                    // client's logout dialog instead of the field errors.
                    if (errorDescription != null && errorDescription != "" && (errorDescription.contains("locked_out") || errorDescription.contains("locked_out_tmt"))) {
                        webClient.showLogoutDialog(getActivity());
                    } else {
                        // Both fields show the same failure text, and focus returns to the
                        // username with the keyboard raised.
                        usernameErrorView.setVisibility(View.VISIBLE);
                        usernameErrorView.setText(
                                getResources().getString(R.string.error_login_fail));
                        usernameField.requestFocus();
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(usernameField, InputMethodManager.SHOW_IMPLICIT);

                        passwordErrorView.setVisibility(View.VISIBLE);
                        passwordErrorView.setText(
                                getResources().getString(R.string.error_login_fail));
                    }
                } else {

                    AlertDialog.Builder dialogBuilder;

                    // Closing the geo-restriction dialog finishes the host activity.
                    if (code == WelleliaWebClient.ResultCode.NETWORK_IS_GEORESTRICTED) {
                        dialogBuilder = DialogHelper.createGeoRestrictedDialog(getActivity(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                getActivity().finish();
                            }
                        });
                    } else {

                        dialogBuilder = DialogHelper.createLoginErrorDialog(getActivity(), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The retry keeps the registered flag, so a retry after
                                        // registration still skips validation and reads the fields
                                        // as they are now.
                                        LoginRegisterFragment.this.performLogin(registered);
                                        dialog.dismiss();
                                    }
                                }, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }
                        );
                    }

                    dialogBuilder.show();
                }

                // Runs after every non-OK branch, including the locked-out and field-error cases.
                dismissProgress();
            }
        }
    }

    /**
     * Single entry point for the button and keyboard actions; viewType, fixed in onCreate(), picks
     * the request.
     */
    private void submit() {
        if (viewType == ViewType.LOGIN) {
            login();
        } else {
            register();
        }
    }

    /**
     * Shows an error under each failing field and hides it under each passing one, focusing the
     * first empty field with the keyboard raised. In REGISTER mode stricter password and username
     * rules follow, and their messages replace the basic ones; the method returns false when any
     * check fails.
     */
    public boolean validateInput() {
        String username = usernameField.getText().toString();
        String password = passwordField.getText().toString();

        boolean validUsername = true, validPassword = true;

        if (username.isEmpty()) {
            usernameErrorView.setText(
                    getResources().getString(R.string.error_login_empty));
            usernameErrorView.setVisibility(View.VISIBLE);
            usernameField.requestFocus();
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(usernameField, InputMethodManager.SHOW_IMPLICIT);
            validUsername = false;
        } else {
            usernameErrorView.setText("");
            usernameErrorView.setVisibility(View.GONE);
        }

        if (password.isEmpty()) {
            passwordErrorView.setText(
                    getResources().getString(R.string.error_password_empty));
            passwordErrorView.setVisibility(View.VISIBLE);

            // Focus moves to the password only when the username is filled, so an empty username
            // keeps focus.
            if (!username.isEmpty()) {
                passwordField.requestFocus();
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(passwordField, InputMethodManager.SHOW_IMPLICIT);
            }
            validPassword = false;
        } else {
            passwordErrorView.setText("");
            passwordErrorView.setVisibility(View.GONE);
        }

        boolean result = validUsername && validPassword;
        if (viewType == ViewType.REGISTER) {

            // Checked before the length. An empty username is contained in every password, so with
            // username "" this message replaces the empty-password one; the comparison is
            // case-sensitive.
            if (password.contains(username)) {
                passwordErrorView.setText(getString(R.string.register_password_same_user));
                passwordErrorView.setVisibility(View.VISIBLE);
                result = false;
            } else if (password.length() < 6 || password.length() > 100) {
                passwordErrorView.setText(String.format(getResources().
                                getString(R.string.register_password_error_length),
                        6, 100));
                passwordErrorView.setVisibility(View.VISIBLE);
                result = false;
            } else {

                passwordErrorView.setText("");
                passwordErrorView.setVisibility(View.GONE);
            }

            // matches() below must cover the whole username, ignoring case. The username message
            // is set independently of the password checks, so both fields can show errors at once.
            String expression = "^((\"[\\w-+\\s]+\")|([\\w-+]+(?:\\.[\\w-+]+)*)|(\"[\\w-+\\s]+\")([\\w-+]+(?:\\.[\\w-+]+)*))(@((?:[\\w-+]+\\.)*\\w[\\w-+]{0,66})\\.([a-z]{2,6}(?:\\.[a-z]{2})?)$)|(@\\[?((25[0-5]\\.|2[0-4][\\d]\\.|1[\\d]{2}\\.|[\\d]{1,2}\\.))((25[0-5]|2[0-4][\\d]|1[\\d]{2}|[\\d]{1,2})\\.){2}(25[0-5]|2[0-4][\\d]|1[\\d]{2}|[\\d]{1,2})\\]?$)";

            java.util.regex.Pattern pattern = java.util.regex.Pattern.compile(expression, java.util.regex.Pattern.CASE_INSENSITIVE);

            java.util.regex.Matcher matcher = pattern.matcher(username);
            if (!matcher.matches()) {
                usernameErrorView.setText(getString(R.string.register_email_bad_format));
                usernameErrorView.setVisibility(View.VISIBLE);
                result = false;
            } else {
                usernameErrorView.setText("");
                usernameErrorView.setVisibility(View.GONE);
            }
        }

        return result;
    }

    /**
     * Reads the form type and the shared web client before any view exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {

            // The argument is a ViewType ordinal. A bundle without the key gives 0 (LOGIN), and
            // any value other than 0 or 1 throws ArrayIndexOutOfBoundsException.
            viewType = ViewType.values()[bundle.getInt("view_type")];
        }

        // The cast requires the host activity to be a RegisterLoginActivity.
        webClient = ((RegisterLoginActivity) getActivity()).webClient;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Binds the form, adapts it to the view type and wires the click, key and editor listeners
        // that lead to submit().
        rootView = inflater.inflate(R.layout.loginregister_form_fragment, container, false);

        Typeface avenirMedium = Typeface.createFromAsset(getContext().getAssets(), "fonts/geomanist-medium-webfont.ttf");
        Typeface avenirWeblight = Typeface.createFromAsset(getContext().getAssets(), "fonts/geomanist-regular-webfont.ttf");

        LinearLayout backbutton = rootView.findViewById(R.id.ll_back);
        TextView back = rootView.findViewById(R.id.tv_back);
        usernameErrorView = rootView.findViewById(R.id.tv_error_user);
        passwordErrorView = rootView.findViewById(R.id.tv_error_password);
        usernameField = rootView.findViewById(R.id.et_user);
        passwordField = rootView.findViewById(R.id.et_password);
        final CheckableImageButton passwordToggle = rootView.findViewById(R.id.et_password_toggle);
        final TextView forgotPasswordView = rootView.findViewById(R.id.tv_forgot_password);
        Button submit = rootView.findViewById(R.id.btn_submit);
        TextView txtAcceptCgu = rootView.findViewById(R.id.txt_accept_cgu);
        txtAcceptCgu.setMovementMethod(LinkMovementMethod.getInstance());

        // Login shows the forgot-password link and hides the terms text while keeping its space;
        // registration removes the link and shows the terms text.
        if (viewType == ViewType.LOGIN) {
            forgotPasswordView.setVisibility(View.VISIBLE);
            submit.setText(getString(R.string.log_in));
            txtAcceptCgu.setVisibility(View.INVISIBLE);
        } else {
            forgotPasswordView.setVisibility(View.GONE);
            submit.setText(getString(R.string.register));
            usernameField.setHint("Email");

            txtAcceptCgu.setVisibility(View.VISIBLE);

        }

        back.setTypeface(avenirWeblight);
        forgotPasswordView.setTypeface(avenirWeblight);

        usernameField.setTypeface(avenirMedium);
        passwordField.setTypeface(avenirMedium);
        submit.setTypeface(avenirMedium);

        // Both fields start empty whenever the view is rebuilt.
        usernameField.setText("");
        passwordField.setText("");
        passwordToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The state is read before toggle() flips it: a checked button masks the password
                // on this click, and an unchecked one reveals it.
                if (passwordToggle.isChecked()) {
                    passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
                } else {

                    passwordField.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }

                passwordToggle.toggle();
            }
        });

        backbutton.setClickable(true);
        backbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LoginRegisterFragment.this.getActivity().onBackPressed();
            }
        });

        forgotPasswordView.setClickable(true);
        SpannableString content = new SpannableString(getString(R.string.login_form_tv_forgot_password));
        // Underlines the whole label, from index 0 to its length.
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        forgotPasswordView.setText(content);

        forgotPasswordView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(getResources().getString(R.string.forgot_password_url)));
                // Opens the URL only if some installed activity can handle it; otherwise a long
                // toast shows the URL instead.
                if (browserIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                    startActivity(browserIntent);
                } else if (getActivity() != null && !getActivity().isFinishing()) {

                    ToastManager.getInstance().show(getActivity(), String.format(
                            getResources().getString(R.string.error_message_no_app_can_open_url),
                            Uri.parse(getResources().getString(R.string.forgot_password_url)).toString())
                            , Toast.LENGTH_LONG);
                }
            }
        });

        usernameField.setOnKeyListener(new View.OnKeyListener() {

            public boolean onKey(View vv, int keyCode, KeyEvent event) {

                // Reacts only to the key-down of Enter or D-pad centre and consumes it; key-up and
                // all other keys pass through.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER) || (keyCode == KeyEvent.KEYCODE_ENTER))) {

                    // With both fields filled it hides the keyboard and submits. With the password
                    // empty it moves focus there, and with the username empty it only hides the
                    // keyboard.
                    if (usernameField.getText().length() > 0) {

                        if (passwordField.getText().length() > 0) {
                            View view = getActivity().getCurrentFocus();
                            if (view != null) {
                                view.clearFocus();
                                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                            }

                            submit();
                        } else {

                            passwordField.requestFocus();
                        }
                    } else {

                        View view = getActivity().getCurrentFocus();
                        if (view != null) {

                            view.clearFocus();
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        }
                    }

                    return true;
                }
                return false;
            }
        });

        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Only the Done action submits; other editor actions fall through to the default
                // handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submitFromKeyboard();
                    return true;
                }
                return false;
            }
        });

        passwordField.setOnKeyListener(new View.OnKeyListener() {

            public boolean onKey(View vv, int keyCode, KeyEvent event) {

                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER) || (keyCode == KeyEvent.KEYCODE_ENTER))) {

                    submitFromKeyboard();
                    return true;
                }
                return false;
            }
        });

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submit();
            }
        });

        return rootView;
    }

    @Override
    public void onDestroy() {

        if (progressDialog != null) {

            progressDialog.dismiss();
            progressDialog = null;
        }

        super.onDestroy();
    }

    @Override
    public void onResume() {
        // Logs the screen by the fragment's class name each time it resumes.
        AnalyticsTracker.logNavigation(this.getClass().getName());
        super.onResume();
    }

    @Override
    public void onStop() {
        // After a stop, the next login builds a new dialog in performLogin(), and a callback
        // arriving in between finds progressDialog null and skips its dismiss.
        if (progressDialog != null) {

            progressDialog.dismiss();
            progressDialog = null;
        }

        super.onStop();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
