/*
 * Draws a row of dots from three shared values: the selected dot, the dot being moved toward, and
 * the progress between them. setSelection, setProgress and the pager callbacks write these values,
 * and onDraw reads them. The count sizes the row in onMeasure, and changing it requests a new
 * layout. setViewPager and onAdapterChanged re-register the data set observer, recompute a dynamic
 * count and only then resync the selection, so the modulo uses the new count. Selection changes
 * are skipped while count is 0.
 */
package com.wellelia.wakanimapp.test.override.rd;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.ColorUtils;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.wellelia.wakanimapp.test.override.InfiniteViewPager;

/**
 * Dot indicator for a pager: one dot per real page, the selected one in the selected colour. Bound
 * to an (endless) pager with setViewPager, the selected dot is pager position % count; without a
 * pager, setSelection and setProgress drive it. The count is never read from an endless adapter's
 * getCount (Integer.MAX_VALUE): it is the last setCount value, or with dynamic count on, the
 * adapter's real page count each time its data changes.
 */
public class PageIndicatorView extends View implements ViewPager.OnPageChangeListener,
        ViewPager.OnAdapterChangeListener {

    private static final int DEFAULT_RADIUS_DP = 4;
    private static final int DEFAULT_PADDING_DP = 8;
    private static final int DEFAULT_STROKE_DP = 1;

    /**
     * Number of dots drawn until setCount or a dynamic count replaces it.
     */
    private int count = 3;
    private int selectedPosition;
    /**
     * Equals selectedPosition when the dots are at rest; then progress is 0.
     */
    private int selectingPosition;
    /**
     * Stays in 0 to 1 but never holds 1, because setProgress turns a finished move into a plain
     * selection.
     */
    private float progress;
    private int selectedColor = Color.WHITE;
    private int unselectedColor = Color.GRAY;
    private AnimationType animationType = AnimationType.NONE;
    private boolean dynamicCount;
    /**
     * Last scroll state reported by the pager; onPageSelected reads it.
     */
    private int scrollState = ViewPager.SCROLL_STATE_IDLE;

    private int radius;
    private int padding;
    private int stroke;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private ViewPager viewPager;
    /**
     * The adapter currently holding the observer, kept so it can be unregistered after the pager
     * switches adapters.
     */
    private PagerAdapter observedAdapter;
    private final DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            updateDynamicCount();
        }
    };

    public PageIndicatorView(Context context) {
        super(context);
        init();
    }

    public PageIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PageIndicatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        radius = dp(DEFAULT_RADIUS_DP);
        padding = dp(DEFAULT_PADDING_DP);
        stroke = dp(DEFAULT_STROKE_DP);
    }

    private int dp(int value) {
        // Rounds a dp size to pixels for this display; at density 2.0 the 4 dp default radius
        // becomes 8 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics()));
    }

    public void setSelectedColor(int color) {
        selectedColor = color;
        invalidate();
    }

    public void setUnselectedColor(int color) {
        unselectedColor = color;
        invalidate();
    }

    public void setAnimationType(@Nullable AnimationType type) {
        animationType = type != null ? type : AnimationType.NONE;
        invalidate();
    }

    public void setCount(int count) {
        // A negative count becomes 0, which draws no dots and gives a width of padding only.
        if (count < 0) {
            count = 0;
        }
        // A layout is requested only when the count changes, since only the measured width depends
        // on it, but a bound pager is resynced every time.
        if (this.count != count) {
            this.count = count;
            requestLayout();
        }
        syncWithPager();
    }

    public int getCount() {
        return count;
    }

    /**
     * With dynamic count on, the count follows the bound pager adapter's real page count whenever
     * its data set changes.
     */
    public void setDynamicCount(boolean dynamicCount) {
        this.dynamicCount = dynamicCount;
        // Calling observeAdapter here both starts and stops observing: with dynamic count off it
        // only releases the old adapter.
        observeAdapter(viewPager != null ? viewPager.getAdapter() : null);
        updateDynamicCount();
    }

    public void setSelection(int position) {
        if (count <= 0) {
            return;
        }
        // Out-of-range positions are clamped, for example 7 with 3 dots selects dot 2; the
        // selecting dot and the progress are reset so no move is left half drawn.
        position = Math.max(0, Math.min(position, count - 1));
        selectedPosition = position;
        selectingPosition = position;
        progress = 0;
        invalidate();
    }

    public int getSelection() {
        return selectedPosition;
    }

    /**
     * Moves part of the way from the selected dot toward selectingPosition; progress runs from 0
     * to 1, and 1 makes selectingPosition the selected dot.
     */
    public void setProgress(int selectingPosition, float progress) {
        if (count <= 0) {
            return;
        }
        progress = Math.max(0f, Math.min(progress, 1f));
        selectingPosition = Math.max(0, Math.min(selectingPosition, count - 1));
        // A finished move is stored as a plain selection, so the resting state is the same
        // whichever path set it.
        if (progress == 1f) {
            setSelection(selectingPosition);
            return;
        }
        this.selectingPosition = selectingPosition;
        this.progress = progress;
        invalidate();
    }

    /**
     * Follows the pager's page changes. The pager may have no adapter yet; adapters set later are
     * picked up through the adapter change listener.
     */
    public void setViewPager(@Nullable ViewPager pager) {
        if (viewPager != null) {
            // Listeners come off the old pager first, so a replaced pager no longer moves these
            // dots.
            viewPager.removeOnPageChangeListener(this);
            viewPager.removeOnAdapterChangeListener(this);
        }
        viewPager = pager;
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(this);
            viewPager.addOnAdapterChangeListener(this);
        }
        observeAdapter(viewPager != null ? viewPager.getAdapter() : null);
        updateDynamicCount();
        syncWithPager();
    }

    private void observeAdapter(@Nullable PagerAdapter adapter) {
        // The previous adapter is always released first, so at most one adapter holds the
        // observer.
        if (observedAdapter != null) {
            observedAdapter.unregisterDataSetObserver(dataSetObserver);
            observedAdapter = null;
        }
        if (dynamicCount && adapter != null) {
            adapter.registerDataSetObserver(dataSetObserver);
            observedAdapter = adapter;
        }
    }

    private void updateDynamicCount() {
        // Nothing happens unless dynamic count is on and the pager has an adapter;
        // InfiniteViewPager.getRealCount then gives an endless adapter's real page count, such as
        // 3, instead of Integer.MAX_VALUE.
        if (dynamicCount && viewPager != null && viewPager.getAdapter() != null) {
            int realCount = InfiniteViewPager.getRealCount(viewPager.getAdapter());
            if (realCount != count) {
                count = realCount;
                requestLayout();
            }
            syncWithPager();
        }
    }

    private void syncWithPager() {
        if (viewPager != null && count > 0) {
            // Maps the pager position onto a dot; for example, position 1500 of an endless pager
            // with 3 dots selects dot 0.
            setSelection(viewPager.getCurrentItem() % count);
        } else {
            invalidate();
        }
    }

    @Override
    public void onAdapterChanged(@NonNull ViewPager pager, @Nullable PagerAdapter oldAdapter,
                                 @Nullable PagerAdapter newAdapter) {
        observeAdapter(newAdapter);
        updateDynamicCount();
        syncWithPager();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (count <= 0) {
            return;
        }
        // Example with 3 dots: position 1001 with offset 0.4 gives from 2, so dot 2 keeps 0.6 of
        // the selected state and dot 0, its wrap-around neighbour, gets 0.4.
        int from = position % count;
        if (positionOffset <= 0f) {
            setSelection(from);
        } else {
            // The page being left becomes the selected dot, and the page to its right becomes the
            // selecting dot.
            selectedPosition = from;
            setProgress((from + 1) % count, positionOffset);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // During a drag or a settle, onPageScrolled already moves the dots, so only selections
        // made while idle are applied here.
        if (count > 0 && scrollState == ViewPager.SCROLL_STATE_IDLE) {
            setSelection(position % count);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        scrollState = state;
        // When scrolling stops, the dots snap to the pager's current item, clearing any progress
        // left by the last scroll callback.
        if (state == ViewPager.SCROLL_STATE_IDLE && viewPager != null && count > 0) {
            setSelection(viewPager.getCurrentItem() % count);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int diameter = radius * 2;
        // Example at density 1 with 3 dots: 3 * 8 + 2 * 8 = 40 px wide and 8 px high before
        // padding; resolveSize then fits the size to the parent's spec.
        int width = count > 0 ? count * diameter + (count - 1) * padding : 0;
        width += getPaddingLeft() + getPaddingRight();
        int height = diameter + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    private float dotX(int position, float startX) {
        return startX + radius + position * (radius * 2 + padding);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (count <= 0) {
            return;
        }
        int rowWidth = count * radius * 2 + (count - 1) * padding;
        int innerWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        // The row is centred inside the padding; when it is wider than that space, it starts at
        // the left padding instead of moving left of it.
        float startX = getPaddingLeft() + Math.max(0, (innerWidth - rowWidth) / 2f);
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;

        for (int i = 0; i < count; i++) {
            // How much of the selected state dot i has: 1 for the selected dot, moving to the
            // selecting one as progress grows.
            float amount = 0f;
            // With selected 2, selecting 0 and progress 0.4, dot 2 gets 0.6 and dot 0 gets 0.4; at
            // rest both indices point to the same dot, which gets 1.
            if (i == selectedPosition) {
                amount += 1f - progress;
            }
            if (i == selectingPosition) {
                amount += progress;
            }
            float x = dotX(i, startX);
            switch (animationType) {
                case FILL:
                    // A ring whose stroke thickens until the dot is filled.
                    paint.setStyle(Paint.Style.STROKE);
                    // The stroke grows from stroke at amount 0 to radius at amount 1, and the
                    // circle shrinks by half the stroke so the outer edge stays at radius. With
                    // radius 8 and stroke 2, amount 0 is a 2 px ring drawn at 7, and amount 1 is
                    // an 8 px stroke at 4, which fills the dot.
                    float strokeWidth = stroke + (radius - stroke) * amount;
                    paint.setStrokeWidth(strokeWidth);
                    paint.setColor(ColorUtils.blendARGB(unselectedColor, selectedColor, amount));
                    canvas.drawCircle(x, y, radius - strokeWidth / 2f, paint);
                    break;
                case SWAP:
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(unselectedColor);
                    // SWAP paints every dot in the unselected colour here; the moving selected dot
                    // is drawn over them after the loop.
                    canvas.drawCircle(x, y, radius, paint);
                    break;
                default:
                    paint.setStyle(Paint.Style.FILL);
                    // Without animation, a dot changes colour halfway through a move, at amount
                    // 0.5.
                    paint.setColor(amount >= 0.5f ? selectedColor : unselectedColor);
                    canvas.drawCircle(x, y, radius, paint);
                    break;
            }
        }
        if (animationType == AnimationType.SWAP) {
            // The selected dot slides from its place to the selecting one.
            float from = dotX(selectedPosition, startX);
            float to = dotX(selectingPosition, startX);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(selectedColor);
            // At progress 0.4 the dot is drawn 40% of the way from the selected dot's centre to
            // the selecting dot's centre.
            canvas.drawCircle(from + (to - from) * progress, y, radius, paint);
        }
    }
}
