/*
 * Holds one RecyclerView row made of a layout, an image and three buttons (resume, watchlist,
 * actions menu). Each view is looked up once so binding code can reach it through the getters
 * without searching again.
 */
package app.home2;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import wakanimapp.wakanimapp.R;

public class ActionsViewHolder extends RecyclerView.ViewHolder {
    private LinearLayout layout;
    private ImageView image;
    private Button resumeButton, watchlistButton, actionsMenuButton;

    /**
     * The lookups assume itemView was inflated from a layout that has these ids; a missing id
     * leaves that field null, and its getter then returns null.
     */
    public ActionsViewHolder(View itemView) {
        super(itemView);
        layout = itemView.findViewById(R.id.layout);
        image = itemView.findViewById(R.id.image);
        resumeButton = itemView.findViewById(R.id.btn_resume_watching);
        watchlistButton = itemView.findViewById(R.id.btn_watchlist);
        actionsMenuButton = itemView.findViewById(R.id.btn_actions_menu);
    }

    public Button getActionsMenuButton() {
        return actionsMenuButton;
    }

    public Button getResumeButton() {
        return resumeButton;
    }

    public Button getWatchlistButton() {
        return watchlistButton;
    }

    public ImageView getImage() {
        return image;
    }

    public LinearLayout getLayout() {
        return layout;
    }
}
