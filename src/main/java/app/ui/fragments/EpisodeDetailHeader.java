/*
 * A LinearLayout that inflates the episode header layout into itself and exposes the episode,
 * season and show titles and a comment count shown in parentheses. Every constructor leads to the
 * three-argument one, which stores the context and binds the child views once. The count exists
 * only as the text of its TextView, so decrementCommentCount parses that text back. The setters
 * that apply typefaces cast the stored context to WelleliaActivity, so the view must be created
 * with such an activity as its context.
 */
package app.ui.fragments;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.wellelia.wakanimapp.test.WelleliaActivity;

import wakanimapp.wakanimapp.R;

public class EpisodeDetailHeader extends LinearLayout {

    private Context context;

    private LinearLayout llTopTitle;
    private TextView tvTitleEp;
    private TextView tvTitleSeason;
    private TextView tvTitleShow;

    private TextView tvCommentsCount;
    private ImageView ivCommentsFilter;

    private ImageView ivAuthorAvatar;
    private TextView tvSimpleComment;

    public EpisodeDetailHeader(Context context) {
        this(context, null);
    }

    public EpisodeDetailHeader(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EpisodeDetailHeader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initViews();
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.episode_detail_header, this);

        llTopTitle = findViewById(R.id.ll_top_title);

        tvTitleEp = findViewById(R.id.tv_titleEp);

        tvTitleSeason = findViewById(R.id.tv_titleSeason);

        tvTitleShow = findViewById(R.id.tv_titleShow);

        tvCommentsCount = findViewById(R.id.tv_commentsCount);

        ivCommentsFilter = findViewById(R.id.iv_comments_filter);
        // The filter icon is set as the image view's background drawable, not as its image source.
        ivCommentsFilter.setBackground(ContextCompat.getDrawable(context, R.drawable.ic_filter_list_24dp));

        ivAuthorAvatar = findViewById(R.id.iv_authorAvatarSimpleComment);

        tvSimpleComment = findViewById(R.id.tv_simpleComment);
    }

    public void clearCommentCount() {
        // Resets the text to "(0)" as well as hiding it, so a later decrement parses a valid
        // number.
        tvCommentsCount.setText("(0)");
        tvCommentsCount.setVisibility(View.GONE);
    }

    public void decrementCommentCount() {
        // Strips the parentheses and parses the rest, for example "(3)" gives 3, then 2, then
        // "(2)". Text that is not a plain integer throws NumberFormatException.
        String currentCount = tvCommentsCount.getText().toString().replace("(", "").replace(")","");
        Integer currentCountInt = Integer.parseInt(currentCount);

        Integer newCount = currentCountInt - 1;
        // At zero or below only the visibility changes and the old text stays. For example, "(1)"
        // is hidden but still reads "(1)", and "(0)" gives -1 and is hidden.
        if (newCount <= 0) {
            tvCommentsCount.setVisibility(View.GONE);
        } else {
            tvCommentsCount.setText("(" + Integer.toString(currentCountInt - 1) + ")");
            tvCommentsCount.setVisibility(View.VISIBLE);
            tvCommentsCount.setTypeface(((WelleliaActivity)context).regularTypeface);
        }
    }

    public ImageView getIvAuthorAvatarSimpleComment() {
        return ivAuthorAvatar;
    }

    public ImageView getIvCommentsFilter() {
        return ivCommentsFilter;
    }

    public LinearLayout getLlTopTitle() {
        return llTopTitle;
    }

    public TextView getTvSimpleComment() {
        return tvSimpleComment;
    }

    /**
     * The caller's text is wrapped in parentheses as given. The view is shown again, which
     * reverses an earlier clear or hide.
     */
    public void setCommentCountText(String commentCountText) {
        tvCommentsCount.setText("(" + commentCountText + ")");
        tvCommentsCount.setVisibility(View.VISIBLE);
        tvCommentsCount.setTypeface(((WelleliaActivity)context).regularTypeface);
    }

    /**
     * These setters only replace the stored reference. They do not add or move any view in the
     * layout.
     */
    public void setIvCommentsFilter(ImageView ivCommentsFilter) {
        this.ivCommentsFilter = ivCommentsFilter;
    }

    public void setLlTopTitle(LinearLayout llTopTitle) {
        this.llTopTitle = llTopTitle;
    }

    public void setTitleEpText(String titleEpText) {
        tvTitleEp.setText(titleEpText);
        tvTitleEp.setTypeface(((WelleliaActivity)context).regularTypeface);
    }

    public void setTitleSeasonText(String titleSeasonText) {
        tvTitleSeason.setText(titleSeasonText);
        tvTitleSeason.setTypeface(((WelleliaActivity)context).regularTypeface);
    }

    public void setTitleShowText(String titleShowText) {
        tvTitleShow.setText(titleShowText);
        // The show title uses the medium typeface, while the episode and season titles use the
        // regular one.
        tvTitleShow.setTypeface(((WelleliaActivity)context).mediumTypeface);
    }
}
