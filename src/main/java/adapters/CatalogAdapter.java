/*
 * Feeds a GridView with one poster cell per CatalogueShow, and recycled cells reuse a holder kept
 * in their view tag. getCount, getItem, getItemId and getView all read the list that
 * getDisplayedShows returns, so a subclass can change which shows are drawn by overriding that one
 * method. A subclass can change the text under each poster by overriding getDisplayedName. A null
 * list passed to the constructor or to setShows is replaced by an empty one, so the grid shows
 * zero cells instead of failing.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.squareup.picasso.Picasso;
import com.wellelia.wakanimapp.common.models.CatalogueShow;

import java.util.ArrayList;
import java.util.List;

import wakanimapp.wakanimapp.R;

/**
 * Grid of show posters, one cell per show. The poster keeps a 24:35 portrait ratio of the column
 * width. With showNames set, the show's name is written under its poster.
 */
public class CatalogAdapter extends BaseAdapter {

    protected final Context context;
    protected final boolean showNames;
    private ArrayList<CatalogueShow> shows;

    private static class ShowHolder {
        ImageView poster;
        TextView name;
    }

    public CatalogAdapter(Context context, ArrayList<CatalogueShow> shows, boolean showNames) {
        this.context = context;
        this.shows = shows != null ? shows : new ArrayList<CatalogueShow>();
        this.showNames = showNames;
    }

    public void setShows(ArrayList<CatalogueShow> shows) {
        // Only the reference is swapped here and nothing notifies the grid, so the caller must
        // call notifyDataSetChanged to redraw.
        this.shows = shows != null ? shows : new ArrayList<CatalogueShow>();
    }

    public List<CatalogueShow> getShows() {
        return shows;
    }

    /**
     * The shows drawn in the grid, in cell order.
     */
    protected List<CatalogueShow> getDisplayedShows() {
        return shows;
    }

    @Override
    public int getCount() {
        return getDisplayedShows().size();
    }

    @Override
    public CatalogueShow getItem(int position) {
        return getDisplayedShows().get(position);
    }

    @Override
    public long getItemId(int position) {
        // The show's own id is the row id, so an id follows its show and not the cell position.
        return getItem(position).getIdShowItem();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ShowHolder holder;
        // Only a fresh cell is inflated and has its views looked up; a recycled cell gets the same
        // holder back from its tag, which avoids calling findViewById again.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.catalog_grid_item, parent, false);
            holder = new ShowHolder();
            holder.poster = convertView.findViewById(R.id.iv_show_poster);
            holder.name = convertView.findViewById(R.id.tv_show_name);
            convertView.setTag(holder);
        } else {
            holder = (ShowHolder) convertView.getTag();
        }

        // The poster height is the column width times 35/24 in integer math, so a 120 px column
        // gives 120*35/24 = 175 px. Sizing is skipped while the column width is still 0 or when
        // the parent is not a GridView, and the layout's own height then stays.
        if (parent instanceof GridView && ((GridView) parent).getColumnWidth() > 0) {
            ViewGroup.LayoutParams params = holder.poster.getLayoutParams();
            params.height = ((GridView) parent).getColumnWidth() * 35 / 24;
            holder.poster.setLayoutParams(params);
        }

        CatalogueShow show = getItem(position);
        Picasso.get().load(show.getTrueImageUrl())
                .placeholder(ContextCompat.getDrawable(context, R.drawable.ic_placeholder_portrait))
                .into(holder.poster);
        // The name is also the poster's accessibility description, whether or not it is written
        // below.
        holder.poster.setContentDescription(show.getName());

        // Visibility is set in both branches, so the cell follows showNames whatever the layout's
        // default is.
        if (showNames) {
            holder.name.setVisibility(View.VISIBLE);
            holder.name.setText(getDisplayedName(show));
        } else {
            holder.name.setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * The text written under a poster when names are shown.
     */
    protected CharSequence getDisplayedName(CatalogueShow show) {
        return show.getName();
    }
}
