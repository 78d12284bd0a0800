/*
 * Builds and runs a settings screen that stores user preferences in SharedPreferences, redeems
 * five-part coupon codes, validates quick-connect PINs, shows a storage bar for downloads and
 * offers a link to manage a store subscription. onCreate loads the preference values and builds
 * the billing client. onCreateView binds the views, attaches the handlers, registers a downloads
 * listener and opens the billing connection. The download settings are shown and wired only for
 * users whose account passes isAccountValidSVOD or userHasBought. Coupon redemption may chain into
 * an account refresh, which ends in a home-navigation call. The lifecycle methods detach and
 * reattach the downloads listener, tracked by a flag.
 */
package app.ui.fragments;

import android.app.Activity;
import androidx.appcompat.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.wellelia.wakanimapp.common.models.User;
import com.wellelia.wakanimapp.test.WelleliaActivity;
import com.wellelia.wakanimapp.test.downloads.WakaDownloader;
import com.wellelia.wakanimapp.test.downloads.models.WakaDownloadData;
import com.wellelia.wakanimapp.test.welleliaWebclient.WelleliaWebClient;

import app.dialogs.DialogHelper;
import app.downloads.notify.DownloadsListener;
import app.home2.HomeLauncher;
import progress.LoadingDialog;
import prefs.PrefKeys;
import toasts.ToastManager;
import data.UserRepository;
import wakanimapp.wakanimapp.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SettingsFragment extends Fragment {
    private DownloadsListener downloadListener;
    private LinearLayout googleBillingLayout;
    private LinearLayout manageBillingLayout;
    private Button manageBillingButton;
    private BillingClient billingClient;

    private String[] qualityNames;
    private String[] storageNames;

    /**
     * Index into qualityNames, loaded from QUALITY_INDEX in onCreate and updated by the quality
     * dialog; 0 is the automatic entry and 1 to 3 follow the order qualityNames is filled in.
     */
    private int qualityIndex = 0;
    /**
     * Index into storageNames, where 0 is internal and 1 is external. updateStorageInfo reads it
     * both for the title and to pick which volume it measures.
     */
    private int storageIndex = 0;

    private LinearLayout downloadsTitleLayout;
    private LinearLayout wifiOnlyLayout;
    private LinearLayout qualityLayout;
    private LinearLayout storageLayout;
    private LinearLayout removeDownloadsLayout;

    private TextView qualityText;
    private TextView storageText;

    private Switch statsSwitch;
    private Switch skipButtonSwitch;

    private Switch wifiOnlySwitch;
    private Switch notificationsSwitch;

    private Button couponButton;
    private TextView couponSuccess;
    private TextView couponError;
    private EditText quickConnectField;
    private Button quickConnectButton;

    private EditText couponField1;
    private EditText couponField2;
    private EditText couponField3;
    private EditText couponField4;
    private EditText couponField5;
    /**
     * The five coupon inputs in reading order. The text watchers and onCouponKey depend on this
     * order to move focus and characters between neighbouring fields.
     */
    private ArrayList<EditText> couponFields;
    /**
     * Used only while onCreateView sets up the coupon fields, as the counter whose value each text
     * watcher captures as its own position.
     */
    private int couponIndex;

    private TextView storageTitle;
    private LinearLayout storageBarUsed;
    private LinearLayout storageBarWaka;
    private LinearLayout storageBarFree;
    private TextView storageLengthUsed;
    private TextView storageLengthWaka;
    private TextView storageLengthFree;

    private Boolean wifiOnly;
    private Boolean notificationsEnabled;

    private Boolean showStats;
    private Boolean showSkipButton;

    private SharedPreferences prefs;
    private WelleliaWebClient webClient;

    private LoadingDialog loadingDialog;
    /**
     * Set while a PIN validation request is in flight, so the key listener and the button both
     * ignore further quick-connect attempts until the callback clears it.
     */
    private boolean quickConnecting = false;
    /**
     * True while downloadListener is not registered with the downloader, so that onPause, onStop
     * and onResume each remove or add it at most once per cycle.
     */
    private boolean downloadListenerDetached = false;

    /**
     * Created anew by each submitCoupon call and dismissed by whichever result callback ends the
     * redemption: either onCouponResult or, after a refresh, onAccountResult.
     */
    private ProgressDialog progressDialog;

    /**
     * Handles the loginWithCode reply. On OK the body is parsed as an integer outcome code, so a
     * non-numeric body throws NumberFormatException here. The outcomes -1, unknown codes and
     * non-OK replies show an error; 2 and 3 show their success messages. In those cases the flag
     * below makes the progress dialog close here. Code 5 alone keeps the dialog open and chains
     * into loadAccount, whose callback closes it. For example, a body of "5" shows the
     * subscription message and starts the refresh.
     */
    private void onCouponResult(WelleliaWebClient.ResultCode code, String message, String json) {
        boolean loadError = false;
        if(code == WelleliaWebClient.ResultCode.OK) {
            int errorCode = Integer.valueOf(json);
            switch (errorCode) {
                case -1:
                    String msgResponse = getActivity().getResources().getString(R.string.message_coupon_invalid);
                    showCouponError(msgResponse);
                    loadError = true;
                    break;
                case 2:
                    String msgCredits = getResources().getString(R.string.message_coupon_credits);
                    showCouponSuccess(msgCredits);
                    loadError = true;
                    break;
                case 3:
                    String msgYes = getResources().getString(R.string.message_coupon_show);
                    showCouponSuccess(msgYes);
                    loadError = true;
                    break;
                case 5:
                    String msgSvod = getResources().getString(R.string.message_coupon_svod);
                    showCouponSuccess(msgSvod);
                    loadAccount();
                    break;
                default:
                    String msgDefault = getResources().getString(R.string.message_coupon_invalid);
                    showCouponError(msgDefault);
                    loadError = true;
                    break;
            }
        } else {
            String msg = getResources().getString(R.string.error);
            showCouponError(msg);
            loadError = true;
        }
        // Despite its name, the flag means "redemption finished here", which includes outcomes 2
        // and 3 as well as the error cases.
        if (loadError) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Runs after the account refresh that follows a subscription coupon. The user is read from the
     * repository before launcher.logout is called, and that boolean result decides whether any
     * navigation happens. A locked user gets the logout dialog. Otherwise the destination is
     * chosen in order: a valid subscription goes to home, a buyer goes to collections, and anyone
     * else gets a refreshed home, followed by a welcome toast.
     */
    private void onAccountResult(WelleliaWebClient.ResultCode code, String message, String json) {
        Activity activity = getActivity();
        // Returning here skips the dismissal at the end, so a progress dialog shown before the
        // activity began finishing is left as is.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (code == WelleliaWebClient.ResultCode.OK) {
            HomeLauncher launcher = new HomeLauncher(activity, progressDialog);
            User believedUser = UserRepository.getInstance(activity).getUser(webClient.getUserId());
            if (launcher.logout(webClient)) {
                if (believedUser != null && believedUser.isLocked()) {
                    webClient.showLogoutDialog(activity);
                } else {
                    if (believedUser != null && believedUser.isAccountValidSVOD()) {
                        launcher.loadHome(webClient);
                    } else if (believedUser != null && believedUser.userHasBought()) {
                        launcher.loadCollections(webClient);
                    } else {
                        launcher.refreshHome(webClient);
                    }
                    ToastManager.getInstance().show(
                            activity, activity.getResources().getString(R.string.message_coupon_welcome), Toast.LENGTH_LONG);
                }
            }
        } else if (code == WelleliaWebClient.ResultCode.NETWORK_STATUS_CODE_401) {
        } else if (code == WelleliaWebClient.ResultCode.NETWORK_IS_GEORESTRICTED) {
        }
        // Reached by every result code once the activity check passes, including the 401 and
        // geo-restricted branches, which do nothing else.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private static void onBillingPurchases(BillingResult billingResult, List purchases) {
        // purchase updates are not handled here
    }

    /**
     * Commits the new value before calling the web client, so the stored flag matches the switch
     * even if token registration fails. commit writes synchronously on the calling thread.
     * Checking the switch registers the FCM token and unchecking unregisters it.
     */
    private void onNotificationsToggled(CompoundButton buttonView, boolean isChecked) {
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(PrefKeys.NOTIFICATIONS_ENABLED, isChecked);
            editor.commit();
            if (isChecked) {
                webClient.registerFcmToken();
            } else {
                webClient.unregisterFcmToken();
            }
        }
    }

    /**
     * Pushes the new wifi-only value to the downloader singleton at once and then commits it, so
     * current and future downloads see the same setting. Nothing happens if prefs is still null.
     */
    private void onWifiOnlyToggled(CompoundButton buttonView, boolean isChecked) {
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(PrefKeys.WIFI_ONLY, isChecked);
            WakaDownloader.getInstance().setWifiOnly(isChecked);
            editor.commit();
        }
    }

    private void onCouponButtonClick(View view) {
        submitCoupon();
    }

    /**
     * Handles Enter or D-pad center on any coupon field. It walks the fields in order. Each filled
     * field it passes clears the current focus and hides the keyboard. The first empty field takes
     * focus and stops the walk. The key is always consumed, and the coupon is submitted only when
     * the text watchers have enabled the button, which means every field has its full length.
     */
    private boolean onCouponKey(View view, int keyCode, KeyEvent keyEvent) {
        if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER)) {
            for (EditText editText : couponFields) {
                if (editText.length() > 0) {
                    View currentFocus = getActivity().getCurrentFocus();
                    if (currentFocus != null) {
                        currentFocus.clearFocus();
                        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputMethodManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                    }
                } else {
                    editText.requestFocus();
                    break;
                }
            }
            if (couponButton.isEnabled()) {
                submitCoupon();
            }
            return true;
        }
        return false;
    }

    /**
     * Sends the quick-connect PIN to a new web client instance and blocks the screen with a
     * LoadingDialog until the reply arrives. The PIN is captured before the call because the field
     * is cleared on every reply, and the retry button needs the PIN to refill the field and call
     * this method again.
     */
    private void quickConnect() {
        quickConnecting = true;
        final WelleliaWebClient welleliaWebClient = new WelleliaWebClient(getContext());
        WelleliaActivity activity = (WelleliaActivity) getActivity();
        loadingDialog = new LoadingDialog(activity);
        loadingDialog.show();
        final String pin = quickConnectField.getText().toString();
        welleliaWebClient.validatePin(pin, new com.wellelia.wakanimapp.test.welleliaWebclient.ResultCallback() {
            @Override
            public void onResult(WelleliaWebClient.ResultCode responseCode, String message, String json) {
                // The flag is cleared before the activity checks, so even a reply that arrives
                // after the screen has gone allows a new attempt.
                quickConnecting = false;
                if (getActivity() != null && !getActivity().isFinishing()) {
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                }
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }
                // Cleared on every reply that reaches this point, whether it succeeded or not.
                quickConnectField.setText("");
                if (responseCode == WelleliaWebClient.ResultCode.OK) {
                    ToastManager.getInstance().show(
                            getActivity(),
                            getActivity().getResources().getString(R.string.quick_connect_message_ok), Toast.LENGTH_LONG);
                    return;
                }
                if (responseCode == WelleliaWebClient.ResultCode.NETWORK_BAD_REQUEST) {
                    // a bad request shows no dialog
                } else if (responseCode == WelleliaWebClient.ResultCode.NETWORK_IS_GEORESTRICTED) {
                    // A geo-restriction reply offers only a dismiss action, and that action
                    // finishes the host activity.
                    AlertDialog.Builder builder = DialogHelper.createGeoRestrictedDialog(getActivity(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            if (getActivity() != null) {
                                getActivity().finish();
                            }
                        }
                    });
                    builder.show();
                } else {
                    // Any other failure offers a retry with the same PIN, or a cancel action that
                    // also finishes the host activity.
                    AlertDialog.Builder alertDialog = DialogHelper.createRetryDialog(
                            getActivity(),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    quickConnectField.setText(pin);
                                    quickConnect();
                                    dialog.dismiss();
                                }
                            },
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    if (getActivity() != null) {
                                        getActivity().finish();
                                    }
                                }
                            });
                    alertDialog.show();
                }
            }
        });
    }

    /**
     * Shows a single-choice dialog of the two storage locations and applies a choice as soon as it
     * is tapped; the OK button only closes the dialog. The pre-checked row comes from the stored
     * STORAGE_INDEX, not from the storageIndex field.
     */
    private void showStorageDialog() {
        String[] items;

        if (WakaDownloader.getInstance().externalStorageReady) {
            items = new String[2];
            items[0] = storageNames[0];
            items[1] = storageNames[1];
        } else {
            items = new String[2];
            items[0] = storageNames[0]; // interne
            items[1] = storageNames[1]; // externe
        }


        AlertDialog.Builder storageAlertDialog = new AlertDialog.Builder(getActivity());
        storageAlertDialog.setTitle(getString(R.string.storage_choose));
        storageAlertDialog.setSingleChoiceItems(
                items,
                prefs.getInt(PrefKeys.STORAGE_INDEX, 0),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        storageIndex = which;
                        // Choosing external storage first asks the downloader to initialise
                        // external storage if it isn't ready. If it is still not ready afterwards,
                        // the choice is reverted to internal, a toast explains why, and the
                        // preference is left unchanged.
                        if (which == 1) {
                            WakaDownloader downloader = WakaDownloader.getInstance();
                            if (!downloader.externalStorageReady) {
                                downloader.initExternalStorage(true);
                            }
                            if (!downloader.externalStorageReady) {
                                storageIndex = 0;
                                ToastManager.getInstance().show(
                                        getActivity(),
                                        getActivity().getResources().getString(R.string.external_storage_unavailable),
                                        Toast.LENGTH_LONG);
                                dialog.dismiss();
                                updateStorageInfo();
                                return;
                            }

                            storageText.setText(storageNames[which]);
                        } else if (which == 0) {
                            storageText.setText(storageNames[which]);
                        } else {
                            updateStorageInfo();
                            return;
                        }

                        // The preference is written only after a valid choice, and then the
                        // storage bar is redrawn for the new location.
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putInt(PrefKeys.STORAGE_INDEX, which);
                        editor.commit();
                        updateStorageInfo();
                    }
                });
        storageAlertDialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = storageAlertDialog.create();
        alert.show();
    }

    /**
     * Shows an indeterminate progress dialog, hides earlier coupon messages and sends the joined
     * code to loginWithCode; onCouponResult handles the reply.
     */
    public void submitCoupon() {
        progressDialog = new ProgressDialog(getActivity(), R.style.AppTheme_Dark_Dialog);
        progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getResources().getString(R.string.loading_coupon));
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
        couponSuccess.setVisibility(TextView.GONE);
        couponError.setVisibility(TextView.GONE);

        // Joins the five fields with hyphens after removing spaces. For example, fields "A1B", "C2
        // D3E4", "F5G6H7", "J8K9L0" and "M1N2P3" become "A1B-C2D3E4-F5G6H7-J8K9L0-M1N2P3".
        String coupon = couponField1.getText().toString().replace(" ", "") + "-";
        coupon += couponField2.getText().toString().replace(" ", "") + "-";
        coupon += couponField3.getText().toString().replace(" ", "") + "-";
        coupon += couponField4.getText().toString().replace(" ", "") + "-";
        coupon += couponField5.getText().toString().replace(" ", "");

        webClient.loginWithCode(
                coupon,
                null,
                null,
                (code, message, json) -> onCouponResult(code, message, json));
    }

    /**
     * Refreshes the current user's data; onAccountResult decides where to navigate and closes the
     * coupon progress dialog.
     */
    void loadAccount() {
        webClient.refreshUserData((code, message, json) -> onAccountResult(code, message, json));
    }

    /**
     * Recomputes the three storage segments for the selected volume: space used by other content,
     * by the downloads folder and free. It sets their labels and layout weights. It is safe to
     * call only after onCreateView has bound the storage views, and it does nothing once the
     * activity is gone or finishing.
     */
    public void updateStorageInfo() {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        if (storageTitle != null) {
            String titleName = getString(R.string.storage) +
                    " - " +
                    storageNames[storageIndex];

            storageTitle.setText(titleName);
        }

        float wakaPercentage = 0;
        long storageSpace = 0;
        long storageFree = 0;
        long totalSpace = 0;
        long statsLength = 0;
        File datadir = null;
        // The external branch runs only if the user picked external storage and it is ready.
        // Otherwise the internal figures are used, even when storageIndex is 1.
        if (WakaDownloader.getInstance().externalStorageReady && storageIndex == 1) {
            // stockage externe
            datadir = WakaDownloader.getInstance()
                    .getExternalDir(); // may be null
            if (datadir != null) {
                storageSpace = DialogHelper.getFolderSize(datadir);
                storageLengthWaka.setText(":" + DialogHelper.formatSize(getActivity(), storageSpace));
            }

            // c'est ce qu'il faut utilisé lors de la sélection pour avoir le chemin vers la carte SD:
            Activity activity = getActivity();
            // Picks the first app-specific external files directory whose absolute path does not
            // contain "emulated", i.e. the first volume that is not the emulated primary storage.
            // If there is none, the method returns after the downloads-size label has been set,
            // leaving the other labels and the bar weights as they were.
            File[] dirs = activity.getExternalFilesDirs(null);
            File externalDir = null;
            if (dirs != null && dirs.length > 0) {
                for (File file : dirs) {
                    if (!file.getAbsolutePath().contains("emulated")) {
                        externalDir = file;
                        break;
                    }
                }
            }

            if (externalDir == null) {
                return;
            }

            android.os.StatFs stats = new android.os.StatFs(externalDir.getPath());
            long blockSize = stats.getBlockSizeLong();
            long totalBlocks = stats.getBlockCountLong();
            long availableBlocks = stats.getAvailableBlocksLong();

            // Sizes come from block size times block count. "Used" is what remains after the free
            // space and the downloads folder are taken out of the total.
            totalSpace = blockSize * totalBlocks;
            storageFree = blockSize * availableBlocks;
            statsLength = totalSpace - storageFree - storageSpace;

            storageLengthFree.setText(":" + DialogHelper.formatSizeTruncated(getActivity(), storageFree));
            storageLengthUsed.setText(":" + DialogHelper.formatSizeTruncated(getActivity(), statsLength));
        } else {
            // stockage interne
            datadir = WakaDownloader.getInstance()
                    .getInternalDir();
            if (datadir != null) {
                storageSpace = DialogHelper.getFolderSize(datadir);
                storageLengthWaka.setText(":" + DialogHelper.formatSize(getActivity(), storageSpace));
            }
            // Internal figures are measured on the data partition, while the downloads size comes
            // from the downloader's internal directory.
            StatFs stats = new StatFs(Environment.getDataDirectory().getPath());
            long blockSize = stats.getBlockSizeLong();
            long totalBlocks = stats.getBlockCountLong();
            long availablesBlocks = stats.getAvailableBlocksLong();

            totalSpace = blockSize * totalBlocks;
            storageFree = blockSize * availablesBlocks;

            statsLength = totalSpace - storageFree - storageSpace;
            storageLengthFree.setText(":" + DialogHelper.formatSizeTruncated(getActivity(), storageFree));
            storageLengthUsed.setText(":" + DialogHelper.formatSizeTruncated(getActivity(), statsLength));
        }

        // Each segment becomes a percentage of the total and is used directly as a layout weight.
        // For example, a total of 100 GB with 40 GB free and 10 GB of downloads gives used 50,
        // downloads 10 and free 40.
        float storageUsedFloat = Float.valueOf(storageSpace);
        float totalSpaceFloat = Float.valueOf(totalSpace);
        wakaPercentage = (storageUsedFloat / totalSpaceFloat) * 100.0f;
        float freePercentage = (Float.valueOf(storageFree) / totalSpaceFloat) * 100.0f;
        float usedPercentage = (Float.valueOf(statsLength) / totalSpaceFloat) * 100.0f;

        ((LinearLayout.LayoutParams) storageBarUsed.getLayoutParams()).weight = usedPercentage;
        ((LinearLayout.LayoutParams) storageBarWaka.getLayoutParams()).weight = wakaPercentage;
        ((LinearLayout.LayoutParams) storageBarFree.getLayoutParams()).weight = freePercentage;
    }

    /**
     * Shows the error line and hides the success line, so only one of the two messages is ever
     * visible after a result.
     */
    public void showCouponError(String message) {
        couponError.setText(message);
        couponError.setVisibility(TextView.VISIBLE);
        couponSuccess.setVisibility(TextView.GONE);
    }

    /**
     * On success the five fields are emptied, which also makes their text watchers disable the
     * coupon button, and the success line replaces any error.
     */
    public void showCouponSuccess(String message) {
        couponField1.setText("");
        couponField2.setText("");
        couponField3.setText("");
        couponField4.setText("");
        couponField5.setText("");
        couponField1.setFocusable(true);

        couponSuccess.setText(message);
        couponSuccess.setVisibility(TextView.VISIBLE);
        couponError.setVisibility(TextView.GONE);
    }

    /**
     * Runs before the view exists. It builds the display labels whose positions match the stored
     * quality and storage indices, loads each preference with its default, and builds the billing
     * client that onCreateView later connects.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstances) {
        super.onCreate(savedInstances);
        qualityNames = new String[4];
        qualityNames[0] = getString(R.string.auto);
        qualityNames[1] = getString(R.string.quality_540);
        qualityNames[2] = getString(R.string.quality_720);
        qualityNames[3] = getString(R.string.quality_1080);
        storageNames = new String[2];
        storageNames[0] = getString(R.string.internal_storage);
        storageNames[1] = getString(R.string.external_storage);

        prefs = getActivity().getSharedPreferences(PrefKeys.PREFS_NAME, Context.MODE_PRIVATE);
        // Defaults when nothing is stored yet: wifi-only on, notifications on, player stats off,
        // skip button on, and index 0 for both quality and storage.
        wifiOnly = prefs.getBoolean(PrefKeys.WIFI_ONLY, true);
        notificationsEnabled = prefs.getBoolean(PrefKeys.NOTIFICATIONS_ENABLED, true);
        showStats = prefs.getBoolean(PrefKeys.SHOW_STATS, false);
        showSkipButton = prefs.getBoolean(PrefKeys.SHOW_SKIP_BUTTON, true);
        qualityIndex = prefs.getInt(PrefKeys.QUALITY_INDEX, 0);
        storageIndex = prefs.getInt(PrefKeys.STORAGE_INDEX, 0);

        // Purchase updates go to onBillingPurchases, which ignores them. This screen only reads
        // purchase history, once the connection has been started in onCreateView.
        billingClient = BillingClient.newBuilder(getActivity())
                .enablePendingPurchases()
                .setListener((billingResult, purchases) -> onBillingPurchases(billingResult, purchases))
                .build();
    }

    /**
     * Called when the fragment is visible to the user and actively running. This is generally tied to {@link android.app.Activity#onResume() Activity.onResume} of the containing Activity's lifecycle.
     */
    @Override
    public void onResume() {
        // Restores the screen title and re-registers the downloads listener if onPause or onStop
        // removed it. The flag stops a second registration on the first resume after onCreateView,
        // which has already registered it.
        super.onResume();
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            activity.setTitle(R.string.menu_param);
        }
        if (downloadListenerDetached) {
            WakaDownloader.getInstance().addListener(downloadListener);
            downloadListenerDetached = false;
        }
    }

    /**
     * Called when the Fragment is no longer resumed. This is generally tied to {@link android.app.Activity#onPause() Activity.onPause} of the containing Activity's lifecycle.
     */
    @Override
    public void onPause() {
        Activity activity = getActivity();
        // The listener is removed at most once across onPause and onStop. It is also removed while
        // the activity is finishing.
        if (activity != null && !downloadListenerDetached) {
            WakaDownloader.getInstance().removeListener(downloadListener);
            downloadListenerDetached = true;
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        Activity activity = getActivity();
        // Removes the listener only when the activity is not finishing and onPause has not already
        // removed it.
        if (activity != null && !activity.isFinishing() && !downloadListenerDetached) {
            WakaDownloader.getInstance().removeListener(downloadListener);
            downloadListenerDetached = true;
        }
        super.onStop();
    }

    /**
     * Callback for the result from requesting permissions. This method is invoked for every call on {@link #requestPermissions(String[], int)}.
     *
     * <strong>Note:</strong> It is possible that the permissions request interaction
     * with the user is interrupted. In this case you will receive empty permissions
     * and results arrays which should be treated as a cancellation.
     * </p>
     *
     * @param requestCode  The request code passed in {@link #requestPermissions(String[], int)}.
     * @param permissions  The requested permissions. Never null.
     * @param grantResults The grant results for the corresponding permissions
     *                     which is either {@link PackageManager#PERMISSION_GRANTED}
     *                     or {@link PackageManager#PERMISSION_DENIED}. Never null.
     * @see #requestPermissions(String[], int)
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Redraws the storage figures whatever the grant results are, since the storage that can
        // be read may have changed.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        updateStorageInfo();
    }

    /**
     * Create & return the Fragment's view hierarchy. You may return {@code null} to indicate there is no visible content; this will be the default return value.
     */
    @Override
    @Nullable public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle bundle) {
        // Creates its own web client, reads the current user through the host activity's
        // userManager and binds every view before any handler or updateStorageInfo can use them.
        // The cast requires the host to be a WelleliaActivity.
        final View settingsView = inflater.inflate(R.layout.param_fragment, container, false);

        webClient = new WelleliaWebClient(getContext());
        User user = ((WelleliaActivity) getActivity()).userManager.getUser(webClient.getUserId());
        wifiOnlySwitch = settingsView.findViewById(R.id.sw_wifi_only);
        notificationsSwitch = settingsView.findViewById(R.id.sw_enable_notifs);
        qualityLayout = settingsView.findViewById(R.id.ll_quality_video);
        storageLayout = settingsView.findViewById(R.id.ll_storage);
        removeDownloadsLayout = settingsView.findViewById(R.id.ll_remove_all_downloads);
        statsSwitch = settingsView.findViewById(R.id.sw_show_stats_player);
        skipButtonSwitch = settingsView.findViewById(R.id.sw_show_skip_btn_player);
        qualityText = settingsView.findViewById(R.id.tv_video_quality);
        storageText = settingsView.findViewById(R.id.tv_storage);
        quickConnectField = settingsView.findViewById(R.id.txt_quick_connect);
        quickConnectButton = settingsView.findViewById(R.id.btn_quick_connect);

        storageTitle = settingsView.findViewById(R.id.tv_storage_title);
        storageBarUsed = settingsView.findViewById(R.id.ll_storage_bar_used);
        storageBarWaka = settingsView.findViewById(R.id.ll_storage_bar_waka);
        storageBarFree = settingsView.findViewById(R.id.ll_storage_bar_free);

        storageLengthUsed = settingsView.findViewById(R.id.ll_storage_length_used);
        storageLengthWaka = settingsView.findViewById(R.id.ll_storage_length_waka);
        storageLengthFree = settingsView.findViewById(R.id.ll_storage_length_free);

        downloadsTitleLayout = settingsView.findViewById(R.id.ll_title_downloads);
        wifiOnlyLayout = settingsView.findViewById(R.id.ll_wifi_only);
        qualityLayout = settingsView.findViewById(R.id.ll_quality_video);
        storageLayout = settingsView.findViewById(R.id.ll_storage);
        removeDownloadsLayout = settingsView.findViewById(R.id.ll_remove_all_downloads);

        // A missing user, or one with neither a valid subscription nor a purchase, hides the whole
        // downloads section. The handlers for these rows are also attached only in the matching
        // branch further down.
        if (user == null || !(user.isAccountValidSVOD() || user.userHasBought())) {
            downloadsTitleLayout.setVisibility(View.GONE);
            wifiOnlyLayout.setVisibility(View.GONE);
            qualityLayout.setVisibility(View.GONE);
            storageLayout.setVisibility(View.GONE);
            removeDownloadsLayout.setVisibility(View.GONE);
        } else {
            downloadsTitleLayout.setVisibility(View.VISIBLE);
            wifiOnlyLayout.setVisibility(View.VISIBLE);
            qualityLayout.setVisibility(View.VISIBLE);
            storageLayout.setVisibility(View.VISIBLE);
            removeDownloadsLayout.setVisibility(View.VISIBLE);
        }

        googleBillingLayout = settingsView.findViewById(R.id.ll_google_billing);
        manageBillingLayout = settingsView.findViewById(R.id.ll_manage_google_billing);
        manageBillingButton = settingsView.findViewById(R.id.btn_manage_google_billing);
        // Sets the settings container's minimum height to the display height in pixels, so the
        // layout fills at least one screen.
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int height = metrics.heightPixels;
        if (height != 0) {
            LinearLayout layoutParam = settingsView.findViewById(R.id.layout_param);
            layoutParam.setMinimumHeight(height);
        }
        // Each switch gets its stored state before its listener is attached, so the initial
        // setChecked does not write the preference or register the FCM token again.
        notificationsSwitch.setChecked(notificationsEnabled);
        notificationsSwitch.setOnCheckedChangeListener((CompoundButton compoundButton, boolean isChecked) -> onNotificationsToggled(compoundButton, isChecked));
        statsSwitch.setChecked(showStats);
        statsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton view, boolean isChecked) {
                if (prefs != null) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean(PrefKeys.SHOW_STATS, isChecked);
                    editor.commit();
                }
            }
        });
        skipButtonSwitch.setChecked(showSkipButton);
        skipButtonSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton view, boolean isChecked) {
                if (prefs != null) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean(PrefKeys.SHOW_SKIP_BUTTON, isChecked);
                    editor.commit();
                }
            }
        });

        if (user != null && (user.isAccountValidSVOD() || user.userHasBought())) {
            wifiOnlySwitch.setChecked(wifiOnly);
            wifiOnlySwitch.setOnCheckedChangeListener((CompoundButton compoundButton, boolean isChecked) -> onWifiOnlyToggled(compoundButton, isChecked));

            // Selecting a quality applies it at once: it updates the field, the label and the
            // stored index, then redraws the storage bar.
            qualityText.setText(qualityNames[qualityIndex]);
            qualityLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlertDialog.Builder qualityAlertDialog = new AlertDialog.Builder(getActivity());
                    qualityAlertDialog.setTitle(getString(R.string.quality_choose));
                    qualityAlertDialog.setSingleChoiceItems(qualityNames, qualityIndex, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface view, int which) {
                            qualityIndex = which;
                            qualityText.setText(qualityNames[which]);

                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putInt(PrefKeys.QUALITY_INDEX, which);
                            editor.commit();
                            updateStorageInfo();
                        }
                    });
                    qualityAlertDialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog alert = qualityAlertDialog.create();
                    alert.show();
                }
            });

            storageText.setText(storageNames[storageIndex]);
            storageLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showStorageDialog();
                }
            });

            // Shows the remove-all row when the downloader reports at least one download.
            // Confirming the dialog removes every download and hides the row; cancelling only
            // closes the dialog.
            WakaDownloadData[] dls = WakaDownloader.getInstance()
                    .getAllDownloads();
            if (dls != null && dls.length > 0) {
                removeDownloadsLayout.setVisibility(View.VISIBLE);
            }
            removeDownloadsLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder removeAllDownloads = DialogHelper.createMessageDialog(
                            getActivity(),
                            getString(R.string.remove_all_downloads),
                            getString(R.string.validation_remove_downloads_message),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    WakaDownloader.getInstance()
                                            .removeAllDownloads();
                                    removeDownloadsLayout.setVisibility(View.GONE);
                                    dialog.dismiss();
                                }
                            },
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    removeAllDownloads.show();
                }
            });
        }

        // The PIN is forced to upper case as it is typed.
        quickConnectField.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
        quickConnectField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                // Enter on the PIN field starts a connection only if no request is in flight and
                // the field isn't empty. An empty field keeps focus and returns false, so the key
                // event is not consumed. While a request is running, the key is consumed and
                // ignored.
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER)) {
                    if (!quickConnecting) {
                        if (quickConnectField.length() > 0) {
                            View currentFocus = getActivity().getCurrentFocus();
                            if (currentFocus != null) {
                                currentFocus.clearFocus();
                                InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                inputMethodManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                            }
                            quickConnect();
                        } else {
                            quickConnectField.requestFocus();
                            return false;
                        }
                    }
                    return true;
                }
                return false;
            }
        });

        // The button checks only the in-flight flag, so it also sends an empty PIN.
        quickConnectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!quickConnecting) {
                    quickConnect();
                }
            }
        });

        // First draw of the storage bar, after all its views are bound and before the downloads
        // listener can trigger a redraw.
        updateStorageInfo();

        // Redraws the storage bar whenever the downloader reports results. It posts to the UI
        // thread because the views may only be touched there, and it does nothing once the
        // activity is gone or finishing.
        downloadListener = new DownloadsListener() {
            @Override
            public void onResult(final WakaDownloadData[] result, @Nullable Throwable throwable) {
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateStorageInfo();
                    }
                });
            }
        };
        WakaDownloader.getInstance().addListener(downloadListener);
        downloadListenerDetached = false;

        couponButton = settingsView.findViewById(R.id.btn_coupon);
        couponButton.setOnClickListener(view -> onCouponButtonClick(view));
        couponButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ripple_from_red_button));

        couponError = settingsView.findViewById(R.id.txt_error_coupon);
        couponSuccess = settingsView.findViewById(R.id.txt_success_coupon);

        couponField1 = settingsView.findViewById(R.id.txt_coupon_1);
        couponField2 = settingsView.findViewById(R.id.txt_coupon_2);
        couponField3 = settingsView.findViewById(R.id.txt_coupon_3);
        couponField4 = settingsView.findViewById(R.id.txt_coupon_4);
        couponField5 = settingsView.findViewById(R.id.txt_coupon_5);

        couponFields = new ArrayList<>();
        couponFields.add(couponField1);
        couponFields.add(couponField2);
        couponFields.add(couponField3);
        couponFields.add(couponField4);
        couponFields.add(couponField5);

        couponIndex = 0;
        // Each field gets upper-case input, the shared Enter handler and a watcher that knows its
        // own position through the captured index. The expected lengths are 3 for the first field
        // and 6 for the rest.
        for (final EditText editText : couponFields) {
            final int index = couponIndex;
            editText.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
            editText.setOnKeyListener((keyView, keyCode, event) -> onCouponKey(keyView, keyCode, event));

            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    // When the first field reaches 4 characters and the next field has room, the
                    // extra last character moves to the next field, which takes focus with its
                    // cursor at the end, and the first field is cut back to 3. Calling setText
                    // here runs this watcher again, now at length 3, so it doesn't loop.
                    if (index == 0) {
                        if (s.length() == 4 && couponFields.get(index + 1).length() < 6) {
                            couponFields.get(index + 1).setText(s.subSequence(s.length() - 1, s.length()));
                            couponFields.get(index + 1).requestFocus();
                            couponFields.get(index + 1).setSelection(couponFields.get(index + 1).length());
                            editText.setText(s.subSequence(0, s.length() - 1));
                        }
                    } else if (index > 0) {
                        // In the other fields, a seventh character is handed on to the next field
                        // in the same way when there is room. The field is cut back to 6 either
                        // way, so in the last field, or when the next one is full, the extra
                        // character is dropped.
                        if (s.length() == 7) {
                            if (index < couponFields.size() - 1 && couponFields.get(index + 1).length() < 6) {
                                couponFields.get(index + 1).setText(s.subSequence(s.length() - 1, s.length()));
                                couponFields.get(index + 1).requestFocus();
                                couponFields.get(index + 1).setSelection(couponFields.get(index + 1).length());
                            }
                            editText.setText(s.subSequence(0, s.length() - 1));
                        }
                    }

                    // Emptying any field except the first moves focus back to the end of the
                    // previous field, so backspace carries on across fields.
                    if (s.length() == 0 && index > 0) {
                        couponFields.get(index - 1).requestFocus();
                        couponFields.get(index - 1).setSelection(couponFields.get(index - 1).length());
                    }

                    // The button is enabled only when the lengths are exactly 3, 6, 6, 6 and 6.
                    // Completing the last field while it has focus also clears its focus and hides
                    // the keyboard.
                    if (couponField1.length() == 3 && couponField2.length() == 6 && couponField3.length() == 6 && couponField4.length() == 6 && couponField5.length() == 6) {
                        couponButton.setEnabled(true);
                        if (couponField5.isFocused()) {
                            couponField5.clearFocus();
                            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputMethodManager.hideSoftInputFromWindow(couponField5.getWindowToken(), 0);
                        }
                    } else {
                        couponButton.setEnabled(false);
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });

            couponIndex += 1;
        }

        // Connects to the billing service once for this view, to decide whether to show the
        // manage-subscription row.
        billingClient.startConnection(new BillingClientStateListener() {
            // Opens the store's subscriptions page for the given product and this app's package in
            // whatever app handles the URL. If no app can handle it, the exception is printed and
            // nothing opens.
            private static void openSubscriptionSettings(String inProductId, Activity inActivity, View inView) {
                String url = "https://play.google.com/store/account/subscriptions?sku=" + inProductId + "&package=" + inActivity.getApplication().getPackageName();
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    inActivity.startActivity(intent);
                } catch (ActivityNotFoundException anfe) {
                    anfe.printStackTrace();
                }
            }

            // Shows the billing section and links its button to the product's subscription page,
            // but only while the activity is neither finishing nor destroyed.
            private void showManageButton(Activity inActivity, String inSubscriptionId) {
                if (!inActivity.isFinishing() && !inActivity.isDestroyed()) {
                    manageBillingLayout.setVisibility(View.VISIBLE);
                    googleBillingLayout.setVisibility(View.VISIBLE);
                    manageBillingButton.setOnClickListener(theView -> openSubscriptionSettings(inSubscriptionId, inActivity, theView));
                }
            }

            // Ends the billing connection first, so the connection closes after this single query
            // whatever the result. Without an OK response or any records, nothing is shown.
            // Otherwise the record with the greatest purchase time wins, with ties keeping the
            // earlier record in the list. Its first product ID is handed to showManageButton on
            // the UI thread.
            private void handleSubscriptionHistory(BillingResult inBillingResult, List<PurchaseHistoryRecord> inPurchases) {
                billingClient.endConnection();
                if (inBillingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    return;
                }
                if (inPurchases != null && inPurchases.size() > 0) {
                    // keep the most recent purchase
                    PurchaseHistoryRecord mostRecent = null;
                    for (PurchaseHistoryRecord purchase : inPurchases) {
                        if (mostRecent == null || purchase.getPurchaseTime() > mostRecent.getPurchaseTime()) {
                            mostRecent =purchase;
                        }
                    }
                    if (mostRecent == null) {
                        return;
                    }
                    List<String> productIds = mostRecent.getSkus();
                    String productId = productIds.get(0);
                    Activity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(() -> {
                            showManageButton(activity, productId);
                        });
                    }
                }
            }

            @Override public void onBillingSetupFinished(@NonNull BillingResult inBillingResult) {
                // A failed setup closes the connection at once. A successful one asks for the
                // subscription purchase history.
                if (inBillingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    billingClient.endConnection();
                } else {
                    billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.SUBS, (billingResult, purchases) -> {
                        handleSubscriptionHistory(billingResult, purchases);
                    });
                }
            }

            // A dropped connection is not retried, so the billing section simply stays hidden.
            @Override public void onBillingServiceDisconnected() {
            }
        });

        return settingsView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Sets the screen title here as well as in onResume, so it is set as soon as the view
        // exists.
        getActivity().setTitle(R.string.menu_param);
    }
}
