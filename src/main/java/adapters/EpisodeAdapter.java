/*
 * Draws the agenda as one mixed list in which each item's getType decides between a day header row
 * and an episode row. Reporting two view types makes ListView recycle each row only into a row of
 * the same kind. A convertView handed to a header is therefore a header row, and one handed to an
 * episode carries an EpisodeHolder tag. Header rows are disabled, so only episodes respond to
 * taps.
 */
package adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import wakanimapp.wakanimapp.R;

/**
 * Agenda list adapter: day headers (DateHeaderItem) followed by that day's episodes
 * (EpisodeListItem). The items list is the one handed to the base adapter, so callers fill it
 * through getItems() and then call notifyDataSetChanged.
 */
public class EpisodeAdapter extends ArrayAdapter<ListItem> {
    private final ArrayList<ListItem> items;

    private static class EpisodeHolder {
        TextView showName;
        TextView episodeTitle;
        TextView time;
        TextView tags;
    }

    public EpisodeAdapter(Context context, ArrayList<ListItem> items) {
        super(context, 0, items);
        this.items = items;
    }

    public ArrayList<ListItem> getItems() {
        return items;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Any type other than TYPE_EPISODE maps to view type 1, the header layout, which matches
        // the header branch of getView.
        return items.get(position).getType() == ListItem.TYPE_EPISODE ? 0 : 1;
    }

    @Override
    public boolean isEnabled(int position) {
        // Only episode rows can be tapped.
        return items.get(position).getType() == ListItem.TYPE_EPISODE;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ListItem item = items.get(position);
        LayoutInflater inflater = LayoutInflater.from(getContext());

        // Headers keep no holder, so the day view is looked up on each bind. A non-episode item
        // that is not a DateHeaderItem gets an empty label.
        if (item.getType() != ListItem.TYPE_EPISODE) {
            View row = convertView != null ? convertView
                    : inflater.inflate(R.layout.item_diary_header, parent, false);
            TextView dayView = row.findViewById(R.id.tv_diaryDay);
            dayView.setText(item instanceof DateHeaderItem ? ((DateHeaderItem) item).getDay() : "");
            return row;
        }

        // Any item that reports TYPE_EPISODE must be an EpisodeListItem, or this cast throws.
        EpisodeListItem episode = (EpisodeListItem) item;
        View row = convertView;
        EpisodeHolder holder;
        if (row == null) {
            row = inflater.inflate(R.layout.item_diary_episode, parent, false);
            holder = new EpisodeHolder();
            holder.showName = row.findViewById(R.id.tv_diaryShowName);
            holder.episodeTitle = row.findViewById(R.id.tv_diaryEpisodeTitle);
            holder.time = row.findViewById(R.id.tv_diaryTime);
            holder.tags = row.findViewById(R.id.tv_diaryTags);
            row.setTag(holder);
        } else {
            holder = (EpisodeHolder) row.getTag();
        }

        holder.showName.setText(episode.getShowName());
        holder.episodeTitle.setText(episode.getEpisodeTitle());
        holder.time.setText(episode.getTime());
        // The tags are joined with a middle dot, so [A, B] shows as "A · B". A null or empty list
        // hides the line, and a recycled row that had tags loses them.
        if (episode.getTagList() != null && !episode.getTagList().isEmpty()) {
            holder.tags.setVisibility(View.VISIBLE);
            holder.tags.setText(TextUtils.join(" · ", episode.getTagList()));
        } else {
            holder.tags.setVisibility(View.GONE);
        }
        return row;
    }
}
