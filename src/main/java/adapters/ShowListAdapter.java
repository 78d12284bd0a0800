/*
 * Adds name filtering to the poster grid: getDisplayedShows returns filteredShows in place of the
 * full list, so the count, the items and the cells all follow the latest filter result. The Filter
 * copies getShows on its worker thread and keeps each show whose lowercased name contains the
 * lowercased query. On the UI thread it then stores the query and the matches and redraws.
 * getDisplayedName sets the first match of the query in bold in each name.
 */
package adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.widget.Filter;
import android.widget.Filterable;

import com.wellelia.wakanimapp.common.models.CatalogueShow;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Search results: the posters of the shows whose name contains the query, ignoring case. A null
 * or empty query shows every show. The matched part of each name is set in bold.
 */
public class ShowListAdapter extends CatalogAdapter implements Filterable {

    private ArrayList<CatalogueShow> filteredShows = new ArrayList<>();
    private String query;
    private Filter filter;

    public ShowListAdapter(Context context, ArrayList<CatalogueShow> shows, boolean showNames) {
        super(context, shows, showNames);
        if (shows != null) {
            // Until a filter runs, the displayed list is the same object as the full list, so
            // every show is drawn.
            filteredShows = shows;
        }
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public void setFilteredShows(ArrayList<CatalogueShow> filteredShows) {
        this.filteredShows = filteredShows != null ? filteredShows : new ArrayList<CatalogueShow>();
    }

    public List<CatalogueShow> getFilteredShows() {
        return filteredShows;
    }

    @Override
    protected List<CatalogueShow> getDisplayedShows() {
        return filteredShows;
    }

    @Override
    protected CharSequence getDisplayedName(CatalogueShow show) {
        String name = show.getName();
        if (name == null || query == null || query.isEmpty()) {
            return name;
        }
        // Only the first occurrence is bolded. For name "Dark Sky" and query "sk", indexOf on
        // "dark sky" gives 5, so characters 5 to 7 (exclusive) are bold. A name that does not
        // contain the query is returned plain.
        int start = name.toLowerCase(Locale.getDefault()).indexOf(query.toLowerCase(Locale.getDefault()));
        if (start < 0) {
            return name;
        }
        SpannableString text = new SpannableString(name);
        text.setSpan(new StyleSpan(Typeface.BOLD), start, start + query.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return text;
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new NameFilter();
        }
        return filter;
    }

    private class NameFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // performFiltering runs off the UI thread, so it loops over a copy of the full list.
            List<CatalogueShow> all = new ArrayList<>(getShows());
            ArrayList<CatalogueShow> matches = new ArrayList<>();
            // A null or empty constraint keeps every show, in its original order.
            if (constraint == null || constraint.length() == 0) {
                matches.addAll(all);
            } else {
                String wanted = constraint.toString().toLowerCase(Locale.getDefault());
                for (CatalogueShow show : all) {
                    // A show whose name is null never matches a non-empty query.
                    if (show.getName() != null && show.getName().toLowerCase(Locale.getDefault()).contains(wanted)) {
                        matches.add(show);
                    }
                }
            }
            FilterResults results = new FilterResults();
            results.values = matches;
            results.count = matches.size();
            return results;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The query and the matches are stored together on the UI thread, so the bold
            // highlight and the list change in the same redraw.
            query = constraint != null ? constraint.toString() : null;
            filteredShows = (ArrayList<CatalogueShow>) results.values;
            notifyDataSetChanged();
        }
    }
}
