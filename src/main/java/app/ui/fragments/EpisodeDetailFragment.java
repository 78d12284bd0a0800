/*
 * Shows one episode's detail screen. It loads the episode through the web client, binds the header
 * image, titles and watch button, and hosts a CommentsFragment2 child for the episode's comments.
 * onCreateView gathers views from its own layout and from the host activity, reads starting values
 * from the arguments and attaches the comments child. onResume takes the episode values from the
 * activity's intent extras and starts a load through fetchEpisode. The nested EpisodeLoadCallback
 * then overwrites the episode fields and shows either the content or an error, a dialog or a
 * toast.
 */
package app.ui.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.appbar.AppBarLayout;
import com.squareup.picasso.Picasso;
import com.wellelia.wakanimapp.common.models.CatalogueEpisodeItemExtendedInformation;
import com.wellelia.wakanimapp.common.models.Tags;
import com.wellelia.wakanimapp.common.models.User;
import com.wellelia.wakanimapp.test.WelleliaActivity;
import com.wellelia.wakanimapp.test.tools.AnalyticsTracker;
import com.wellelia.wakanimapp.test.welleliaWebclient.ResultCallback;
import com.wellelia.wakanimapp.test.welleliaWebclient.WelleliaWebClient;

import app.dialogs.DialogHelper;
import com.squareup.picasso.Callback;
import callbacks.EpisodeCallback;
import toasts.ToastManager;
import util.NetworkUtils;

import java.util.ArrayList;

import wakanimapp.wakanimapp.R;

public class EpisodeDetailFragment extends Fragment implements RepliesHost {

    /**
     * The replies fragment registered through setRepliesListener. A tap on the keyboard overlay
     * resets its input, and nothing happens when it is null.
     */
    private RepliesFragment listener;
    DialogHelper dialogHelper;

    private Activity activity;
    private Toolbar toolbar;
    /**
     * Found in the host activity's layout, not this fragment's, so it can be null. Both overlay
     * methods and the click listener check for that.
     */
    private View keyboardOverlay;

    /**
     * These three purchase flags come only from the fragment arguments and decide whether the
     * watch button plays or shows the subscription dialog.
     */
    private boolean userHasBought;
    private boolean episodeHaveFree;
    private boolean episodeHaveSVOD;

    WelleliaWebClient webClient;

    ImageView headerImage;

    Button watchButton;
    CommentsFragment2 commentsFragment;

    /**
     * Zero means no episode. The arguments set it in onCreateView, the intent extras replace it in
     * onResume, and a successful load replaces it again.
     */
    int episodeId;
    int episodePlaytime;
    int episodeDuration;
    ArrayList<Tags> episodeTags;

    FrameLayout commentsContainer;

    LinearLayout emptyLayout;
    LottieAnimationView loaderView;
    TextView emptyMessage;
    Button tryAgainButton;

    public CommentsFragment2 getCommentsFragment() {
        return commentsFragment;
    }

    public RepliesFragment getListener() {
        return listener;
    }

    /**
     * Shows the toolbar again when the overlay is hidden. The toolbar is only touched when the
     * overlay was found.
     */
    public void hideKeyboardOverlay() {
        if (keyboardOverlay != null) {
            keyboardOverlay.setVisibility(View.GONE);
            toolbar.setVisibility(View.VISIBLE);
        }
    }

    public void setListener(RepliesFragment listener) {
        this.listener = listener;
    }

    /**
     * Swaps the toolbar for the overlay while replies are open, so a tap outside the reply input
     * lands on the overlay.
     */
    public void showKeyboardOverlay() {
        if (keyboardOverlay != null) {
            keyboardOverlay.setVisibility(View.VISIBLE);
            toolbar.setVisibility(View.GONE);
        }
    }

    @Override
    public void setRepliesListener(RepliesFragment repliesFragment) {
        setListener(repliesFragment);
    }

    @Override
    public void onRepliesShown() {
        showKeyboardOverlay();
    }

    @Override
    public void onRepliesHidden() {
        hideKeyboardOverlay();
    }

    /**
     * Loads as a first attempt. After a failure that is neither a bad request nor a geo
     * restriction, the callback then shows a retry dialog instead of a toast.
     */
    public void loadEpisode(EpisodeCallback callback){
        fetchEpisode(callback, false);
    }

    /**
     * Needs the views assigned in onCreateView. It first resets the screen to the loading state;
     * the result handler later reveals either the content or the error controls. Every path ends
     * in exactly one onComplete for this call.
     */
    public void fetchEpisode(EpisodeCallback callback, boolean isRetry)
    {
        // Loading state: the empty layout holds only the spinning loader, and the watch button and
        // comments are hidden until a load succeeds.
        emptyLayout.setVisibility(View.VISIBLE);
        watchButton.setVisibility(View.GONE);
        commentsContainer.setVisibility(View.GONE);
        loaderView.setVisibility(View.VISIBLE);
        emptyMessage.setVisibility(View.GONE);
        tryAgainButton.setVisibility(View.GONE);

        // Offline: the message is set now, but the loader is swapped for the message and retry
        // button only after 1000 ms. The callback completes at once and does not wait for that
        // delay.
        if (!NetworkUtils.isNetworkAvailable(getActivity())) {
            if(emptyMessage != null)
                emptyMessage.setText(getString(R.string.user_in_offline_mode));

            new Handler().postDelayed(new Runnable() {

                @Override

                public void run() {
                    // The delayed runnable can run after the host activity has started finishing,
                    // so the views are only changed while it is alive.
                    if(getActivity() != null && !getActivity().isFinishing()) {
                        loaderView.setVisibility(View.GONE);
                        emptyMessage.setVisibility(View.VISIBLE);
                        tryAgainButton.setVisibility(View.VISIBLE);
                    }
                }

            }, 1000L);
            callback.onComplete();
            return;
        }

        // Sets the generic error text before the request. Every failure path in onResult shows
        // this message with the retry button.
        if(emptyMessage != null)
            emptyMessage.setText(getString(R.string.message_wellelia_call_error));

        // With no episode id no request is made. The callback completes and the screen keeps the
        // loading state set above.
        if (episodeId != 0) {
            webClient.getEpisode(episodeId, new EpisodeLoadCallback(this, isRetry, callback));
        }
        else
        {
            callback.onComplete();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Request code 20 reloads the episode while the fragment is still attached to an
            // activity, and the empty callback ignores completion.
            case 20:
                if (getActivity() != null) {
                    loadEpisode(new EpisodeCallback() {
                        @Override
                        public void onComplete() { }
                    });
                }
                break;
            case 600:
                if (resultCode == Activity.RESULT_OK) {
                    data.getExtras();
                }
                break;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.episode_detail_fragment, container, false);

        Bundle args = getArguments();
        activity = getActivity();
        // Resets the episode values first, so missing arguments leave zero ids and no tags.
        episodeId = 0;
        episodePlaytime = 0;
        episodeDuration = 0;
        episodeTags = null;

        dialogHelper = new DialogHelper(getActivity());
        // Takes the host's shared web client. The cast throws ClassCastException if the host is
        // not a WelleliaActivity.
        webClient = ((WelleliaActivity) getActivity()).webClient;

        headerImage = activity.findViewById(R.id.iv_header);

        keyboardOverlay = activity.findViewById(R.id.v_keyboardOverlayCommentsFrag);
        toolbar = activity.findViewById(R.id.toolbar);

        // Gives the app bar a Behavior if it has none, then attaches a drag callback that always
        // refuses. The user can no longer drag the app bar directly. The cast needs the app bar to
        // sit inside a CoordinatorLayout.
        AppBarLayout appBarLayout = activity.findViewById(R.id.appbar);
        if (appBarLayout != null) {
            CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
            if (layoutParams.getBehavior() == null) {
                layoutParams.setBehavior(new AppBarLayout.Behavior());
            }
            AppBarLayout.Behavior behavior = (AppBarLayout.Behavior) layoutParams.getBehavior();
            behavior.setDragCallback(new AppBarLayout.Behavior.DragCallback() {
                @Override
                public boolean canDrag(@NonNull AppBarLayout appBarLayout) {
                    return false;
                }
            });
        }

        emptyLayout = rootView.findViewById(R.id.ll_empty);
        emptyMessage = rootView.findViewById(R.id.tv_message_empty);
        loaderView = rootView.findViewById(R.id.lav_loader_empty);
        tryAgainButton = rootView.findViewById(R.id.bt_empty_try_again);
        commentsContainer = rootView.findViewById(R.id.fl_comments_fragments);

        // Retry passes isRetry true, so a later general failure only shows a short toast instead
        // of another dialog.
        tryAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fetchEpisode(new EpisodeCallback() {
                    @Override
                    public void onComplete() {

                    }
                }, true);
            }
        });

        if (keyboardOverlay != null) {
            // Tapping the overlay closes the comment input form and resets the reply input,
            // whichever of the two exist.
            keyboardOverlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (commentsFragment != null) {
                        commentsFragment.hideInputForm();
                    }
                    if (listener != null) {
                        listener.resetInput();
                    }
                }
            });
        }

        // The watch button belongs to the activity's layout, so its visibility and listener
        // outlive this fragment's own views.
        watchButton = getActivity().findViewById(R.id.btn_watchep);

        if (args != null) {
            // Each key falls back to 0, null or false when it is absent.
            episodeId = args.getInt("episodeId", 0);
            episodePlaytime = args.getInt("episodePlaytime", 0);
            episodeDuration = args.getInt("episodeDuration", 0);
            episodeTags = args.getParcelableArrayList("episodeTags");
            userHasBought = args.getBoolean("userHasBought", false);
            episodeHaveFree = args.getBoolean("episodeHaveFree", false);
            episodeHaveSVOD = args.getBoolean("episodeHaveSVOD", false);
        }

        if (episodeId == 0) {
            watchButton.setVisibility(View.GONE);
        }

        watchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Looks up the current user by the web client's user id. The result can be null,
                // and null counts as having no SVOD account.
                User user = ((WelleliaActivity)activity).userManager.getUser(((WelleliaActivity)activity).webClient.getUserId());
                // Playback is refused only when all four conditions fail. For example, an
                // SVOD-only episode that is not free and not bought, watched by a user without a
                // valid SVOD account, gets the plan dialog.
                if ((user != null && user.isAccountValidSVOD()) || (userHasBought) || (episodeHaveFree) || (!episodeHaveSVOD)) {
                    ((WelleliaActivity)activity).playEpisode(activity, episodeId, episodePlaytime, episodeDuration, episodeTags, userHasBought, episodeHaveFree, episodeHaveSVOD);
                } else {
                    // The subscription dialog is only built while the host activity is alive.
                    if(getActivity() != null && !getActivity().isFinishing()) {
                        DialogHelper.createMessageDialogWithPositive(
                                activity,
                                getString(R.string.free_title_plan),
                                getString(R.string.svod_only_text_dialog),
                                getString(R.string.sub_plan_cta_no_trial),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Positive button: logs a subscribe click tagged
                                        // "episode_detail" and opens the plan screen, unless the
                                        // activity is finishing.
                                        if (!activity.isFinishing()) {
                                            AnalyticsTracker.logSubscribeBtnClick("episode_detail");
                                            WelleliaActivity.openChoosePlanScreen(getActivity());
                                        }
                                    }
                                },
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }
                        ).show();
                    }
                }
            }
        });

        Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_play_arrow_white_24dp);
        watchButton.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);

        // The comments child gets the episode id under "idItem". The id can still be 0 here, so
        // onResume and onResult later set it again with setItemId.
        Bundle dataBundle = new Bundle();
        dataBundle.putInt("idItem", episodeId);
        commentsFragment = new CommentsFragment2();
        commentsFragment.setArguments(dataBundle);

        // Each view creation builds a new comments fragment and replaces whatever child was in the
        // container.
        getChildFragmentManager().beginTransaction().replace(R.id.fl_comments_fragments, commentsFragment).commit();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The intent extras replace the argument values for the id, playtime, duration and tags.
        // The purchase flags are not read again here.
        Bundle bundle = getActivity().getIntent().getExtras();

        episodeId = bundle.getInt("episodeId", 0);
        episodePlaytime = bundle.getInt("episodePlaytime", 0);
        episodeDuration = bundle.getInt("episodeDuration", 0);
        episodeTags = bundle.getParcelableArrayList("episodeTags");

        if (episodeId == 0) {
            watchButton.setVisibility(View.GONE);
        } else {
            // Points the comments child at the new id before the load, so it already targets the
            // right episode.
            if (commentsFragment != null) {
                commentsFragment.setItemId(episodeId);
            }
            watchButton.setVisibility(View.VISIBLE);
        }

        // Every resume starts a full reload, including the loading state.
        loadEpisode(new EpisodeCallback() {
            @Override
            public void onComplete() {

            }
        });
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Carries the retry flag and the caller's callback through the asynchronous request. The
     * fragment is held explicitly so the nested dialog listeners can reach it.
     */
    class EpisodeLoadCallback implements ResultCallback {
        final EpisodeDetailFragment fragment;
        final boolean isRetry;
        final EpisodeCallback callback;

        EpisodeLoadCallback(EpisodeDetailFragment fragment, boolean isRetry, EpisodeCallback callback) {
            this.fragment = fragment;
            this.isRetry = isRetry;
            this.callback = callback;
        }

        @Override
        public void onResult(WelleliaWebClient.ResultCode resultCode, String message, String body) {
            // Views are only touched while the activity is alive, but onComplete below is still
            // called on every result.
            if (fragment.getActivity() != null && !fragment.getActivity().isFinishing()) {
                // The error controls become the default. Only a parsed OK response with the
                // network available hides the empty layout.
                fragment.loaderView.setVisibility(View.GONE);
                fragment.emptyMessage.setVisibility(View.VISIBLE);
                fragment.tryAgainButton.setVisibility(View.VISIBLE);

                if (resultCode == WelleliaWebClient.ResultCode.OK) {
                    if (fragment.getActivity() != null && fragment.getContext() != null) {
                        DialogHelper dialogHelper = fragment.dialogHelper;

                        // An OK response shows the content only if the network is still up.
                        // Otherwise the error layout stays, although parsing and binding below
                        // still run.
                        if (NetworkUtils.isNetworkAvailable(fragment.getActivity())) {
                            fragment.emptyLayout.setVisibility(View.GONE);
                            fragment.watchButton.setVisibility(View.VISIBLE);
                            fragment.commentsContainer.setVisibility(View.VISIBLE);
                        }

                        // A parse or binding failure brings the error layout back, with its
                        // message and retry button.
                        try {
                            // Parses the body with the web client's Gson. A null body or malformed
                            // JSON throws, and the catch restores the error layout.
                            CatalogueEpisodeItemExtendedInformation episode = fragment.webClient.gson.fromJson(
                                    body.toString(), CatalogueEpisodeItemExtendedInformation.class);

                            // Loads the episode image into the activity's header with a portrait
                            // placeholder. Both Picasso callbacks do nothing, so load errors are
                            // not reported.
                            Picasso.get()
                                    .load(episode.getTrueImageUrl())
                                    .placeholder(ContextCompat.getDrawable(fragment.getActivity(), R.drawable.ic_placeholder_portrait))
                                    .into(fragment.headerImage, new Callback() {
                                        @Override
                                        public void onSuccess() {

                                        }

                                        @Override
                                        public void onError(Exception e) {

                                        }
                                    });

                            // Replaces the fragment's episode values, so the watch button plays
                            // the episode the server returned.
                            fragment.episodeId = episode.getId();
                            fragment.episodePlaytime = episode.getPlayTime();
                            fragment.episodeDuration = episode.getDuration();
                            fragment.episodeTags = episode.getTags();

                            // A zero id from the server hides the watch button and skips the
                            // comments update.
                            if (fragment.episodeId == 0) {
                                fragment.watchButton.setVisibility(View.GONE);
                            } else {
                                // Sets the comments id before refreshPosts so the posts load for
                                // this episode, then fills the header titles. A null season or
                                // show throws here, and the catch handles it.
                                if (fragment.commentsFragment != null) {
                                    fragment.commentsFragment.setItemId(fragment.episodeId);
                                    fragment.commentsFragment.refreshPosts();
                                    fragment.commentsFragment.getHeaderView().setTitleEpText(episode.getTitle());
                                    fragment.commentsFragment.getHeaderView().setTitleSeasonText(episode.getSeason().getName());
                                    fragment.commentsFragment.getHeaderView().setTitleShowText(episode.getShow().getName());
                                }
                                fragment.watchButton.setVisibility(View.VISIBLE);
                            }

                            AnalyticsTracker.logEpisodeViewed(episode.getId(),
                                                              episode.getSeason().getIdSeason(),
                                                              episode.getShow().getIdShowItem(),
                                                              episode.getTitle(),
                                                              episode.getSeason().getName(),
                                                              episode.getShow().getName());

                        } catch (Exception e) {
                            // Puts the screen back in the error state, with the message and retry
                            // button made visible above.
                            fragment.emptyLayout.setVisibility(View.VISIBLE);
                            fragment.watchButton.setVisibility(View.GONE);
                            fragment.commentsContainer.setVisibility(View.GONE);
                            if (e.getLocalizedMessage() != null) {
                                Log.e("EpisodeDetailFragment", e.getLocalizedMessage());
                            }
                        }
                    }
                } else if (resultCode != WelleliaWebClient.ResultCode.NETWORK_BAD_REQUEST) {
                    // Geo-restricted: the dialog's button closes the whole activity.
                    if (resultCode == WelleliaWebClient.ResultCode.NETWORK_IS_GEORESTRICTED) {
                        if (fragment.getActivity() != null && !fragment.getActivity().isFinishing()) {
                            AlertDialog.Builder alertDialog =
                                DialogHelper.createGeoRestrictedDialog(fragment.getActivity(),
                                                                       new GeoRestrictedExitListener(this));
                            alertDialog.show();
                        }
                    } else if (isRetry) {
                        ToastManager.getInstance().show(
                                fragment.getContext(),
                                fragment.getContext().getResources().getString(R.string.data_not_refresh_problem),
                                Toast.LENGTH_SHORT);
                    } else if (fragment.getActivity() != null && !fragment.getActivity().isFinishing()) {
                        // A failed first load offers a retry dialog. Retry starts a fresh
                        // first-attempt load, and the other button closes the activity.
                        AlertDialog.Builder alertDialog = DialogHelper.createRetryDialog(
                                fragment.getActivity(),
                                new RetryClickListener(this),
                                new DismissAndFinishListener(this));
                        alertDialog.show();
                    }
                }
            }
            // Runs on every result, even when the activity is gone, so the caller always learns
            // that this request ended.
            this.callback.onComplete();
        }

        /**
         * Reuses the owner's callback, so the caller's onComplete runs once for the failed request
         * and again when the new load ends.
         */
        class RetryClickListener implements DialogInterface.OnClickListener {
            final EpisodeLoadCallback owner;
            RetryClickListener(EpisodeLoadCallback owner) {
                this.owner = owner;
            }

            @Override
            public void onClick(DialogInterface dialog, int which) {
                this.owner.fragment.loadEpisode(this.owner.callback);
                dialog.dismiss();
            }
        }

        /**
         * Dismisses the dialog, then finishes the host activity if the fragment is still attached.
         */
        class DismissAndFinishListener implements DialogInterface.OnClickListener {
            final EpisodeLoadCallback owner;
            DismissAndFinishListener(EpisodeLoadCallback owner) {
                this.owner = owner;
            }

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (this.owner.fragment.getActivity() != null) {
                    this.owner.fragment.getActivity().finish();
                }
            }
        }

        /**
         * Behaves like DismissAndFinishListener, but backs the geo-restriction dialog.
         */
        class GeoRestrictedExitListener implements DialogInterface.OnClickListener {
            final EpisodeLoadCallback owner;
            GeoRestrictedExitListener(EpisodeLoadCallback owner) {
                this.owner = owner;
            }

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (this.owner.fragment.getActivity() != null) {
                    this.owner.fragment.getActivity().finish();
                }
            }
        }
    }
}
