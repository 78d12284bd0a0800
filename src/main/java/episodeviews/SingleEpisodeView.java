/*
 * Inflates the home banner card once, in the constructor, and fills it from one episode model.
 * Glide loads the image asynchronously with a cross-fade and a placeholder, then the show name,
 * episode number and progress bar are set. getView returns that same view.
 */
package episodeviews;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.wellelia.wakanimapp.common.models.SmallEpisodeViewModel;

import wakanimapp.wakanimapp.R;

/**
 * A home banner card for one episode: image, show name, episode number and watch progress.
 */
public class SingleEpisodeView {

    private final View view;

    public SingleEpisodeView(Context context, SmallEpisodeViewModel episode) {
        // Inflated with no parent, so the container the card is later added to supplies its layout
        // params.
        view = LayoutInflater.from(context).inflate(R.layout.home_banner_item, null, false);
        ImageView image = view.findViewById(R.id.iv_banner_episode);
        Glide.with(context)
                .load(episode.getTrueImageUrl())
                .transition(DrawableTransitionOptions.withCrossFade())
                .apply(new RequestOptions().placeholder(ContextCompat.getDrawable(context, R.drawable.ic_placeholder_land)))
                .into(image);
        TextView title = view.findViewById(R.id.tv_banner_show);
        title.setText(episode.getShow().getName());
        TextView number = view.findViewById(R.id.tv_banner_number);
        number.setText(context.getString(R.string.home_episode_number, String.valueOf(episode.getEpisodeNumber())));
        ProgressBar progress = view.findViewById(R.id.wpb_banner);
        Integer playTime = episode.getPlayTime();
        Integer duration = episode.getDuration();
        // A missing or zero value hides the bar but keeps its space (INVISIBLE); checking duration
        // also avoids dividing by zero.
        if (playTime == null || duration == null || playTime == 0 || duration == 0) {
            progress.setVisibility(View.INVISIBLE);
        } else {
            // Integer percentage, truncated: 90 of 1200 gives 9000 / 1200 = 7.
            progress.setProgress(playTime * 100 / duration);
        }
    }

    public View getView() {
        return view;
    }
}
