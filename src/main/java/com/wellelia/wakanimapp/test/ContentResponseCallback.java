/*
 * Handles the reply to the playlist request sent by HomeFragment.requestPlaylists. If the caller
 * supplied a callback, an OK result is forwarded to it unchanged. Without one, the JSON body is
 * parsed into CuratedPlaylist objects and appended to the home list. Error codes other than a bad
 * request open a dialog: geo-restriction offers only a close button that finishes the activity,
 * and other codes offer retry or exit. RetryClickListener repeats the request with the same
 * forwarded callback, so both fields are kept for the listeners.
 */
package com.wellelia.wakanimapp.test;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.wellelia.wakanimapp.common.models.CuratedPlaylist;
import com.wellelia.wakanimapp.test.welleliaWebclient.ResultCallback;
import com.wellelia.wakanimapp.test.welleliaWebclient.WelleliaWebClient;

import java.util.ArrayList;
import java.util.Arrays;

import app.ui.fragments.BoolConstants;
import app.dialogs.DialogHelper;

class ContentResponseCallback implements ResultCallback {
    final HomeFragment home;
    final ResultCallback callback;

    ContentResponseCallback(HomeFragment home, ResultCallback callback) {
        this.home = home;
        this.callback = callback;
    }

    @Override
    public void onResult(WelleliaWebClient.ResultCode resultCode, String message,
                         String response) {
        // Nothing runs at all, not even stopRefreshing, once the fragment has no activity or the
        // activity is finishing.
        if (home.getActivity() != null && !home.getActivity().isFinishing()) {
            if (resultCode == WelleliaWebClient.ResultCode.OK) {
                if (callback != null) {
                    callback.onResult(resultCode, message, response);
                    // Returning here skips the shared stopRefreshing; the forwarded callback's own
                    // path handles the view state.
                    return;
                }

                try {
                    // Gson reads the body as a JSON array; a null or malformed body throws and
                    // lands in the catch.
                    CuratedPlaylist[] iplaylists =
                            ((WelleliaActivity) home.getActivity()).webClient.gson.fromJson(response.toString(),
                                    CuratedPlaylist[].class);
                    ArrayList<CuratedPlaylist> playlists =
                            new ArrayList<>(Arrays.asList(iplaylists));
                    home.addPlaylists(playlists);
                    // addPlaylists already stops the swipe indicator, so the shared call below is
                    // skipped.
                    return;
                } catch (Exception ex) {
                    if (!BoolConstants.DEBUG)
                        FirebaseCrashlytics.getInstance().recordException(ex);
                    // On a parse failure the current list is only redrawn, and control falls
                    // through to stopRefreshing.
                    home.adapter.notifyDataSetChanged();
                }
            } else if (resultCode == WelleliaWebClient.ResultCode.NETWORK_BAD_REQUEST) {
                // no dialog for a bad request
            } else if (resultCode == WelleliaWebClient.ResultCode.NETWORK_IS_GEORESTRICTED) {
                if (home.getActivity() != null && !home.getActivity().isFinishing()) {
                    AlertDialog.Builder builder =
                            DialogHelper.createGeoRestrictedDialog(home.getActivity(),
                                    new CloseClickListener(this));
                    builder.show();
                }
            } else {
                if (home.getActivity() != null && !home.getActivity().isFinishing()) {
                    AlertDialog.Builder builder =
                            DialogHelper.createRetryDialog(home.getActivity(),
                                    new RetryClickListener(this),
                                    new ExitClickListener(this));
                    builder.show();
                }
            }
            home.stopRefreshing();
        }
    }
}
