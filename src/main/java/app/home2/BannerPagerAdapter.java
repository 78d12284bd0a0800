/*
 * Supplies the pages of an endlessly scrolling episode banner, with one episode per page on phones
 * and groups of three on tablets. Call setEpisodes, setSlider and setSliderWidth before the pager
 * asks for pages, because page building reads all three. getCount reports a huge count.
 * instantiateItem folds each position back into the real slide range, and createPageView builds
 * the card and resizes the slider's layout params to fit it.
 */
package app.home2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.dialogs.DialogHelper;

import com.wellelia.wakanimapp.common.models.SmallEpisodeViewModel;
import com.wellelia.wakanimapp.test.override.InfiniteViewPager;

import java.util.ArrayList;

import episodeviews.EpisodePairView;
import episodeviews.SingleEpisodeView;
import wakanimapp.wakanimapp.R;

public class BannerPagerAdapter extends CataloguePagerAdapter {

    private ArrayList<SmallEpisodeViewModel> episodes;
    private InfiniteViewPager slider;
    private int sliderWidth;
    private Context context;
    private DialogHelper deviceInfo;

    public BannerPagerAdapter(Context context) {
        super(context);
        this.context = context;
        this.deviceInfo = new DialogHelper(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * On tablets episodes are grouped by three and rounded up, so seven episodes give ceil(7/3.0)
     * = 3 slides, the last holding one; a null episode list throws here.
     */
    public int getSlideCount() {
        if (this.deviceInfo.isTablet()) {
            return (int) Math.ceil(this.episodes.size() / 3d);
        } else {
            return this.episodes.size();
        }
    }

    public View createPageView(int position) {
        final int size = getSlideCount();
        int start = position % size;
        ViewGroup.LayoutParams params = slider.getLayoutParams();
        // With sliderWidth 800, w = round(0.1 * 800 / 8) = 10 and n = (800 - 80) / 3 = 240. The
        // division is integer, so the outer round changes nothing.
        int w = (int) Math.round(0.1 * sliderWidth / 8);
        int n = Math.round((sliderWidth - w * 8) / 3);
        params.width = sliderWidth;
        // Phone height is 0.556 of the full width plus fixed dimensions; the tablet branch
        // overwrites it using n instead of the width.
        params.height = (int) (0.556 * params.width + context.getResources().getDimension(R.dimen.banner_content_height)
                + context.getResources().getDimension(R.dimen.banner_content_height)
                + context.getResources().getDimension(R.dimen.wpb_height));

        View card;
        if (deviceInfo.isTablet()) {
            params.width = sliderWidth;
            params.height = (int) (0.556 * n + context.getResources().getDimension(R.dimen.banner_content_2_lines_height)
                    + context.getResources().getDimension(R.dimen.banner_content_height)
                    + context.getResources().getDimension(R.dimen.wpb_height));
            ArrayList<SmallEpisodeViewModel> epList = new ArrayList<>();
            // The group of three episodes for this page index goes onto this page
            for (int i = start * 3; i < episodes.size() && i < start * 3 + 3; i++) {
                epList.add(this.episodes.get(i));
            }
            EpisodePairView episodePairView = new EpisodePairView(this.context, epList);
            card = episodePairView.buildView();
        } else {
            // Uses position directly, which is already in range because instantiateItem reduced it
            // modulo the slide count.
            SmallEpisodeViewModel item = this.episodes.get(position);
            SingleEpisodeView singleEpisodeView = new SingleEpisodeView(this.context, item);
            card = singleEpisodeView.getView();
        }
        return card;
    }

    public void setSlider(InfiniteViewPager slider) {
        this.slider = slider;
    }

    @Override
    public int getCount() {
        // Integer.MAX_VALUE lets the pager keep scrolling; returning 0 when empty avoids a modulo
        // by zero in instantiateItem.
        return getSlideCount() == 0 ? 0 : Integer.MAX_VALUE;
    }

    public void setEpisodes(ArrayList<SmallEpisodeViewModel> episodes) {
        this.episodes = episodes;
    }

    public void setSliderWidth(int sliderWidth) {
        this.sliderWidth = sliderWidth;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        //Instantiate Current View from createPageView
        position = position % getSlideCount();
        View view = createPageView(position);
        container.addView(view);
        return view;
    }

}
