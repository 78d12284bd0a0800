/*
 * Adapts downloaded shows for a ListView. Each row shows the show title, an episode count with the
 * downloaded size, a status label and a thumbnail. The size and status text come from
 * DownloadTextFormatter, which reads the downloader's records on every bind. Selection is kept by
 * position in a SparseBooleanArray, apart from the list, and every selection change redraws all
 * rows.
 */
package app.downloads.notify;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.wellelia.wakanimapp.common.models.DownloadsShow;
import com.wellelia.wakanimapp.test.WelleliaActivity;
import com.wellelia.wakanimapp.test.downloads.ImageDownloader;
import com.wellelia.wakanimapp.test.downloads.WakaDownloader;

import java.util.ArrayList;

import wakanimapp.wakanimapp.R;

public class ShowAdapter extends ArrayAdapter<DownloadsShow> {

    /**
     * Only true entries are stored, so an absent key means the show is not selected.
     */
    private SparseBooleanArray selectedShows;

    /**
     * The same list given to the ArrayAdapter, so edits to it change what is shown.
     */
    private ArrayList<DownloadsShow> shows;

    public ShowAdapter(Context context, ArrayList<DownloadsShow> shows) {
        super(context, R.layout.item_downloads_show, shows);
        this.shows = shows;
        this.selectedShows = new SparseBooleanArray();
    }

    /**
     * Returns the live list rather than a copy.
     */
    public ArrayList<DownloadsShow> getShows() {
        return shows;
    }

    public SparseBooleanArray getSelectedShows() {
        return selectedShows;
    }

    /**
     * Replaces the map instead of clearing it, so references returned earlier by getSelectedShows
     * keep the old selection.
     */
    public void clearSelection() {
        selectedShows = new SparseBooleanArray();
        notifyDataSetChanged();
    }

    /**
     * Stores only true entries, so the default of false returned by get matches an unselected
     * show.
     */
    public void setShowSelected(int position, boolean selected) {
        if (selected) {
            selectedShows.put(position, selected);
        } else {
            selectedShows.delete(position);
        }
        notifyDataSetChanged();
    }

    public void toggleShow(int position) {
        // Flips the selection at position; the first toggle on an untouched position selects it.
        boolean selected = !selectedShows.get(position);
        setShowSelected(position, selected);
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows.
        return shows == null || shows.isEmpty() ? 0 : shows.size();
    }


    /**
     * Caches row views on the row's tag so a recycled row skips the view lookups.
     */
    public class ShowViewHolder {
        public TextView titleView;
        public TextView episodeCountView;
        public TextView statusView;
        public ImageView thumbnailView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        WakaDownloader downloader = WakaDownloader.getInstance();

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_downloads_show, parent, false);
        }

        final DownloadsShow show = getItem(position);
        ShowViewHolder holder = (ShowViewHolder) convertView.getTag();

        if (holder == null) {
            holder = new ShowViewHolder();

            // clickable view
            FrameLayout layout = convertView.findViewById(R.id.layout_downloads_show);

            holder.titleView = convertView.findViewById(R.id.tv_title);
            holder.episodeCountView = convertView.findViewById(R.id.tv_nb_ep);
            holder.statusView = convertView.findViewById(R.id.tv_status);
            holder.thumbnailView = convertView.findViewById(R.id.iv_img);
            ImageView arrow = convertView.findViewById(R.id.iv_arrow);

            convertView.setTag(holder);
        }

        // downloaded size
        String downloadSize = DownloadTextFormatter.formatDownloadedSize(getContext(), show);

        // The size text is empty when nothing is downloaded, and the separator is then left out.
        if (downloadSize.length() > 0) {
            // e.g. "15 episodes | 5,67 GB"
            downloadSize = " | " + downloadSize;
        }
        // The count includes every id in the show's list, even ids without a download record, and
        // is used both to pick the plural form and as its argument.
        holder.episodeCountView.setText(getContext().getResources().getQuantityString(R.plurals.nb_episode,
                show.getDownloadsEpisodesIdList().size(),
                show.getDownloadsEpisodesIdList().size()) + downloadSize);


        // set show title
        holder.titleView.setText(show.getTitle());
        // The context must be a WelleliaActivity; the cast supplies the medium typeface.
        holder.titleView.setTypeface(((WelleliaActivity) getContext()).mediumTypeface);

        String textForStatus = DownloadTextFormatter.getShowStatusText((WelleliaActivity) getContext(), show.getId());

        // The status text is empty when no episode is queued, downloading or failed, and the view
        // is then hidden.
        if (textForStatus.length() <= 0) {
            holder.statusView.setVisibility(View.GONE);
        } else {
            holder.statusView.setVisibility(View.VISIBLE);
        }
        holder.statusView.setText(textForStatus);

        // set image
        ImageDownloader imageDownloader = new ImageDownloader(getContext());
        // A new ImageDownloader loads the thumbnail on each bind; when the bitmap is null, the
        // portrait placeholder is shown.
        Bitmap imageBitmap = imageDownloader.loadBitmap(getContext(), show.getImageFileName());

        if (imageBitmap != null) {
            holder.thumbnailView.setImageBitmap(imageBitmap);
        } else {
            holder.thumbnailView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_placeholder_portrait));
        }

        return convertView;
    }
}
