/*
 * Holds a row built around a horizontal scroll view and the linear layout inside it. Binding code
 * reaches both through the getters, typically adding item views to the container so they scroll
 * sideways.
 */
package app.home2;

import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import wakanimapp.wakanimapp.R;

public class ScrollRowViewHolder extends RecyclerView.ViewHolder {
    private HorizontalScrollView scrollView;
    private LinearLayout scrollContainer;

    /**
     * Both lookups depend on the row layout having the hsv and linear_scroll ids; otherwise the
     * getters return null.
     */
    public ScrollRowViewHolder(View itemView) {
        super(itemView);
        scrollView = itemView.findViewById(R.id.hsv);
        scrollContainer = itemView.findViewById(R.id.linear_scroll);
    }

    public HorizontalScrollView getScrollView() {
        return scrollView;
    }

    public LinearLayout getScrollContainer() {
        return scrollContainer;
    }
}
