/*
 * Lists PublicGenre rows, each with the genre name and its show count, and recycled rows reuse a
 * holder kept in the view tag. The selected genre id is fixed when the adapter is built, so moving
 * the highlight means building a new adapter. A null genre list is replaced by an empty one.
 */
package adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.wellelia.wakanimapp.common.models.PublicGenre;

import java.util.ArrayList;
import java.util.List;

import wakanimapp.wakanimapp.R;

/**
 * Genre rows of the sort screen: the genre name and how many shows carry it. The row of the genre
 * currently filtered on is drawn in the accent colour.
 */
public class GenreAdapter extends BaseAdapter {

    private final Context context;
    private final ArrayList<PublicGenre> genres;
    /**
     * Null means no genre is selected, and every row is then drawn white.
     */
    private final Integer selectedGenreId;

    private static class GenreHolder {
        TextView name;
        TextView quantity;
    }

    public GenreAdapter(Context context, ArrayList<PublicGenre> genres, Integer selectedGenreId) {
        this.context = context;
        this.genres = genres != null ? genres : new ArrayList<PublicGenre>();
        this.selectedGenreId = selectedGenreId;
    }

    public List<PublicGenre> getGenres() {
        return genres;
    }

    @Override
    public int getCount() {
        return genres.size();
    }

    @Override
    public PublicGenre getItem(int position) {
        return genres.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The genre id is the row id.
        return genres.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GenreHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.genre_list_item, parent, false);
            holder = new GenreHolder();
            holder.name = convertView.findViewById(R.id.tv_genre_name);
            holder.quantity = convertView.findViewById(R.id.tv_genre_quantity);
            convertView.setTag(holder);
        } else {
            holder = (GenreHolder) convertView.getTag();
        }

        PublicGenre genre = genres.get(position);
        holder.name.setText(genre.getName());
        // Passing a string here keeps setText from reading the count as a string resource id.
        holder.quantity.setText(String.valueOf(genre.getQuantity()));

        int color = selectedGenreId != null && selectedGenreId == genre.getId()
                ? ContextCompat.getColor(context, R.color.colorSecondary) : Color.WHITE;
        // Both views get a colour on every bind, so a recycled row that was highlighted goes back
        // to white.
        holder.name.setTextColor(color);
        holder.quantity.setTextColor(color);
        return convertView;
    }
}
