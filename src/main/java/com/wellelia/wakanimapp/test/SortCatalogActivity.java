/*
 * Lets the user pick how the catalog is sorted (alphabetic, popular, date or a genre filter) and
 * sends the choice back with setResult. The caller supplies ID_GENRE_FILTER, SORT_TYPE as an enum
 * ordinal, and GENRE_LIST. The result uses the same keys plus SORT_TITLE. The panel opens with a
 * circular reveal from the close FAB once it is first laid out. The genre button reveals a genre
 * list over the panel. The FAB first hides that list, and otherwise closes the screen with a
 * reverse reveal. Picking a sort type or genre that differs from the current one returns at once.
 */
package com.wellelia.wakanimapp.test;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.wellelia.wakanimapp.common.models.PublicGenre;

import java.util.ArrayList;

import adapters.GenreAdapter;

import util.AnimationUtil;

import wakanimapp.wakanimapp.R;

public class SortCatalogActivity extends AppCompatActivity {

    /**
     * Values travel through intents as ordinals, so reordering these constants changes what both
     * the incoming and the returned SORT_TYPE mean.
     */
    public enum SortType {
        SORT_TYPE_ALPHABETIC,
        SORT_TYPE_POPULAR,
        SORT_TYPE_DATE,
        SORT_TYPE_GENRE,
    }
    private FloatingActionButton fab;
    private View sortCatalogLayout;
    private ImageView popularButton;
    private TextView popularLabel;
    private ImageView alphabeticButton;
    private TextView alphabeticLabel;
    private ImageView dateButton;
    private TextView dateLabel;
    private ImageView genreButton;
    private TextView genreLabel;
    /**
     * -1 means no genre filter. Every non-genre choice resets it to -1.
     */
    private Integer genreFilter;
    private SortType sortType;
    private ArrayList<PublicGenre> genres;
    private ListView genreList;
    private GenreAdapter genreAdapter;
    /**
     * Starts as the generic sort_genre string and becomes the picked genre's name. It is sent back
     * as SORT_TITLE for every choice, including non-genre sorts.
     */
    private String title;


    /**
     * Turns off the window transition, because both exits either run their own reveal animation or
     * return straight to the caller.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0,0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sort_catalog);

        // Recover extras
        Intent intent = getIntent();

        genreFilter = intent.getIntExtra("ID_GENRE_FILTER", -1);
        // Defaults to the alphabetic ordinal. A supplied value must be a valid ordinal, or the
        // array index fails.
        sortType = SortType.values()[intent.getIntExtra("SORT_TYPE", SortType.SORT_TYPE_ALPHABETIC.ordinal())];
        // May be null when the caller omits GENRE_LIST; it is handed to the adapter as is.
        genres = intent.getParcelableArrayListExtra("GENRE_LIST");

        title = getString(R.string.sort_genre);

        fab = findViewById(R.id.fab_close);
        fab.setOnClickListener(new CloseClickListener());

        sortCatalogLayout = findViewById(R.id.sort_catalog_layout);
        // The reveal needs the panel's size and screen position, which are only known after the
        // first layout pass.
        sortCatalogLayout.addOnLayoutChangeListener(new RevealOnLayoutListener(sortCatalogLayout));

        alphabeticButton = findViewById(R.id.btn_sort_alphabetic);
        alphabeticLabel = findViewById(R.id.tv_sort_alphabetic);
        alphabeticButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the sort that is already active does nothing and keeps the screen open.
                if (sortType != SortType.SORT_TYPE_ALPHABETIC) {
                    selectSortType(SortType.SORT_TYPE_ALPHABETIC);

                    genreFilter = -1;

                    returnResult();
                }
            }
        });

        popularButton = findViewById(R.id.btn_sort_popular);
        popularLabel = findViewById(R.id.tv_sort_popular);
        popularButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sortType != SortType.SORT_TYPE_POPULAR) {
                    selectSortType(SortType.SORT_TYPE_POPULAR);

                    genreFilter = -1;

                    returnResult();
                }
            }
        });

        dateButton = findViewById(R.id.btn_sort_date);
        dateLabel = findViewById(R.id.tv_sort_date);
        dateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sortType != SortType.SORT_TYPE_DATE) {
                    selectSortType(SortType.SORT_TYPE_DATE);

                    genreFilter = -1;

                    returnResult();
                }
            }
        });

        genreButton = findViewById(R.id.btn_sort_genre);
        genreLabel = findViewById(R.id.tv_sort_genre);
        genreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only reveals the genre list. The genre sort is selected when a genre is tapped.
                showGenreList();
            }
        });

        if (genreAdapter == null) {
            // Create adapter only if it is not created yet
            genreAdapter = new GenreAdapter(this, genres, genreFilter);
        }

        genreList = findViewById(R.id.lv_genres);
        genreList.setAdapter(genreAdapter);
        genreList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The genre is looked up through the adapter's own list, so the position matches
                // the rows it shows.
                PublicGenre genre = genreAdapter.getGenres().get(i);

                // Tapping the genre that is already the active filter does nothing.
                if (genre != null && genreFilter != genre.getId()) {
                    selectSortType(SortType.SORT_TYPE_GENRE);

                    genreFilter = genre.getId();
                    title = genre.getName();

                    returnResult();
                }
            }
        });

        // Highlights the sort type received from the caller.
        selectSortType(sortType);
    }

    /**
     * Clears the selection and white text on all four buttons, then marks the chosen one and tints
     * its label with colorSecondary.
     */
    private void selectSortType(SortType sortType) {
        this.sortType = sortType;
        alphabeticButton.setSelected(false);
        popularButton.setSelected(false);
        dateButton.setSelected(false);
        genreButton.setSelected(false);

        alphabeticLabel.setTextColor(Color.WHITE);
        popularLabel.setTextColor(Color.WHITE);
        dateLabel.setTextColor(Color.WHITE);
        genreLabel.setTextColor(Color.WHITE);

        TextView label;
        switch (this.sortType) {
            case SORT_TYPE_ALPHABETIC:
                label = alphabeticLabel;
                alphabeticButton.setSelected(true);
                break;
            case SORT_TYPE_POPULAR:
                label = popularLabel;
                popularButton.setSelected(true);
                break;
            case SORT_TYPE_DATE:
                label = dateLabel;
                dateButton.setSelected(true);
                break;
            case SORT_TYPE_GENRE:
                label = genreLabel;
                genreButton.setSelected(true);
                break;
            default:
                label = alphabeticLabel;
                alphabeticButton.setSelected(true);
                break;
        }
        label.setTextColor(ContextCompat.getColor(this, R.color.colorSecondary));
    }

    /**
     * Finishes with RESULT_OK. Because the keys mirror the input extras, the caller can feed the
     * result back in to reopen the screen in the same state.
     */
    public void returnResult() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("ID_GENRE_FILTER", genreFilter);
        returnIntent.putExtra("SORT_TYPE", sortType.ordinal());
        returnIntent.putExtra("SORT_TITLE", title);

        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    class CloseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // While the genre list is open, the FAB acts as back and only hides the list.
            if (genreList.getVisibility() == View.VISIBLE) {
                hideGenreList();
            }
            else {
                final View layout = findViewById(R.id.sort_catalog_layout);

                int[] position = new int[2];
                int[] fabPosition = new int[2];

                layout.getLocationOnScreen(position);
                fab.getLocationOnScreen(fabPosition);

                // The reveal centre is the FAB's centre relative to the panel. For example, a FAB
                // at screen x 900 and 112 px wide, over a panel at x 0, gives cx = 900 - 0 + 56 =
                // 956.
                AnimationUtil.exitReveal(layout,
                        fabPosition[0] - position[0] + fab.getWidth() / 2,
                        fabPosition[1] - position[1] + fab.getHeight() / 2,
                        new ExitAnimationListener());
            }
        }

        class ExitAnimationListener extends AnimatorListenerAdapter {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Runs after the panel has shrunk to the FAB, and the overridden finish()
                // suppresses any further transition.
                finish();
            }
        }
    }

    public void hideGenreList(){
        // Restores the close icon, because the FAB now closes the screen again.
        AnimationUtil.setFabIcon(this, fab, R.drawable.ic_close_black);

        int[] position = new int[2];
        int[] buttonPosition = new int[2];

        // Animates only a list that is visible; otherwise only the icon changes.
        if(genreList.getVisibility() == View.VISIBLE) {
            genreList.getLocationOnScreen(position);
            genreButton.getLocationOnScreen(buttonPosition);

            AnimationUtil.hideReveal(genreList,
                    buttonPosition[0] - position[0] + genreButton.getWidth() / 2,
                    buttonPosition[1] - position[1] + genreButton.getHeight() / 2);
        }
    }

    /**
     * No visibility check is made, so a tap while the list is already open starts the reveal
     * again. The FAB switches to a back arrow to show that it now closes the list.
     */
    public void showGenreList(){

        int[] position = new int[2];
        int[] buttonPosition = new int[2];

        genreList.getLocationOnScreen(position);
        genreButton.getLocationOnScreen(buttonPosition);

        AnimationUtil.showReveal(genreList,
                buttonPosition[0] - position[0] + genreButton.getWidth() / 2,
                buttonPosition[1] - position[1] + genreButton.getHeight() / 2);

        AnimationUtil.setFabIcon(this, fab, R.drawable.ic_arrow_back);
    }

    class RevealOnLayoutListener implements View.OnLayoutChangeListener {
        final View anchor;

        RevealOnLayoutListener(View anchor) {
            this.anchor = anchor;
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // Removes itself first so that the reveal plays once, not on every later relayout.
            v.removeOnLayoutChangeListener(this);

            int[] position = new int[2];
            int[] fabPosition = new int[2];

            anchor.getLocationOnScreen(position);
            fab.getLocationOnScreen(fabPosition);

            AnimationUtil.showReveal(anchor,
                    fabPosition[0] - position[0] + fab.getWidth() / 2,
                    fabPosition[1] - position[1] + fab.getHeight() / 2);
        }
    }
}
