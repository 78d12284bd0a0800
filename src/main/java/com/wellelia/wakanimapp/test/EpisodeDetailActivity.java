package com.wellelia.wakanimapp.test;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.FragmentTransaction;

import app.ui.fragments.CommentsFragment2;
import app.ui.fragments.EpisodeDetailFragment;
import app.ui.fragments.RepliesFragment;

import callbacks.EpisodeCallback;

import wakanimapp.wakanimapp.R;

/**
 * Hosts EpisodeDetailFragment (the episode, its watch button and its comments). The launch extras
 * (episodeId, episodePlaytime, episodeDuration, episodeTags, episodeHaveFree, episodeHaveSVOD and
 * optionally userHasBought) are handed to the fragment unchanged as its arguments. The layout
 * holds the views the fragment looks up in its activity: appbar, toolbar, iv_header, btn_watchep
 * and v_keyboardOverlayCommentsFrag.
 */
public class EpisodeDetailActivity extends ToolbarActivity {

    private EpisodeDetailFragment detailFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_episode_detail);

        setUpToolbar();

        // After recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            detailFragment = new EpisodeDetailFragment();
            detailFragment.setArguments(getIntent().getExtras());

            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            fragmentTransaction.replace(R.id.content_main, detailFragment);
            fragmentTransaction.commit();
        } else {
            detailFragment = (EpisodeDetailFragment) getSupportFragmentManager().findFragmentById(R.id.content_main);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.episode_detail, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        int id = menuItem.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (id == R.id.action_update) {
            if (detailFragment != null) {
                // Disabled while the episode reloads, so repeated taps do not stack requests.
                menuItem.setEnabled(false);
                detailFragment.loadEpisode(new EpisodeCallback() {
                    @Override
                    public void onComplete() {
                        menuItem.setEnabled(true);
                    }
                });
            }
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Back first closes an open replies form or the replies themselves, then an open comment form,
     * and only then leaves the screen.
     */
    @Override
    public void onBackPressed() {
        if (detailFragment != null) {
            RepliesFragment replies = detailFragment.getListener();
            if (replies != null) {
                if (replies.isInputVisible()) {
                    replies.resetInput();
                } else {
                    replies.closeFragment();
                }
                return;
            }
            CommentsFragment2 comments = detailFragment.getCommentsFragment();
            if (comments != null && comments.isInputFormOpen()) {
                comments.hideInputForm();
                return;
            }
        }
        finish();
        overridePendingTransition(R.anim.stay, R.anim.right_out);
    }
}
