/*
 * Reuses CommentsFragment to show the comments of one news item. onCreate reads the id and title
 * from the arguments, points the discussion at the NEWS target with that id and starts loading
 * posts. onCreateView places the title in the header and hides the header's top row. Each resume
 * logs a news comments view.
 */
package app.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.wellelia.wakanimapp.test.tools.AnalyticsTracker;
import com.wellelia.wakanimapp.test.welleliaWebclient.WelleliaWebClient;

public class NewsDetailFragment  extends CommentsFragment {

    private int newsId;
    private String title;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        // Without arguments, no target or id is set, no posts load and the title stays null.
        if (bundle != null) {
            newsId = bundle.getInt("id");
            title = bundle.getString("title");

            // The target is set before the id and the refresh, so refreshPosts loads news comments
            // rather than another type.
            setDiscussionType(WelleliaWebClient.CommentTarget.NEWS);
            setItemId(newsId);

            refreshPosts();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // The news title goes into the header's show-title text view, and the row holding it is
        // hidden.
        getHeaderView().setTitleShowText(title);
        getHeaderView().getLlTopTitle().setVisibility(View.GONE);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        AnalyticsTracker.logCommentsViewed(WelleliaWebClient.CommentTarget.NEWS);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
