package plans;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

/**
 * Supplies the plan cards to the phone pager: the subscription card first, with the trial flag,
 * then the free plan card.
 */
public class PlanPagerAdapter extends FragmentStatePagerAdapter {
    private static final int PAGE_COUNT = 2;

    private final float pageMargin;
    private final boolean trialAvailable;

    /**
     * @param pageMargin gap in pixels kept between neighbouring cards
     * @param trialAvailable whether the subscription card offers the free trial
     */
    public PlanPagerAdapter(FragmentManager fragmentManager, float pageMargin, boolean trialAvailable) {
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.pageMargin = pageMargin;
        this.trialAvailable = trialAvailable;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        if (position == 0) {
            PlanCardFragment card = new PlanCardFragment(PlanCardFragment.Mode.SUB);
            card.setTrialAvailable(trialAvailable);
            return card;
        }
        return new PlanCardFragment();
    }

    @Override
    public int getCount() {
        return PAGE_COUNT;
    }

    public float getPageMargin() {
        return pageMargin;
    }
}
