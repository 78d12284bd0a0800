/*
 * Opens the article screen for a tapped news row. It copies the id, HTML article and title of the
 * adapter item at the tapped position into intent extras, which NewsArticleFragment reads, and
 * starts the activity with a slide-in animation.
 */
package app.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import androidx.fragment.app.FragmentActivity;

import com.wellelia.wakanimapp.test.NewsArticleActivity;

import wakanimapp.wakanimapp.R;

class NewsItemClickListener implements AdapterView.OnItemClickListener {

    final NewsResponseCallback callback;

    NewsItemClickListener(NewsResponseCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        new Bundle();
        Intent reportIntent = new Intent(callback.newsFragment.getContext(), NewsArticleActivity.class);
        // The position indexes the adapter's current items, so the list must not change between
        // the tap and these reads.
        reportIntent.putExtra("id", callback.newsFragment.newsAdapter.getItems().get(position).getId());
        reportIntent.putExtra("article", callback.newsFragment.newsAdapter.getItems().get(position).getArticle());
        reportIntent.putExtra("title", callback.newsFragment.newsAdapter.getItems().get(position).getTitle());

        FragmentActivity activity = (FragmentActivity) callback.newsFragment.getContext();
        activity.startActivity(reportIntent);
        activity.overridePendingTransition(R.anim.left_in, R.anim.stay);

    }
}
