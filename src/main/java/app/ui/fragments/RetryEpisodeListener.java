/*
 * Retry button for a failed episode lookup: it starts the same request again with the stored id,
 * which creates a new EpisodeCallback, then dismisses the dialog.
 */
package app.ui.fragments;

import android.content.DialogInterface;

class RetryEpisodeListener implements DialogInterface.OnClickListener
{
    final EpisodeCallback callback;

    RetryEpisodeListener(EpisodeCallback callback)
    {
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        callback.fragment.loadEpisode(callback.episodeId);
        dialog.dismiss();
    }
}
