/*
 * Holds a banner row: an endlessly paging slider and its page indicator, looked up once from the
 * row view. Callers set an adapter on the slider and link the indicator to it.
 */
package app.home2;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.wellelia.wakanimapp.test.override.InfiniteViewPager;
import com.wellelia.wakanimapp.test.override.rd.PageIndicatorView;

import wakanimapp.wakanimapp.R;

public class SliderViewHolder extends RecyclerView.ViewHolder {
    private InfiniteViewPager slider;
    private PageIndicatorView pagerIndicator;

    /**
     * Both fields stay null if the inflated layout lacks the slider or pagerIndicator ids.
     */
    public SliderViewHolder(View itemView) {
        super(itemView);
        slider = itemView.findViewById(R.id.slider);
        pagerIndicator = itemView.findViewById(R.id.pagerIndicator);
    }

    public PageIndicatorView getPagerIndicator() {
        return pagerIndicator;
    }

    public InfiniteViewPager getSlider() {
        return slider;
    }
}
