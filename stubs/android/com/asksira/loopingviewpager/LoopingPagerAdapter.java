// Stand-in for the unserved LoopingViewPager library (com.asksira.loopingviewpager): only the
// members the app uses, written from its callers.
package com.asksira.loopingviewpager;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;

/**
 * Pager adapter for LoopingViewPager. When infinite and holding more than one item, it adds a
 * copy of the last item before the first and a copy of the first after the last, so the pager
 * can slide past either end and then jump to the real page.
 */
public abstract class LoopingPagerAdapter<T> extends PagerAdapter {

    protected Context context;
    protected ArrayList<T> itemList;
    protected boolean isInfinite;

    public LoopingPagerAdapter(Context context, ArrayList<T> itemList, boolean isInfinite) {
        this.context = context;
        this.itemList = itemList != null ? itemList : new ArrayList<T>();
        this.isInfinite = isInfinite;
    }

    /**
     * Creates the page view for an item of the list.
     */
    protected abstract View inflateView(int viewType, ViewGroup container, int listPosition);

    /**
     * Fills the page view with the item at listPosition.
     */
    protected abstract void bindView(View convertView, int listPosition, int viewType);

    /**
     * View type of the item at listPosition; one type unless overridden.
     */
    protected int getItemViewType(int listPosition) {
        return 0;
    }

    public void setItemList(ArrayList<T> itemList) {
        this.itemList = itemList != null ? itemList : new ArrayList<T>();
        notifyDataSetChanged();
    }

    public T getItem(int listPosition) {
        return itemList.get(listPosition);
    }

    /**
     * Number of real items.
     */
    public int getListCount() {
        return itemList.size();
    }

    public boolean isInfinite() {
        return isInfinite;
    }

    /**
     * True when the two extra loop pages are present.
     */
    boolean isLooping() {
        return isInfinite && itemList.size() > 1;
    }

    /**
     * Item index shown at a pager position.
     */
    public int getListPosition(int position) {
        if (!isLooping()) {
            return position;
        }
        if (position == 0) {
            return itemList.size() - 1;
        }
        if (position == itemList.size() + 1) {
            return 0;
        }
        return position - 1;
    }

    @Override
    public int getCount() {
        return isLooping() ? itemList.size() + 2 : itemList.size();
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        int listPosition = getListPosition(position);
        int viewType = getItemViewType(listPosition);
        View view = inflateView(viewType, container, listPosition);
        bindView(view, listPosition, viewType);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        return POSITION_NONE;
    }
}
