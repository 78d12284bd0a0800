package plans;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;

import com.wellelia.wakanimapp.test.override.WrapContentViewPager;

/**
 * Shrinks and fades the cards beside the centred one. The pager has side padding so its
 * neighbours peek in; positions are corrected for that padding, so the centred card is at 0.
 */
public class PagerTransformer implements ViewPager.PageTransformer {
    private static final float MIN_SCALE = 0.9f;
    private static final float MIN_ALPHA = 0.6f;

    private final WrapContentViewPager pager;
    private final PlanPagerAdapter adapter;
    private boolean enabled = false;

    public PagerTransformer(WrapContentViewPager pager, PlanPagerAdapter adapter) {
        this.pager = pager;
        this.adapter = adapter;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void transformPage(@NonNull View page, float position) {
        if (!enabled) {
            page.setScaleX(1f);
            page.setScaleY(1f);
            page.setAlpha(1f);
            page.setTranslationX(0f);
            return;
        }
        int clientWidth = pager.getMeasuredWidth() - pager.getPaddingLeft() - pager.getPaddingRight();
        if (clientWidth > 0) {
            position -= (float) pager.getPaddingLeft() / clientWidth;
        }
        float offset = Math.min(1f, Math.abs(position));
        float scale = 1f - (1f - MIN_SCALE) * offset;
        page.setScaleX(scale);
        page.setScaleY(scale);
        page.setAlpha(1f - (1f - MIN_ALPHA) * offset);
        // Scaling opens a gap beside the card; it is closed down to the adapter's margin.
        float shrink = page.getWidth() * (1f - scale) / 2f;
        float shift = Math.max(0f, shrink - adapter.getPageMargin());
        page.setTranslationX(position < 0 ? shift : -shift);
    }
}
