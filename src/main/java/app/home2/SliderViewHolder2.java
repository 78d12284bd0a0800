/*
 * Holds a list row's endless slider and its page indicator, both found by view tag. The
 * constructor links the indicator to the slider, so the row layout must contain both tagged views.
 */
package app.home2;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.wellelia.wakanimapp.test.override.InfiniteViewPager;
import com.wellelia.wakanimapp.test.override.rd.PageIndicatorView;

public class SliderViewHolder2 extends RecyclerView.ViewHolder {


    private InfiniteViewPager slider;
    private PageIndicatorView pageIndicator;

    public SliderViewHolder2(View view) {
        super(view);
        slider = view.findViewWithTag("slider_lastep");
        pageIndicator = view.findViewWithTag("pagerIndicator_lastep");
        pageIndicator.setViewPager(slider);
    }

    public PageIndicatorView getPageIndicator() {
        return pageIndicator;
    }

    public InfiniteViewPager getSlider() {
        return slider;
    }
}
