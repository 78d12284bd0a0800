/*
 * Second stage of a home load with playlists. It holds the section lists from HomeLoadCallback,
 * parses the playlist reply, and passes everything to updateHome with the original refresh and
 * loadPlaylists flags. It is reached only through ContentResponseCallback, which forwards OK
 * results alone, so the result code goes unchecked. Raw ArrayList fields carry the lists through
 * to updateHome's typed parameters unchanged.
 */
package com.wellelia.wakanimapp.test;

import android.view.View;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.wellelia.wakanimapp.common.models.CuratedPlaylist;
import com.wellelia.wakanimapp.test.welleliaWebclient.ResultCallback;
import com.wellelia.wakanimapp.test.welleliaWebclient.WelleliaWebClient;

import java.util.ArrayList;
import java.util.Arrays;

import app.ui.fragments.BoolConstants;

class PlaylistResponseCallback implements ResultCallback {
    final HomeLoadCallback loadCallback;
    final ArrayList viewedEpisodes;
    final ArrayList latestEpisodes;
    final ArrayList freeEpisodes;
    final ArrayList shows;
    final ArrayList popularShows;
    final ArrayList continueWatching;

    PlaylistResponseCallback(HomeLoadCallback loadCallback, ArrayList viewedEpisodes,
                             ArrayList latestEpisodes, ArrayList freeEpisodes, ArrayList shows,
                             ArrayList popularShows, ArrayList continueWatching) {
        this.loadCallback = loadCallback;
        this.viewedEpisodes = viewedEpisodes;
        this.latestEpisodes = latestEpisodes;
        this.freeEpisodes = freeEpisodes;
        this.shows = shows;
        this.popularShows = popularShows;
        this.continueWatching = continueWatching;
    }

    @Override
    public void onResult(WelleliaWebClient.ResultCode resultCode, String message,
                         String response) {
        if (loadCallback.home.getActivity() != null && !loadCallback.home.getActivity().isFinishing()) {
            // Set before parsing, so the controls are ready if updateHome keeps the empty layout
            // visible.
            loadCallback.home.loader.setVisibility(View.GONE);
            loadCallback.home.emptyMessage.setVisibility(View.VISIBLE);
            loadCallback.home.retryButton.setVisibility(View.VISIBLE);

            ArrayList<CuratedPlaylist> playlists = null;

            try {
                // A null or unparsable body leaves playlists null, which updateHome treats as no
                // playlists. Outside debug builds the exception goes to Crashlytics.
                playlists = new ArrayList<>(Arrays.asList(((WelleliaActivity) loadCallback.home.getActivity()).webClient.gson.fromJson(response.toString(),
                        CuratedPlaylist[].class)));
            } catch (Exception ex) {
                if (!BoolConstants.DEBUG)
                    FirebaseCrashlytics.getInstance().recordException(ex);
            }

            loadCallback.home.updateHome(loadCallback.refresh, loadCallback.loadPlaylists,
                    viewedEpisodes, latestEpisodes, freeEpisodes, shows, popularShows,
                    continueWatching, playlists);
        }
    }
}
