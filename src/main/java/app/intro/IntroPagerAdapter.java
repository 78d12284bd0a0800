/*
 * Feeds IntroSlide objects to a looping view pager: the base class first asks inflateView for an
 * empty page view, then calls bindView to fill it from the slide at listPosition. Each page shows
 * that slide's drawable, title and description.
 */
package app.intro;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.asksira.loopingviewpager.LoopingPagerAdapter;

import java.util.ArrayList;

import wakanimapp.wakanimapp.R;

/**
 * Pages of the welcome carousel, one per IntroSlide.
 */
public class IntroPagerAdapter extends LoopingPagerAdapter<IntroSlide> {

    /**
     * The slides and isInfinite go straight to the base class, which keeps the list as the
     * itemList that bindView reads.
     */
    public IntroPagerAdapter(Context context, ArrayList<IntroSlide> slides, boolean isInfinite) {
        super(context, slides, isInfinite);
    }

    @Override
    protected View inflateView(int viewType, ViewGroup container, int listPosition) {
        // Passing false returns the page root without attaching it, so the pager itself adds it to
        // the container.
        return LayoutInflater.from(context).inflate(R.layout.item_intro_slide, container, false);
    }

    @Override
    protected void bindView(View convertView, int listPosition, int viewType) {
        IntroSlide slide = itemList.get(listPosition);
        ImageView image = convertView.findViewById(R.id.iv_intro_slide_image);
        TextView title = convertView.findViewById(R.id.tv_intro_slide_title);
        TextView description = convertView.findViewById(R.id.tv_intro_slide_desc);
        image.setImageResource(slide.getImage());
        title.setText(slide.getTitle());
        description.setText(slide.getDescription());
    }
}
