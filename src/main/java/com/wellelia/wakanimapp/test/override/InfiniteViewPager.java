package com.wellelia.wakanimapp.test.override;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.home2.BannerPagerAdapter;
import app.home2.EpisodeCarouselAdapter;

/**
 * Endless carousel pager. The carousel adapters report Integer.MAX_VALUE pages and map each
 * position to a real page with % realCount; this pager starts far from position 0 on a multiple
 * of the real count, so the first real page shows and the user can swipe both ways.
 */
public class InfiniteViewPager extends ViewPager {

    /**
     * Rounds of the real pages left on each side of the start. Kept small enough that the scroll
     * offset (position * page width) stays within an int.
     */
    private static final int START_ROUNDS = 500;

    public InfiniteViewPager(Context context) {
        super(context);
    }

    public InfiniteViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        super.setAdapter(adapter);
        int realCount = getRealCount(adapter);
        if (realCount > 0 && adapter.getCount() == Integer.MAX_VALUE) {
            setCurrentItem(realCount * START_ROUNDS, false);
        }
    }

    /**
     * Number of real pages behind an endless adapter; for any other adapter its own count.
     */
    public static int getRealCount(PagerAdapter adapter) {
        if (adapter == null) {
            return 0;
        }
        if (adapter.getCount() == 0) {
            return 0;
        }
        if (adapter instanceof EpisodeCarouselAdapter) {
            return ((EpisodeCarouselAdapter) adapter).getPageCount();
        }
        if (adapter instanceof BannerPagerAdapter) {
            return ((BannerPagerAdapter) adapter).getSlideCount();
        }
        return adapter.getCount();
    }
}
