/*
 * Base pager adapter whose page objects are the page views themselves: a page matches a view only
 * by identity, and destroying a page removes that view from its container.
 */
package app.home2;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.HashMap;

public abstract class CataloguePagerAdapter extends PagerAdapter {


    public CataloguePagerAdapter(Context context) {
        super();
        new HashMap<>();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return (View) object == view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View) object;
        container.removeView(view);
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes notifyDataSetChanged rebuild every page.
        return POSITION_NONE;
    }
}
