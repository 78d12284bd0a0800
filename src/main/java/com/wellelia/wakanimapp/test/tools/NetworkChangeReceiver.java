package com.wellelia.wakanimapp.test.tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.dialogs.BooleanFlag;
import app.dialogs.DialogHelper;

import com.wellelia.wakanimapp.common.models.EpisodeStats;
import com.wellelia.wakanimapp.test.welleliaWebclient.WelleliaWebClient;
import com.wellelia.wakanimapp.test.welleliaWebclient.ResultCallback;

import data.UserRepository;

import util.NetworkUtils;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

/**
 * Listens for connectivity broadcasts. When the network is back, it uploads any stored episode
 * stats, and it always posts a BooleanFlag carrying the network state.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

    /**
     * Keeps a second upload from starting while one is pending. It is set before sending and
     * cleared when the callback reports any result, so the next connectivity change retries a
     * failed upload.
     */
    private boolean requestInProgress = false;

    @Override
    public void onReceive(final Context context, final Intent intent) {

        Log.d("NetworkChangeReceiver", intent.getAction());

        new DialogHelper(context);

        // when the connection is back, upload the stored episode stats; then broadcast the connection state
        if (android.net.ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            if (NetworkUtils.isNetworkAvailable(context)) {
                final UserRepository userRepository = UserRepository.getInstance(context);
                ArrayList<EpisodeStats> episodeStats = userRepository.getEpisodeStats();
                // A null or empty list means there is nothing to upload, but the BooleanFlag below
                // is still posted.
                if (episodeStats != null && !episodeStats.isEmpty() && !requestInProgress) {

                    WelleliaWebClient webClient = new WelleliaWebClient(context, true);
                    requestInProgress = true;
                    webClient.postPlayStats(episodeStats, new ResultCallback() {

                        @Override
                        public void onResult(WelleliaWebClient.ResultCode resultCode, String message, String resultString) {
                            if (resultCode == WelleliaWebClient.ResultCode.OK) {
                                // Stats are removed only after an OK result, so stats from a
                                // non-OK upload stay stored.
                                userRepository.clearEpisodeStats();
                            }
                            requestInProgress = false;
                        }
                    });
                }

                // Posted right after the upload starts, without waiting for its result.
                EventBus.getDefault().post(new BooleanFlag(true));
            } else {
                EventBus.getDefault().post(new BooleanFlag(false));
            }
        }
    }
}
