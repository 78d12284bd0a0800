package util;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.google.android.material.textfield.TextInputLayout;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * Connectivity checks, stream reading and small screen helpers. DialogHelper extends it and uses
 * the stored context.
 */
public class NetworkUtils {

    protected Context context;

    /**
     * Only stores the context: activities build their helper in a field initialiser, before
     * the context is attached.
     */
    public NetworkUtils(Context context) {
        this.context = context;
    }

    /**
     * True when the active network is connected (or connecting).
     */
    public static boolean isNetworkAvailable(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    /**
     * Same check as isNetworkAvailable, so routing and requests never disagree.
     */
    public static boolean isOnline(Context context) {
        return isNetworkAvailable(context);
    }

    /**
     * Same check as isNetworkAvailable.
     */
    public static boolean isConnected(Context context) {
        return isNetworkAvailable(context);
    }

    /**
     * Real metrics of the activity's display.
     */
    public static DisplayMetrics getDisplayMetrics(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }

    /**
     * Reads the whole stream as UTF-8 and closes it. Lines are joined as they are; with
     * keepLineBreaks each line is followed by a line break.
     */
    public static String readStream(InputStream inputStream, boolean keepLineBreaks) throws IOException {
        if (inputStream == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
                if (keepLineBreaks) {
                    builder.append('\n');
                }
            }
        } finally {
            reader.close();
        }
        return builder.toString();
    }

    /**
     * Reads an error body. The connection gives no error stream for some codes (204, 304), which
     * gives an empty string; a read failure also gives an empty string.
     */
    public static String readErrorStream(InputStream errorStream) {
        if (errorStream == null) {
            return "";
        }
        try {
            return readStream(errorStream, false);
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * Colours the floating hint of the layout, whether it is collapsed or expanded.
     */
    public static void setHintTextColor(TextInputLayout textInputLayout, int color) {
        ColorStateList colorStateList = ColorStateList.valueOf(color);
        textInputLayout.setDefaultHintTextColor(colorStateList);
        textInputLayout.setHintTextColor(colorStateList);
    }

    /**
     * Converts density-independent pixels to whole pixels for the activity's display.
     */
    public int dpToPx(int dp, Activity activity) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                activity.getResources().getDisplayMetrics()));
    }

    /**
     * Relative time such as "5 minutes ago", in the device language. A missing date gives "".
     */
    public String getTimeAgo(Date date) {
        if (date == null) {
            return "";
        }
        return DateUtils.getRelativeTimeSpanString(date.getTime(), System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS).toString();
    }
}
