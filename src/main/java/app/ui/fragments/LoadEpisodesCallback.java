/*
 * Takes the agenda response for one month window and turns it into rows of DiaryFragment's
 * adapter, writing straight into the fragment's fields. On success it parses the events with a UTC
 * date adapter, sorts them by date and groups them under one header per local day. The rows
 * replace the list when the window is month offset 0 and are appended otherwise. On failure it
 * does nothing more, opens a geo-restriction dialog, shows a toast for swipe-driven loads, or
 * opens a retry dialog built from this callback. Unless the screen is already gone, the load-more
 * footer and the refresh header are stopped at the end.
 */
package app.ui.fragments;

import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.wellelia.wakanimapp.common.adapter.GsonUTCDateAdapter;
import com.wellelia.wakanimapp.common.models.Agenda2Event;
import com.wellelia.wakanimapp.common.models.EpisodeEvent;
import com.wellelia.wakanimapp.test.welleliaWebclient.ResultCallback;
import com.wellelia.wakanimapp.test.welleliaWebclient.WelleliaWebClient;

import app.dialogs.DialogHelper;
import adapters.DateHeaderItem;
import adapters.EpisodeListItem;
import toasts.ToastManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import wakanimapp.wakanimapp.R;

class LoadEpisodesCallback implements ResultCallback {
    @Override
    public void onResult(WelleliaWebClient.ResultCode retCode, String message, String result) {
        // A response that arrives after the activity is gone or finishing is dropped, and the
        // refresh and load-more indicators are left as they are.
        if (fragment.getActivity() == null || fragment.getActivity().isFinishing()) {
            return;
        }
        // The message and the retry button sit in the list's empty view, so they appear only if
        // the list ends up empty.
        fragment.loaderAnimation.setVisibility(View.GONE);
        fragment.emptyMessage.setVisibility(View.VISIBLE);
        fragment.retryButton.setVisibility(View.VISIBLE);
        if (retCode == WelleliaWebClient.ResultCode.OK) {
            try {
                // Offset 0 means a first load or a pull-to-refresh, so the old rows are dropped;
                // rows for later months are appended after the existing ones.
                if (monthOffset == 0) fragment.adapter.getItems().clear();
                Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new GsonUTCDateAdapter()).create();
                // A null result or malformed JSON throws here and is handled by the catch below.
                EpisodeEvent[] list = gson.fromJson(result.toString(), EpisodeEvent[].class);
                if (list.length <= 0 && fragment.emptyMessage != null) {
                    fragment.emptyMessage.setText(fragment.getString(R.string.agenda_empty_text));
                }

                if (list.length > 0) {
                    fragment.episodes = new ArrayList<>(Arrays.asList(list));
                    // Sorted ascending by UTC time, so the loop below meets days in order and the
                    // LinkedHashMap keeps the headers chronological.
                    Collections.sort(fragment.episodes, new Comparator<EpisodeEvent>() {
                        @Override
                        public int compare(EpisodeEvent lhs, EpisodeEvent rhs) {
                            return lhs.getDateUtc().compareTo(rhs.getDateUtc());
                        }
                    });
                    String dateFormat = "d MMMM yyyy";
                    SimpleDateFormat format;

                    LinkedHashMap<String, ArrayList<EpisodeEvent>> episodeMap = new LinkedHashMap<String, ArrayList<EpisodeEvent>>();
                    for(Agenda2Event a : fragment.episodes){
                        Date date = a.getDateUtc();
                        // Day labels use the default locale and, since no time zone is set on the
                        // format, the device's zone. For example, an event at 23:30 UTC falls
                        // under the following day in a UTC+2 zone.
                        format = new SimpleDateFormat(dateFormat, Locale.getDefault());
                        String key = format.format(date);

                        if (!episodeMap.containsKey(key)) {
                            episodeMap.put(key, new ArrayList<EpisodeEvent>());
                        }
                        // The cast holds because every element comes from a list of EpisodeEvent.
                        episodeMap.get(key).add((EpisodeEvent) a);
                    }
                    for (Map.Entry<String, ArrayList<EpisodeEvent>> entry : episodeMap.entrySet()) {
                        String key = entry.getKey();
                        ArrayList<EpisodeEvent> value = entry.getValue();

                        // listHeader
                        DateHeaderItem header = new DateHeaderItem(key);
                        // Each day adds one header, followed by its events in time order.
                        fragment.adapter.getItems().add(header);

                        for (EpisodeEvent ev : value) {
                            EpisodeListItem item = new EpisodeListItem(ev.getEpisodeId(), ev.getShowId(),
                                    ev.getShowName(), ev.getDateUtc(), ev.getEpisodeTitle(), ev.getTagList(),
                                    fragment.getContext());
                            fragment.adapter.getItems().add(item);
                        }
                    }
                }
                fragment.refreshHeader.setLastUpdateTimeRelateObject(fragment.getActivity());

                // add event listener for items
                fragment.listView.setOnItemClickListener(new EpisodeItemClickListener(this));

                fragment.adapter.notifyDataSetChanged();
                // Advances page only for a non-empty result. Loading offset 2 with events sets
                // page to 3, while an empty offset 2 leaves page at 2.
                if (list.length > 0) fragment.page = monthOffset + 1;
            } catch (Exception ex) {
                // Parse and UI errors stop here. Outside debug builds they are reported to
                // Crashlytics.
                if (!BoolConstants.DEBUG) {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                }
            }
        } else if (retCode == WelleliaWebClient.ResultCode.NETWORK_BAD_REQUEST) {
            // a bad request shows no dialog
        } else if (retCode == WelleliaWebClient.ResultCode.NETWORK_IS_GEORESTRICTED) {
            final AlertDialog.Builder dialog = DialogHelper.createGeoRestrictedDialog(fragment.getActivity(), new GeoRestrictedCloseListener(this));
            dialog.show();
        } else {
            // Swipe, load-more and retry-button loads report failure with a short toast; only
            // loads from loadPage get the blocking retry dialog.
            if (refresh) {
                ToastManager.getInstance().show(fragment.getContext(), fragment.getContext().getResources().getString(R.string.data_not_refresh_problem), Toast.LENGTH_SHORT);
            } else {
                // Retry reloads this same month offset through loadPage; the other button
                // dismisses the dialog and finishes the activity.
                final AlertDialog.Builder dialog = DialogHelper.createRetryDialog(fragment.getActivity(), new RetryLoadListener(this), new DismissAndCloseListener(this));
                dialog.show();
            }
        }
        // Runs on every outcome once the activity check has passed, so both indicators stop even
        // after an error.
        fragment.loadMoreContainer.loadMoreFinish(false, true);
        fragment.refreshLayout.refreshComplete();
    }

    final DiaryFragment fragment;
    /**
     * True for pull-to-refresh, load-more and retry-button loads; false for loads made through
     * loadPage.
     */
    final boolean refresh;
    final Integer monthOffset;

    LoadEpisodesCallback(DiaryFragment diaryFragment, boolean refresh, Integer monthOffset) {
        fragment = diaryFragment;
        this.refresh = refresh;
        this.monthOffset = monthOffset;
    }
}
