/*
 * Binds NewsItem rows into the item_news layout, and recycled rows reuse a ViewHolder stored in
 * their tag. The title and date text come ready-made from the item. Glide loads the article image
 * into the row's ImageView and shows a square placeholder until the image arrives.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;

import wakanimapp.wakanimapp.R;

/**
 * News list adapter: image, title and date of each article. The items list is the one handed to
 * the base adapter, so callers fill it through getItems() and then call notifyDataSetChanged.
 */
public class NewsAdapter extends ArrayAdapter<NewsItem> {
    private final ArrayList<NewsItem> items;

    private static class ViewHolder {
        ImageView image;
        TextView title;
        TextView date;
    }

    public NewsAdapter(Context context, ArrayList<NewsItem> items) {
        // getView below inflates item_news itself, so the base adapter's own row building is never
        // used for this list.
        super(context, R.layout.item_news, items);
        this.items = items;
    }

    public ArrayList<NewsItem> getItems() {
        return items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        NewsItem item = items.get(position);
        View row = convertView;
        ViewHolder holder;
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(R.layout.item_news, parent, false);
            holder = new ViewHolder();
            holder.image = row.findViewById(R.id.iv_newsImage);
            holder.title = row.findViewById(R.id.tv_newsTitle);
            holder.date = row.findViewById(R.id.tv_newsDate);
            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }

        holder.title.setText(item.getTitle());
        holder.date.setText(item.getFormattedDate());
        // Loading into an ImageView that already has a Glide request replaces that request, so a
        // recycled row never receives the image meant for the row it showed before.
        Glide.with(getContext())
                .load(item.getImageUrl())
                .apply(new RequestOptions().placeholder(R.drawable.ic_placeholder_square))
                .into(holder.image);
        return row;
    }
}
