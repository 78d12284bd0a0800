/*
 * Handles the reply to an episode lookup started by tapping a notification. On success it parses
 * the JSON into extended episode details, asks the host WelleliaActivity to play the episode, and
 * then finishes that activity. A geo-restriction reply shows a dialog whose button finishes the
 * activity. A bad request is ignored. Any other failure offers a retry that repeats the same
 * lookup through RetryEpisodeListener, using the stored episode id.
 */
package app.ui.fragments;

import android.app.Activity;
import android.content.DialogInterface;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.wellelia.wakanimapp.common.models.CatalogueEpisodeItem;
import com.wellelia.wakanimapp.common.models.CatalogueEpisodeItemExtendedInformation;
import com.wellelia.wakanimapp.test.WelleliaActivity;
import com.wellelia.wakanimapp.test.welleliaWebclient.ResultCallback;
import com.wellelia.wakanimapp.test.welleliaWebclient.WelleliaWebClient;

import app.dialogs.DialogHelper;

import wakanimapp.wakanimapp.R;

class EpisodeCallback implements ResultCallback
{
    final NotificationsFragment fragment;
    final int episodeId;

    EpisodeCallback(NotificationsFragment fragment, int episodeId)
    {
        this.fragment = fragment;
        this.episodeId = episodeId;
    }

    @Override
    public void onResult(WelleliaWebClient.ResultCode code, String message, String content) {
        // The reply can arrive after the fragment has been detached or while its activity is
        // closing, so in that case it is dropped before any dialog or activity call is made.
        if (fragment.getActivity() == null || fragment.getActivity().isFinishing()) return;
        if (code == WelleliaWebClient.ResultCode.OK) {

            try {
                Activity activity = fragment.getActivity();
                // The JSON is parsed as the extended type and held as the base type. Any parse or
                // playback error goes to the catch below, which records it only when
                // BoolConstants.DEBUG is false, so the user sees no message.
                CatalogueEpisodeItem episode = fragment.webClient.gson.fromJson(content.toString(), CatalogueEpisodeItemExtendedInformation.class);
                ((WelleliaActivity) activity).playEpisode(activity, episode.getId(), episode.getPlayTime(), episode.getDuration(), episode.getTags(), episode.isAlreadyBought(), episode.isHaveFree(), episode.isHaveSVOD());
                activity.overridePendingTransition(R.anim.left_in, R.anim.stay);
                activity.finish();
            } catch (Exception e){
                if (!BoolConstants.DEBUG)
                    FirebaseCrashlytics.getInstance().recordException(e);

            }
        } else if (code == WelleliaWebClient.ResultCode.NETWORK_IS_GEORESTRICTED) {
            DialogHelper.createGeoRestrictedDialog(fragment.getActivity(), new FinishActivityListener(this)).show();
        } else if (code != WelleliaWebClient.ResultCode.NETWORK_BAD_REQUEST) {
            DialogHelper.createRetryDialog(fragment.getActivity(), new RetryEpisodeListener(this), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).show();
        }
    }
}
