/*
 * Receives the section lists from HomeLauncher for one requestHome call, together with that call's
 * refresh and loadPlaylists flags. Without playlists, it swaps the loader for the empty-state
 * message and retry button and calls updateHome at once with an empty playlist list. With
 * playlists, it leaves all view work to a PlaylistResponseCallback. That callback holds the lists
 * until the playlist reply arrives and then calls updateHome with both. Nothing happens once the
 * fragment has no activity or the activity is finishing.
 */
package com.wellelia.wakanimapp.test;

import android.view.View;

import com.wellelia.wakanimapp.common.models.CatalogueEpisodeItemExtendedInformation;
import com.wellelia.wakanimapp.common.models.CatalogueShow;
import com.wellelia.wakanimapp.common.models.CuratedPlaylist;
import com.wellelia.wakanimapp.common.models.SmallEpisodeViewModel;

import java.util.ArrayList;

import callbacks.HomeDataCallback;

class HomeLoadCallback implements HomeDataCallback {
    final HomeFragment home;
    final boolean loadPlaylists;
    final boolean refresh;

    HomeLoadCallback(HomeFragment home, boolean loadPlaylists, boolean refresh) {
        this.home = home;
        this.loadPlaylists = loadPlaylists;
        this.refresh = refresh;
    }

    @Override
    public void onHomeData(final ArrayList<SmallEpisodeViewModel> lastestViewedEpisodeList,
                           final ArrayList<CatalogueEpisodeItemExtendedInformation> lastestEpisodeList,
                           final ArrayList<CatalogueEpisodeItemExtendedInformation> lastestFreeEpisodeList, final ArrayList<CatalogueShow> lastestShowList
            , final ArrayList<CatalogueShow> mostPopularShowList,
                           final ArrayList<CatalogueEpisodeItemExtendedInformation> continueWatchingEpisodeList) {

        if (home.getActivity() != null && !home.getActivity().isFinishing()) {

            if (!loadPlaylists) {
                home.loader.setVisibility(View.GONE);
                home.emptyMessage.setVisibility(View.VISIBLE);
                home.retryButton.setVisibility(View.VISIBLE);

                // An empty list rather than null is passed, and since loadPlaylists is false here,
                // updateHome does not append playlists.
                home.updateHome(refresh, loadPlaylists, lastestViewedEpisodeList, lastestEpisodeList,
                        lastestFreeEpisodeList, lastestShowList, mostPopularShowList,
                        continueWatchingEpisodeList, new ArrayList<CuratedPlaylist>());
            } else {
                // The section lists travel with the playlist request, so updateHome runs once with
                // everything.
                home.requestPlaylists(new PlaylistResponseCallback(this, lastestViewedEpisodeList,
                        lastestEpisodeList, lastestFreeEpisodeList, lastestShowList,
                        mostPopularShowList, continueWatchingEpisodeList));
            }
        }
    }
}
