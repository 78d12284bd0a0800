/*
 * Routes taps on agenda rows to the show screen: it looks up the tapped adapter item by position,
 * logs it for analytics and passes it to DiaryFragment.openShowDetail.
 */
package app.ui.fragments;

import android.view.View;
import android.widget.AdapterView;

import com.wellelia.wakanimapp.test.tools.AnalyticsTracker;

import adapters.EpisodeListItem;
import adapters.ListItem;

class EpisodeItemClickListener implements AdapterView.OnItemClickListener {
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ListItem item = callback.fragment.adapter.getItems().get(position);
        // Only items reporting type 0 are cast to EpisodeListItem, and the cast relies on that
        // pairing; any other type is ignored.
        if (item.getType() == 0) {
            EpisodeListItem episodeItem = (EpisodeListItem) item;
            AnalyticsTracker.logDiaryItemViewed(episodeItem.getEpisodeId(), episodeItem.getEpisodeTitle());
            callback.fragment.openShowDetail(episodeItem);
        }
    }

    final LoadEpisodesCallback callback;

    EpisodeItemClickListener(LoadEpisodesCallback loadEpisodesCallback) {
        callback = loadEpisodesCallback;
    }
}
