package app.home2;

import android.view.View;
import android.widget.TextView;

import androidx.media.R;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Holder for a row that shows only a title text.
 */
public class TitleViewHolder extends RecyclerView.ViewHolder {
    private TextView title;

    public TitleViewHolder(View itemView) {
        super(itemView);
        // The id comes from androidx.media's R, so the item layout must use that id.
        title = itemView.findViewById(R.id.title);
    }

    public TextView getTitle() {
        return title;
    }
}
