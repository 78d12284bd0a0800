/*
 * Holds, for one RecyclerView item, its ListView and HorizontalScrollView, both looked up by id
 * once when the holder is created; the getters return those same views for binding.
 */
package app.home2;

import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import wakanimapp.wakanimapp.R;

public class PopularShowsViewHolder extends RecyclerView.ViewHolder {

    private HorizontalScrollView scrollView;
    private ListView listView;

    public PopularShowsViewHolder(View view) {
        super(view);

        listView = view.findViewById(R.id.listView_pop);
        scrollView = view.findViewById(R.id.hsv_pop);
    }

    public HorizontalScrollView getScrollView() {
        return scrollView;
    }

    public ListView getListView() {
        return listView;
    }
}
