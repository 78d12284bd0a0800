/*
 * Gathers static builders for the app's alert dialogs, plus screen, file-size, network and text
 * helpers. runWhenOnlineOrElse checks connectivity and the Wi-Fi-only preference, then either runs
 * the work at once or shows a no-network or waiting-for-Wi-Fi dialog whose buttons and dismissal
 * call a fallback runnable. checkServerAccess either shows the live support dialog for a stored
 * URL or posts device diagnostics through the web client, handing the reply to WebResponseHandler,
 * which can store that URL and call back here on retry. Dialog builders return a Builder that is
 * not yet shown, so callers can adjust it before calling show().
 */
package app.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.wellelia.wakanimapp.test.MainActivity;
import com.wellelia.wakanimapp.test.WelleliaAndroidApplication;
import com.wellelia.wakanimapp.test.welleliaWebclient.WelleliaWebClient;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Collections;

import prefs.PrefKeys;
import util.NetworkUtils;
import wakanimapp.wakanimapp.R;

/**
 * Extends NetworkUtils so the instance methods can use the inherited context field; every dialog
 * and formatting helper is static and needs no instance.
 */
public class DialogHelper extends NetworkUtils {
    /**
     * The context handed to NetworkUtils is the one getScreenWidth and isTablet later read.
     */
    public DialogHelper(Context context) {
        super(context);
    }

    /**
     * These four adapters let a nullable Runnable be wired into dialog listener lambdas: a null
     * runnable makes the event a no-op, and the dialog and button index are ignored.
     */
    private static void runOnPositiveClick(Runnable runOnPositive, DialogInterface dialogInterface, int i) {
        if (runOnPositive != null) {
            runOnPositive.run();
        }
    }

    private static void runOnNegativeClick(Runnable runOnNegative, DialogInterface dialogInterface, int i) {
        if (runOnNegative != null) {
            runOnNegative.run();
        }
    }

    private static void runOnCancel(Runnable runOnCancel, DialogInterface dialogInterface) {
        if (runOnCancel != null) {
            runOnCancel.run();
        }
    }

    private static void runOnDismiss(Runnable runOnDismiss, DialogInterface dialogInterface) {
        if (runOnDismiss != null) {
            runOnDismiss.run();
        }
    }

    /**
     * Runs the optional callback first, then brings MainActivity forward with a goto extra naming
     * the download settings screen.
     */
    private static void runAndOpenDownloadSettings(Runnable runOnGoToSettings, final Context context, DialogInterface dialogInterface, int i) {
        if (runOnGoToSettings != null) {
            runOnGoToSettings.run();
        }

        Intent openDownloadsSettingsShortcut = new Intent(context, MainActivity.class);
        openDownloadsSettingsShortcut.putExtra("goto", "downloadSettings");
        // With CLEAR_TOP and SINGLE_TOP, an existing MainActivity in the task has the activities
        // above it removed and receives this intent through onNewIntent instead of a new instance
        // being created.
        openDownloadsSettingsShortcut.setFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(openDownloadsSettingsShortcut);
    }

    /**
     * Same check as runWhenOnlineOrElse, but when offline or waiting for Wi-Fi the dialog closes
     * without running anything.
     */
    public static void runWhenOnline(Context context, Runnable runWhenOnline) {
        runWhenOnlineOrElse(context, runWhenOnline, null);
    }

    /**
     * Either runs runWhenOnline synchronously and returns, or shows exactly one dialog and leaves
     * runWhenOnline unrun; runIfNotOnline may be null.
     */
    public static void runWhenOnlineOrElse(Context context, Runnable runWhenOnline, @Nullable Runnable runIfNotOnline) {
        AlertDialog.Builder dialog;
        if (!NetworkUtils.isNetworkAvailable(context)) {
            // The OK button dismisses the dialog, and dismissal calls runIfNotOnline.
            dialog = DialogHelper.createNoNetworkDialog(
                    context,
                    (DialogInterface dialogInterface) ->
                            runOnDismiss(runIfNotOnline, dialogInterface),
                    null);
        } else {
            // A missing preference counts as Wi-Fi-only, so a fresh install waits for Wi-Fi.
            boolean prefDownloadWifiOnly = context.getSharedPreferences(PrefKeys.PREFS_NAME, Context.MODE_PRIVATE)
                    .getBoolean(PrefKeys.WIFI_ONLY, true);
            // isWifiEnabled reports whether the Wi-Fi radio is switched on; with the preference
            // off, any network is enough.
            if (!prefDownloadWifiOnly
                    || ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).isWifiEnabled()) {
                runWhenOnline.run();
                return;
            } else {
                // Dismissal, the OK button and the download settings button all lead to
                // runIfNotOnline; the settings button also opens MainActivity's download settings.
                dialog = DialogHelper.createWaitingForWifiDialog(context,
                        (DialogInterface dialogInterface) -> runOnCancel(runIfNotOnline, dialogInterface),
                        (DialogInterface dialogInterface, int i) -> runOnNegativeClick(runIfNotOnline, dialogInterface, i),
                        (DialogInterface dialogInterface, int i) -> runAndOpenDownloadSettings(runIfNotOnline, context, dialogInterface, i));
            }
        }

        dialog.show();
    }

    /**
     * With a null click listener the OK button only closes the dialog, which still fires
     * onDismisslistener.
     */
    public static AlertDialog.Builder createNoNetworkDialog(Context context, DialogInterface.OnDismissListener onDismisslistener, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle(context.getString(R.string.no_network_connection));
        alert.setMessage(context.getString(R.string.dtr_network_is_required));
        alert.setCancelable(true);
        alert.setPositiveButton(context.getString(R.string.ok), listener);
        alert.setOnDismissListener(onDismisslistener);
        return alert;
    }

    /**
     * OK sits in the neutral slot and download settings in the negative slot, so each has its own
     * listener; dismissal reports separately through onDismissListener.
     */
    public static AlertDialog.Builder createWaitingForWifiDialog(Context context, DialogInterface.OnDismissListener onDismissListener, DialogInterface.OnClickListener onClose, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle(context.getString(R.string.waiting_wifi));
        alert.setMessage(context.getString(R.string.wifi_is_required));
        alert.setCancelable(true);
        alert.setNeutralButton(context.getString(R.string.ok), onClose);
        alert.setOnDismissListener(onDismissListener);
        alert.setNegativeButton(context.getString(R.string.download_settings), listener);
        return alert;
    }

    /**
     * Builds the same title, message and buttons as createRequestFailedDialog: retry as positive,
     * close as negative.
     */
    public static AlertDialog.Builder createRetryDialog(Context context, DialogInterface.OnClickListener retryListener, DialogInterface.OnClickListener closeListener) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle(context.getString(R.string.dialog_request_fail_title));
        alert.setMessage(context.getString(R.string.dialog_request_fail_desc));
        alert.setCancelable(true);
        alert.setPositiveButton(context.getString(R.string.retry), retryListener);
        alert.setNegativeButton(context.getString(R.string.dialog_close), closeListener);
        return alert;
    }

    public static AlertDialog.Builder createRequestFailedDialog(Context context, DialogInterface.OnClickListener retryListener, DialogInterface.OnClickListener closeListener) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle(context.getString(R.string.dialog_request_fail_title));
        alert.setMessage(context.getString(R.string.dialog_request_fail_desc));
        alert.setCancelable(true);
        alert.setPositiveButton(context.getString(R.string.retry), retryListener);
        alert.setNegativeButton(context.getString(R.string.dialog_close), closeListener);
        return alert;
    }

    /**
     * The three error builders below differ only in the title, message and quit-button label
     * resources handed to createRetryOrQuitDialog.
     */
    public static AlertDialog.Builder createNetworkErrorDialog(Context context, DialogInterface.OnClickListener retryListener, DialogInterface.OnClickListener closeListener) {
        return createRetryOrQuitDialog(context, R.string.dialog_network_error_title, R.string.dialog_network_error_desc, R.string.dialog_close, retryListener, closeListener);
    }

    public static AlertDialog.Builder createLoginErrorDialog(Context context, DialogInterface.OnClickListener retryListener, DialogInterface.OnClickListener stopListener) {
        return createRetryOrQuitDialog(context, R.string.dialog_login_error_title, R.string.dialog_login_error_desc, R.string.dialog_stop, retryListener, stopListener);
    }

    public static AlertDialog.Builder createRefreshErrorDialog(Context context, DialogInterface.OnClickListener retryListener, DialogInterface.OnClickListener stopListener) {
        return createRetryOrQuitDialog(context, R.string.dialog_refresh_error_title, R.string.dialog_refresh_error_desc, R.string.dialog_stop, retryListener, stopListener);
    }

    /**
     * A cancelable dialog with a retry button and a second button that gives up.
     */
    private static AlertDialog.Builder createRetryOrQuitDialog(Context context, int title, int desc, int quit,
            DialogInterface.OnClickListener retryListener, DialogInterface.OnClickListener quitListener) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle(context.getString(title));
        alert.setMessage(context.getString(desc));
        alert.setCancelable(true);
        alert.setPositiveButton(context.getString(R.string.retry), retryListener);
        alert.setNegativeButton(context.getString(quit), quitListener);
        return alert;
    }

    /**
     * Not cancelable, so back or an outside tap cannot close it; only the close button does,
     * running listener.
     */
    public static AlertDialog.Builder createErrorDialog(Context context, String desc, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle(context.getString(R.string.dialog_request_fail_title));
        alert.setMessage(desc);
        alert.setCancelable(false);
        alert.setPositiveButton(context.getString(R.string.dialog_close), listener);
        return alert;
    }

    public static AlertDialog.Builder createGeoRestrictedDialog(Context context, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle(context.getString(R.string.dialog_georestricted_title));
        alert.setMessage(context.getString(R.string.dialog_georestricted_desc));
        alert.setCancelable(true);
        alert.setPositiveButton(context.getString(R.string.dialog_close), listener);
        return alert;
    }

    public static AlertDialog.Builder createRestrictedSharingDialog(Context context, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle(context.getString(R.string.dialog_restricted_sharing_title));
        alert.setMessage(context.getString(R.string.dialog_restricted_sharing_desc));
        alert.setCancelable(true);
        alert.setPositiveButton(context.getString(R.string.dialog_close), listener);
        return alert;
    }

    /**
     * Uses the OK string as the positive label, so the positive button always appears here.
     */
    public static AlertDialog.Builder createMessageDialog(Context context, String title, String desc, DialogInterface.OnClickListener listener, DialogInterface.OnClickListener cancelListener) {
        return createMessageDialogWithPositive(context, title, desc, context.getString(R.string.ok), listener, cancelListener);
    }

    /**
     * A message with a single OK button and no title.
     */
    public static AlertDialog.Builder createMessageDialog(Context context, String desc, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setMessage(desc);
        alert.setCancelable(true);
        alert.setPositiveButton(context.getString(R.string.ok), listener);
        return alert;
    }

    /**
     * Title and message are raw strings; the close button is always present and the positive
     * button is conditional.
     */
    public static AlertDialog.Builder createMessageDialogWithPositive(Context context, String title, String desc, String positiveString, DialogInterface.OnClickListener listener, DialogInterface.OnClickListener cancelListener) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle(title);
        alert.setMessage(desc);
        alert.setCancelable(true);
        // When positiveString equals the sub_plan_cta_no_trial text, no positive button is added
        // and the dialog offers only close.
        if (!positiveString.equals(context.getString(R.string.sub_plan_cta_no_trial))) {
            alert.setPositiveButton(positiveString, listener);
        }
        alert.setNegativeButton(context.getString(R.string.dialog_close), cancelListener);
        return alert;
    }

    public static AlertDialog.Builder createLockedOutDialog(Context context, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle(context.getString(R.string.locked_out_title));
        alert.setMessage(context.getString(R.string.locked_out_text));
        alert.setCancelable(true);
        alert.setPositiveButton(context.getString(R.string.ok), listener);
        return alert;
    }

    /**
     * The URL is substituted into the format placeholder of the request description resource; the
     * dialog has only a close button.
     */
    public static AlertDialog.Builder createLiveSupportDialog(
            Context context,
            String url,
            DialogInterface.OnClickListener negativeHandler) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle(context.getString(R.string.live_support_dialog_request_title));
        alert.setMessage(String.format(
                context.getString(R.string.live_support_dialog_request_desc), url));

        alert.setCancelable(true);
        alert.setNegativeButton(context.getString(R.string.dialog_close), negativeHandler);
        return alert;
    }

    /**
     * The foreground flag and pending URL are set by WebResponseHandler after a successful
     * diagnostics post, so once that succeeds later calls show the stored URL directly instead of
     * posting again.
     */
    public static void checkServerAccess(WelleliaAndroidApplication application, Activity activity, WelleliaWebClient client) {
        if (application.isInForeground()) {
            createLiveSupportDialog(activity, application.getPendingUrl(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            }).show();
        } else {
            // A non-null http.proxyHost system property counts as a proxy in use; if reading the
            // property throws, the flag stays false.
            boolean usesProxy = false;
            try {
                usesProxy = System.getProperty("http.proxyHost") != null;
            } catch (Exception e) {
            }
            WifiManager wifiManager = (WifiManager) application.getSystemService(Context.WIFI_SERVICE);
            // Sends the platform name, the Settings.Secure ANDROID_ID, the first non-loopback IP,
            // proxy and Wi-Fi state, SDK level and build strings; the reply goes to a
            // WebResponseHandler bound to this activity.
            client.postDiagnostics("Android",
                    Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID),
                    getIpAddress(), usesProxy, wifiManager.isWifiEnabled(),
                    String.valueOf(Build.VERSION.SDK_INT),
                    Build.VERSION.INCREMENTAL + " Release " + Build.VERSION.RELEASE, "7.2.1",
                    new WebResponseHandler(activity, application, client));
        }
    }

    public int getScreenWidth() {
        return getScreenWidth(false);
    }

    /**
     * On an Activity the display width in pixels is read, and on a tablet the nav panel width is
     * subtracted, for example 1280 minus a 320 px nav_width gives 960.
     */
    public int getScreenWidth(boolean fullWidth) {
        // width of the center view; in tablet mode the nav panel is excluded unless fullWidth is set
        DisplayMetrics dm = new DisplayMetrics();
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            activity.getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
            int width = dm.widthPixels;
            if (isTablet() && !fullWidth) {
                // getDimension already returns pixels; rounding turns a fractional value such as
                // 319.5 into 320.
                width -= Math.round(context.getResources().getDimension(R.dimen.nav_width));
            }
            return width;
        } else {
            return dm.widthPixels;
        }

    }

    public boolean isTablet() {
        return context.getResources().getBoolean(R.bool.isTablet);
    }

    /**
     * Example: 16 dp at density 2.0 gives 32.0 px; the result is a float and is not rounded.
     */
    public static float dpToPx(int dp, Context c) {
        Resources r = c.getResources();
        return dp * r.getDisplayMetrics().density;
    }

    // recursive size in bytes of all files below the given directory
    public static long getFolderSize(File directory) {
        // listFiles returns null when the path is not a directory or cannot be read, so such a
        // path counts as 0 bytes.
        File[] files = directory.listFiles();
        long size = 0L;
        if (files == null) {
            return 0L;
        }
        for (File file : files) {
            // Files add their length and subdirectories recurse, so a folder holding a 100-byte
            // file and a subfolder with a 50-byte file totals 150.
            size += file.isFile() ? file.length() : getFolderSize(file);
        }
        return size;
    }

    /**
     * Decimals of 1 or less give pattern #0.0, 2 gives #0.00, 3 or more gives #0.000; for example
     * 3.14159 with 2 yields 3.14 using the default locale's separator.
     */
    public static String formatDecimal(double value, int decimals) {
        return new DecimalFormat("#0." + (decimals <= 1 ? "0" : decimals == 2 ? "00" : "000")).format(value);
    }

    // first non-loopback address of any network interface, or an empty string
    public static String getIpAddress() {
        try {
            // Returns the first match in enumeration order, which may be IPv4 or IPv6; any
            // exception while listing interfaces falls through to the empty string.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (!address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * Chooses the largest unit whose value is above 1 and formats it with at most one decimal; for
     * example 1610612736 bytes gives 1.5 GB.
     */
    public static String formatSize(Context context, long size) {
        NumberFormat format = new DecimalFormat("##.#");
        double bytes = size;
        double gigabytes = bytes / 1073741824.0;
        String result = format.format(gigabytes) + context.getString(R.string.gb_length_symb);
        // The comparison is inclusive, so exactly 1073741824 bytes is shown as 1024 MB rather than
        // 1 GB.
        if (gigabytes <= 1.0) {
            double megabytes = bytes / 1048576.0;
            result = format.format(megabytes) + context.getString(R.string.mb_length_symb);
            if (megabytes <= 1.0) {
                double kilobytes = bytes / 1024.0;
                result = format.format(kilobytes) + context.getString(R.string.kb_length_symb);
                // Only a size of zero or less reaches this, so 500 bytes still shows as 0.5 KB and
                // 0 gives an empty string.
                if (kilobytes <= 0.0) {
                    result = "";
                }
            }
        }
        return result;
    }

    /**
     * Uses integer division, so 1500000000 bytes shows as 1 GB and anything under 1024 bytes gives
     * an empty string.
     */
    public static String formatSizeTruncated(Context context, long size) {
        long gigabytes = size / 1073741824L;
        String result = String.valueOf(gigabytes) + context.getString(R.string.gb_length_symb);
        if (gigabytes <= 0L) {
            long megabytes = size / 1048576L;
            result = String.valueOf(megabytes) + context.getString(R.string.mb_length_symb);
            if (megabytes <= 0L) {
                long kilobytes = size / 1024L;
                result = String.valueOf(kilobytes) + context.getString(R.string.kb_length_symb);
                if (kilobytes <= 0L) {
                    result = "";
                }
            }
        }
        return result;
    }

    public static void hideKeyboard(Activity activity) {
        // Hiding the soft keyboard needs the window token of the focused view, so nothing happens
        // when no view has focus or the activity is finishing.
        if (activity != null && !activity.isFinishing()) {
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (activity.getCurrentFocus() != null) {
                inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
            }
        }
    }

    public static String humanReadableByteCount(long size, boolean binary) {
        return humanReadableByteCount(size, binary, false);
    }

    /**
     * Binary mode divides by 1024 and adds i to the prefix, decimal mode divides by 1000; bits
     * selects a lowercase b suffix instead of B.
     */
    public static String humanReadableByteCount(long size, boolean binary, boolean bits) {
        int unit;
        if (!binary) {
            unit = 1000;
        } else {
            unit = 1024;
        }
        if (size < unit) {
            return size + " KB";
        }
        double value = size;
        // The exponent is the floor of the logarithm in the chosen base: 1536 in binary gives 1,
        // and 1500000 in decimal gives 2.
        int exponent = (int) (Math.log(value) / Math.log(unit));
        // Index exponent minus one picks the prefix, so exponent 1 gives K or k, 2 gives M; 1536
        // binary becomes 1.5 KiB.
        String prefix = (binary ? "KMGTPE" : "kMGTPE").charAt(exponent - 1) + (binary ? "i" : "");
        if (bits) {
            return String.format("%.1f %sb", value / Math.pow(unit, exponent), prefix);
        } else {
            return String.format("%.1f %sB", value / Math.pow(unit, exponent), prefix);
        }
    }

    /**
     * Null becomes an empty string; leading whitespace is kept.
     */
    public static CharSequence trimTrailingWhitespace(CharSequence text) {
        if (text == null) {
            return "";
        }
        int length = text.length();
        // Walks back from the last character until a non-whitespace one is found; for ab followed
        // by two spaces it stops at index 1.
        while (--length >= 0 && Character.isWhitespace(text.charAt(length))) {
        }
        // Turns the index of the last kept character into an exclusive end, so ab plus two spaces
        // yields ab and an all-whitespace text ends at -1 and becomes empty.
        length++;
        return text.subSequence(0, length);
    }
}
