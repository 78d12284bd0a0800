package com.wellelia.wakanimapp.test;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Menu;
import android.view.ViewGroup;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import app.ui.fragments.SearchResultFragment;
import wakanimapp.wakanimapp.R;

/**
 * Search screen: a search box always open in the toolbar above SearchResultFragment, which
 * filters the catalogue with the box's query.
 */
public class SearchResultActivity extends WelleliaActivity {

    /**
     * Typeface of the fragment's hint texts.
     */
    public Typeface typeface;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_result);
        typeface = regularTypeface;

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // The search view must exist before the fragment's view is created, because the
        // fragment reads it there.
        SearchView searchBox = new SearchView(getSupportActionBar().getThemedContext());
        searchBox.setIconifiedByDefault(false);
        searchBox.setQueryHint(getString(R.string.search_hint));
        toolbar.addView(searchBox, new Toolbar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        setSearchView(searchBox);

        // After recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_main, new SearchResultFragment())
                    .commit();
        }
    }

    @Override
    public void onSearchViewReady(SearchView searchView) {
        searchView.requestFocus();
    }

    public SearchView getSearchView() {
        return searchView;
    }

    /**
     * The search box is the only toolbar action here, so the main menu (with its own search
     * entry) is not added.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.stay, R.anim.right_out);
    }
}
