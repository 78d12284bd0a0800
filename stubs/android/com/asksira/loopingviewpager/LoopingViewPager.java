// Stand-in for the unserved LoopingViewPager library (com.asksira.loopingviewpager): only the
// members the app uses, written from its callers.
package com.asksira.loopingviewpager;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager that loops when its adapter is an infinite LoopingPagerAdapter: sliding past the
 * last page shows the first one and the other way round. It reports positions and scroll
 * progress in real item indexes, for a page indicator.
 */
public class LoopingViewPager extends ViewPager {

    /**
     * Receives indicator positions (real item indexes, loop pages excluded).
     */
    public interface IndicatorPageChangeListener {
        /**
         * The pages are being scrolled toward selectingPosition; progress runs from 0 to 1.
         */
        void onIndicatorProgress(int selectingPosition, float progress);

        /**
         * The page at newIndicatorPosition is now selected.
         */
        void onIndicatorPageChange(int newIndicatorPosition);
    }

    private IndicatorPageChangeListener indicatorPageChangeListener;
    private int previousPosition = 0;

    public LoopingViewPager(Context context) {
        super(context);
        init();
    }

    public LoopingViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        addOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (indicatorPageChangeListener == null || positionOffset <= 0f) {
                    return;
                }
                if (position == previousPosition) {
                    // moving toward the next page
                    indicatorPageChangeListener.onIndicatorProgress(
                            getIndicatorPosition(position + 1), positionOffset);
                } else {
                    // moving toward the previous page
                    indicatorPageChangeListener.onIndicatorProgress(
                            getIndicatorPosition(position), 1f - positionOffset);
                }
            }

            @Override
            public void onPageSelected(int position) {
                if (indicatorPageChangeListener != null) {
                    indicatorPageChangeListener.onIndicatorPageChange(getIndicatorPosition(position));
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (state != SCROLL_STATE_IDLE) {
                    return;
                }
                LoopingPagerAdapter<?> adapter = getLoopingAdapter();
                if (adapter != null && adapter.isLooping()) {
                    // Settled on a loop page: jump, without animation, to the real page it copies.
                    int current = getCurrentItem();
                    if (current == 0) {
                        setCurrentItem(adapter.getCount() - 2, false);
                    } else if (current == adapter.getCount() - 1) {
                        setCurrentItem(1, false);
                    }
                }
                // The settled page is the reference for the next scroll.
                previousPosition = getCurrentItem();
                if (indicatorPageChangeListener != null) {
                    indicatorPageChangeListener.onIndicatorPageChange(getIndicatorPosition(previousPosition));
                }
            }
        });
    }

    @Override
    public void setAdapter(@Nullable PagerAdapter adapter) {
        super.setAdapter(adapter);
        LoopingPagerAdapter<?> loopingAdapter = getLoopingAdapter();
        if (loopingAdapter != null && loopingAdapter.isLooping()) {
            // start on the first real page
            setCurrentItem(1, false);
        }
        previousPosition = getCurrentItem();
    }

    public void setIndicatorPageChangeListener(IndicatorPageChangeListener listener) {
        this.indicatorPageChangeListener = listener;
    }

    /**
     * Number of dots an indicator needs: the real items, without the loop pages.
     */
    public int getIndicatorCount() {
        PagerAdapter adapter = getAdapter();
        if (adapter == null) {
            return 0;
        }
        if (adapter instanceof LoopingPagerAdapter) {
            return ((LoopingPagerAdapter<?>) adapter).getListCount();
        }
        return adapter.getCount();
    }

    /**
     * Real item index of a pager position.
     */
    public int getIndicatorPosition(int position) {
        LoopingPagerAdapter<?> adapter = getLoopingAdapter();
        return adapter != null ? adapter.getListPosition(position) : position;
    }

    @Nullable
    private LoopingPagerAdapter<?> getLoopingAdapter() {
        PagerAdapter adapter = getAdapter();
        return adapter instanceof LoopingPagerAdapter ? (LoopingPagerAdapter<?>) adapter : null;
    }
}
