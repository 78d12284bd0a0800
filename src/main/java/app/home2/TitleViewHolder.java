/*
 * Holds a section title row and exposes its single text view so binding code can set the heading
 * text.
 */
package app.home2;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import wakanimapp.wakanimapp.R;

public class TitleViewHolder extends RecyclerView.ViewHolder {
    private TextView title;

    public TitleViewHolder(View itemView) {
        super(itemView);
        title = itemView.findViewById(R.id.title);
    }

    public TextView getTitle() {
        return title;
    }
}
