/*
 * Binds CatalogueShow items to rows of a ranked list. Each row shows a 1-based rank, the title
 * wrapped onto several lines, a classification name, a star rating and a poster loaded with Glide.
 * Rows alternate between two background colours and keep their child views in a ViewHolder stored
 * as the view's tag, so recycled rows skip the lookups.
 */
package app.home2;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.wellelia.wakanimapp.common.models.CatalogueShow;

import java.util.ArrayList;

import jp.shts.android.library.TriangleLabelView;

import app.dialogs.DialogHelper;
import wakanimapp.wakanimapp.R;

public class PopularShowAdapter extends ArrayAdapter<CatalogueShow> {
    /**
     * The same list handed to ArrayAdapter, which uses it as its backing store, so getShows
     * returns the adapter's live data.
     */
    private ArrayList<CatalogueShow> shows;

    public PopularShowAdapter(Context context, ArrayList<CatalogueShow> shows) {
        super(context, R.layout.item_home_pop, shows);
        this.shows = shows;
    }

    public ArrayList<CatalogueShow> getShows() {
        return shows;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_home_pop, parent, false);
        }

        // Odd positions get colorPrimary and even ones colorBackground, so rows 0, 1 and 2 read
        // background, primary, background.
        int color = position % 2 == 1 ? ContextCompat.getColor(getContext(), R.color.colorPrimary) : ContextCompat.getColor(getContext(), R.color.colorBackground);
        convertView.setBackgroundColor(color);

        // getContext() must be an Activity here, or this cast throws ClassCastException.
        new DialogHelper((Activity)getContext());
        // A recycled row already carries its ViewHolder as its tag; only a newly inflated row does
        // the findViewById lookups.
        ViewHolder viewHolder = (ViewHolder) convertView.getTag();
        if(viewHolder == null) {
            viewHolder = new ViewHolder();

            viewHolder.classificationRank = convertView.findViewById(R.id.classement_num_pop);
            viewHolder.titleText = convertView.findViewById(R.id.titre_pop);
            viewHolder.rating = convertView.findViewById(R.id.classif_pop);
            viewHolder.ratingBar = convertView.findViewById(R.id.rating_pop);
            viewHolder.image = convertView.findViewById(R.id.image_pop);
            convertView.setTag(viewHolder);
        }

        final CatalogueShow show = getItem(position);

        String imageUrl = show.getTrueImageUrl();
        String tempRating = show.getClassification().getName();
        Float numStars = show.getRating();

        // The layout may lack the rank label. The rank is position + 1, so the first row reads 1.
        if (viewHolder.classificationRank != null) {
            viewHolder.classificationRank.setPrimaryText(Integer.toString(position + 1));
        }

        String title = show.getName();

        // Wrap long titles into lines of at most 30 characters, breaking on spaces when possible
        if (title.length() > 30) {
            int startIndex = 0;
            int lastIndex = 30;
            String fullTitle = "";

            while (true) {

                // Scans back from the tentative cut for a space. For a 45-character title with a
                // space at 25, the cut moves from 30 to 25, line one is characters 0 to 24, start
                // becomes 25, and the next cut at 55 passes the end, so the rest is appended
                // trimmed. If there is no space after startIndex, the scan reaches startIndex.
                if (title.charAt(lastIndex) == ' ' || lastIndex <= startIndex) {

                    // Cutting at startIndex would give an empty line, so that slice is cut hard at
                    // 30 characters instead.
                    if (lastIndex == startIndex) {
                        lastIndex = startIndex + 30;
                    }

                    // The space at the cut stays at the start of the next slice, where trim
                    // removes it.
                    fullTitle += title.substring(startIndex, lastIndex).trim() + "\n";
                    startIndex = lastIndex;
                    lastIndex += 30;

                    if (lastIndex >= title.length()) {
                        title = fullTitle + title.substring(startIndex, title.length()).trim();
                        break;
                    }
                } else {
                    lastIndex = lastIndex - 1;
                }
            }
        }

        viewHolder.titleText.setText(title);
        // Falls back to the classification_default string when the classification has no name.
        viewHolder.rating.setText(tempRating != null ? tempRating : getContext().getResources().getString(R.string.classification_default));
        viewHolder.ratingBar.setRating(numStars);

        // Shows a portrait placeholder until the image arrives, and the request is given high
        // priority.
        RequestOptions requestOptions = new RequestOptions()
                .placeholder(ContextCompat.getDrawable(getContext(), R.drawable.ic_placeholder_portrait))
                .priority(Priority.HIGH);

        Glide.with(getContext())
                .load(imageUrl)
                .transition(DrawableTransitionOptions.withCrossFade())
                .apply(requestOptions)
                .into(viewHolder.image);

        return convertView;
    }

    /**
     * Holds a row's child views once they are found, so rebinding a recycled row only sets values.
     */
    private class ViewHolder {
        public ImageView image;
        public TextView titleText;
        public TextView rating;
        public RatingBar ratingBar;
        public TriangleLabelView classificationRank;

    }
}
