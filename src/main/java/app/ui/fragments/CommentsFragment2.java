/*
 * A CommentsFragment subclass that keeps the parent's view creation and view setup unchanged and
 * adds one behaviour: each time it resumes, after the parent's own resume work, it logs an
 * episode-comments view with the analytics tracker.
 */
package app.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.wellelia.wakanimapp.test.tools.AnalyticsTracker;

public class CommentsFragment2 extends CommentsFragment {
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        AnalyticsTracker.logEpisodesCommentsViewed();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
