package com.wellelia.wakanimapp.test;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import app.ui.fragments.NewsArticleFragment;

import wakanimapp.wakanimapp.R;

/**
 * Shows one news article. NewsArticleFragment reads the launch extras "id" (int), "article" (the
 * HTML body) and "title" from this activity's intent, so they are not copied into arguments.
 */
public class NewsArticleActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_news_article);

        // After recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.content_main, new NewsArticleFragment());
            fragmentTransaction.commit();
        }
    }

    /**
     * Called by NewsArticleFragment when it builds its view: the toolbar becomes the action bar,
     * with an up arrow, so the title the fragment sets right after shows in it.
     */
    public void onArticleViewCreated() {
        if (getSupportActionBar() == null) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
        }
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        Drawable upArrow = ContextCompat.getDrawable(this, R.drawable.ic_arrow_back);
        upArrow.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        actionBar.setHomeAsUpIndicator(upArrow);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Mirrors the left_in / stay animation the news list opens this screen with.
        overridePendingTransition(R.anim.stay, R.anim.right_out);
    }
}
