/*
 * Shows one item's comment thread in a pull-to-refresh list with a load-more footer, and posts,
 * replies, quotes, edits and deletes through a bottom input form. refreshPosts and the sort menu
 * call fetchDiscussion, whose DiscussionLoadCallback fills the adapter list and stores
 * discussionId, currentPosts and nextPage. The footer then calls fetchReplies, whose
 * ReplyPageLoadCallback appends later pages for that discussionId. Per-action fields (postId,
 * addCommentType, spoilerLevel, editing, selectedPosition) are filled by setters or click handlers
 * before showInputForm or deleteComment, read by submitComment and the server callbacks, and reset
 * by hideInputForm. The host activity must be a WelleliaActivity, which supplies the web client
 * and user manager.
 */
package app.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.appbar.AppBarLayout;
import com.google.gson.GsonBuilder;
import com.wellelia.wakanimapp.common.adapter.GsonUTCDateAdapter;
import com.wellelia.wakanimapp.common.models.PublicDiscussionPost;
import com.wellelia.wakanimapp.common.models.SpoilerLevel;
import com.wellelia.wakanimapp.common.models.User;
import com.wellelia.wakanimapp.common.models.V2CommentAction;
import com.wellelia.wakanimapp.test.WelleliaActivity;
import com.wellelia.wakanimapp.test.override.ExtendedEditText;
import com.wellelia.wakanimapp.test.tools.AnalyticsTracker;
import com.wellelia.wakanimapp.test.welleliaWebclient.ResultCallback;
import com.wellelia.wakanimapp.test.welleliaWebclient.WelleliaWebClient;

import app.comments.CommentsAdapter;
import app.dialogs.DialogHelper;

import in.srain.cube.views.loadmore.LoadMoreListViewContainer;
import in.srain.cube.views.ptr.PtrClassicFrameLayout;

import java.util.ArrayList;
import java.util.Date;

import in.srain.cube.views.loadmore.LoadMoreContainer;
import in.srain.cube.views.loadmore.LoadMoreHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.loadmore.LoadMoreDefaultFooterView;
import in.srain.cube.views.ptr.PtrClassicDefaultHeader;

import toasts.ToastManager;

import wakanimapp.wakanimapp.R;

public class CommentsFragment extends Fragment {
    /**
     * Posts from the most recent successful page load. The load callbacks and the cancel listeners
     * read its size to tell the load-more footer whether another page may follow: ten or more
     * posts means yes.
     */
    ArrayList<PublicDiscussionPost> currentPosts;
    /**
     * List handed to RepliesFragment after a reply or quote succeeds, with the new reply appended.
     * It starts empty in onCreate and setReplies replaces it with the caller's list.
     */
    private ArrayList<PublicDiscussionPost> replies;

    /**
     * Host activity captured in onCreate; onCreateView uses it for the user manager lookup.
     */
    private Activity activity;
    /**
     * Server id of the loaded discussion, written by DiscussionLoadCallback. It stays 0 until the
     * first successful load, and fetchReplies makes no request while it is 0.
     */
    int discussionId;
    /**
     * Id of the commented item. At 0, fetchDiscussion makes no request. onCreate fills it from the
     * "idItem" argument only if setItemId has not already set it.
     */
    private int itemId = 0;
    /**
     * Post targeted by an edit, delete, reply or quote. The header's comment field sets it to
     * discussionId, setPostId sets it otherwise, and hideInputForm resets it to 0.
     */
    private int postId;
    LoadMoreListViewContainer loadMoreContainer;
    /**
     * Page index the load-more footer requests next. Each successful load sets it to the loaded
     * page plus one, so after a refresh of page 0 the footer asks for page 1.
     */
    int nextPage;
    PtrClassicFrameLayout refreshLayout;
    PtrClassicDefaultHeader refreshHeader;
    CommentsAdapter adapter;
    /**
     * List header holding the comment count, the new-comment field and the sort filter button. It
     * is created in onCreateView and also updated by the load callbacks.
     */
    EpisodeDetailHeader headerView;
    private ImageView filterButton;
    /**
     * Target kind sent with getComments and addComment; onCreate sets it to EPISODES and
     * setDiscussionType can change it.
     */
    private WelleliaWebClient.CommentTarget discussionType;
    private boolean inputFormOpen;
    private AppBarLayout appBar;
    private LinearLayout spoilerContainer, inputForm;
    private ArrayList<TextView> spoilerViews;
    private View keyboardOverlay;
    private ListView commentsList;
    private ExtendedEditText commentInput;
    private com.wellelia.wakanimapp.test.override.ImageView authorAvatar;
    private ImageButton sendButton;
    private WelleliaWebClient webClient;
    /**
     * Sort order sent with every load: 0 for top comments, 1 for recent, as chosen in the filter
     * menu.
     */
    private int sortMode;
    /**
     * Spoiler level sent with a new or edited comment, taken from the tapped chip's tag (0 to 4 or
     * 9000). It is reset to 0 when the form closes.
     */
    private int spoilerLevel;
    /**
     * Ordinal of V2CommentAction.AddCommentType. None posts a top-level comment on itemId; any
     * other type posts against postId and then opens the replies view.
     */
    private int addCommentType;
    /**
     * When true, submitComment edits postId instead of adding a comment, and showInputForm
     * highlights the chip for the post's current spoiler level.
     */
    private boolean editing;
    /**
     * Index into the adapter's comment list that is replaced or removed after an edit, delete or
     * returned activity result. It goes back to 0 once the action ends.
     */
    private int selectedPosition;

    public CommentsFragment() {
        // Required empty public constructor
    }

    /**
     * Entry point used by DiscussionRetryListener to load the failed page again; it delegates with
     * refresh false.
     */
    final void loadPosts(Integer page) {
        fetchDiscussion(page, false);
    }

    /**
     * Requests the item's discussion with the current sortMode. The page is not sent to the
     * server: DiscussionLoadCallback uses it to decide whether to clear the list (page 0) and to
     * compute nextPage, and uses refresh to choose a toast over a retry dialog on failure.
     */
    private void fetchDiscussion(Integer page, boolean refresh) {
        // With no item id set (0), no request is made at all.
        if (itemId != 0) {
            // Only a refresh reloads the discussion
            if (!refresh) {
                return;
            }
            // The client is read from the host activity at call time, so the fragment must be
            // attached to a WelleliaActivity.
            final WelleliaWebClient client =
                    ((WelleliaActivity) getActivity()).webClient;
            client.getComments(discussionType, itemId, sortMode, new DiscussionLoadCallback(this, refresh, page, client));
        }
    }

    /**
     * Entry point used by ReplyRetryListener. It passes refresh false, so a repeated failure shows
     * the retry dialog rather than a toast.
     */
    final void loadReplies(Integer page, Integer parentId) {
        fetchReplies(page, parentId, false);
    }

    /**
     * Requests one page of posts of the already loaded discussion with the current sortMode;
     * parentId is forwarded as given, and the load-more footer passes -1. ReplyPageLoadCallback
     * appends the results.
     */
    private void fetchReplies(Integer page, Integer parentId, boolean refresh) {
        // discussionId is only known after a discussion load succeeds, so an earlier load-more
        // request does nothing.
        if (this.discussionId > 0) {
            ((WelleliaActivity) getActivity()).webClient.getCommentsPage(this.discussionId, page, sortMode, parentId, new ReplyPageLoadCallback(this, refresh, page, parentId));
        }
    }

    /**
     * Sends the form's text either as an edit of postId (when editing) or as a new comment, reply
     * or quote, together with spoilerLevel. The send click handler disables the button before
     * calling this. Each callback either closes the form, shows a dialog, or, on a bad request,
     * re-enables send so the user can try again. The retry dialogs call this method again, reading
     * the form state, which is still filled at that point.
     */
    private void submitComment() {

        if (editing) {

            AnalyticsTracker.logComment("modify");

            webClient.
                    editComment(postId, commentInput.getText().toString(), "", spoilerLevel, new ResultCallback() {
                        @Override
                        public void onResult(WelleliaWebClient.ResultCode code, String message, String errorBody) {
                            // The response can arrive after the user has left. Without a live
                            // activity, the getActivity() calls below would fail.
                            if (getActivity() == null || getActivity().isFinishing()) {
                                return;
                            }

                            if (code != WelleliaWebClient.ResultCode.OK) {
                                // A bad request is dropped without a message, and the form stays
                                // open with its text and send enabled again.
                                if (code != WelleliaWebClient.ResultCode.NETWORK_BAD_REQUEST) {
                                    AlertDialog.Builder dialog;
                                    // A geo-restricted result shows a dialog whose button closes
                                    // the host activity.
                                    if (code == WelleliaWebClient.ResultCode.NETWORK_IS_GEORESTRICTED) {
                                        dialog = DialogHelper.createGeoRestrictedDialog(getActivity(), (dialog1, id) -> {
                                            dialog1.dismiss();
                                            getActivity().finish();
                                        });
                                    } else if (code == WelleliaWebClient.ResultCode.NETWORK_FORBIDDEN) {
                                        // A forbidden result makes the whole list read-only and
                                        // closes the form. It returns before dialog.show() because
                                        // no dialog was built.
                                        if (adapter != null) {
                                            adapter.setReadOnly(true);
                                            adapter.notifyDataSetChanged();
                                        }
                                        hideInputForm();
                                        ToastManager.getInstance().show(getActivity(), getActivity().getResources().getString(R.string.have_been_muted), Toast.LENGTH_LONG);
                                        return;
                                    } else if (code == WelleliaWebClient.ResultCode.NETWORK_NOCONTENT) {
                                        // No content means the edited post is gone, so its row at
                                        // selectedPosition is removed rather than updated.
                                        if (adapter != null && adapter.getComments() != null) {
                                            adapter.getComments().remove(selectedPosition);
                                        }
                                        adapter.notifyDataSetChanged();
                                        hideInputForm();
                                        ToastManager.getInstance().show(getActivity(), getActivity().getResources().getString(R.string.discussion_not_found_not_exist), Toast.LENGTH_LONG);
                                        return;
                                    } else {
                                        // Retry re-runs submitComment with the text still in the
                                        // form; cancel closes the form and discards the text.
                                        dialog = DialogHelper.createRetryDialog(getActivity(), (dialog12, which) -> {
                                            submitComment();
                                            dialog12.dismiss();
                                        }, (dialog13, id) -> {
                                            dialog13.dismiss();
                                            hideInputForm();
                                        });
                                    }
                                    dialog.show();
                                } else {
                                    sendButton.setEnabled(true);
                                }
                            } else {
                                // On success, the third callback argument carries the response
                                // JSON, which is parsed with the client's gson into the updated
                                // post.
                                PublicDiscussionPost responseComment = webClient.gson.fromJson(errorBody.toString(),
                                        PublicDiscussionPost.class);

                                // update local data
                                if (responseComment != null) {
                                    if (adapter != null && adapter.getComments() != null) {
                                        // The edited row is replaced in place at selectedPosition,
                                        // which must have been set before the form opened.
                                        adapter.getComments().set(selectedPosition, responseComment);
                                    }
                                }
                                adapter.notifyDataSetChanged();
                                hideInputForm();
                                ToastManager.getInstance().show(getActivity(), getActivity().getResources().getString(R.string.comment_modified_ok), Toast.LENGTH_SHORT);

                            }
                        }
                    });
        }
        else {
            // Chooses the analytics label from addCommentType; any type other than Reply or Quote
            // is logged as a plain comment.
            if (addCommentType != V2CommentAction.AddCommentType.None.ordinal()) {
                if (addCommentType == V2CommentAction.AddCommentType.Reply.ordinal()) {
                    AnalyticsTracker.logComment("reply");
                }
                else if (addCommentType == V2CommentAction.AddCommentType.Quote.ordinal()) {
                    AnalyticsTracker.logComment("quote");
                }
                else {
                    AnalyticsTracker.logComment("addComment");
                }
            }
            else {
                AnalyticsTracker.logComment("addComment");
            }

            // A top-level comment (None) is posted on itemId; a reply or quote is posted on
            // postId.
            webClient.
                    addComment(addCommentType == V2CommentAction.AddCommentType.None.ordinal() ? itemId : postId,
                            commentInput.getText().toString(), addCommentType, discussionType, spoilerLevel, new ResultCallback() {
                        @Override
                        public void onResult(WelleliaWebClient.ResultCode code, String message, String errorBody) {
                            if (getActivity() == null || getActivity().isFinishing()) {
                                return;
                            }

                            if (code != WelleliaWebClient.ResultCode.OK) {
                                if (code != WelleliaWebClient.ResultCode.NETWORK_BAD_REQUEST) {
                                    AlertDialog.Builder dialog;
                                    if (code == WelleliaWebClient.ResultCode.NETWORK_IS_GEORESTRICTED) {
                                        dialog = DialogHelper.createGeoRestrictedDialog(getActivity(), (dialog1, id) -> {
                                            dialog1.dismiss();
                                            getActivity().finish();
                                        });
                                    } else if (code == WelleliaWebClient.ResultCode.NETWORK_FORBIDDEN) {
                                        // Same handling as for the edit: the list turns read-only
                                        // and the form closes without a dialog.
                                        if (adapter != null) {
                                            adapter.setReadOnly(true);
                                            adapter.notifyDataSetChanged();
                                        }
                                        hideInputForm();
                                        ToastManager.getInstance().show(getActivity(), getActivity().getResources().getString(R.string.have_been_muted), Toast.LENGTH_LONG);
                                        return;
                                    } else {
                                        // Retry re-sends using the current form state; cancel
                                        // closes the form.
                                        dialog = DialogHelper.createRetryDialog(getActivity(), (dialog12, which) -> {
                                            submitComment();
                                            dialog12.dismiss();
                                        }, (dialog13, id) -> {
                                            dialog13.dismiss();
                                            hideInputForm();
                                        });
                                    }
                                    dialog.show();
                                } else {
                                    sendButton.setEnabled(true);
                                }
                            } else {
                                // This response is parsed with a fresh Gson that has
                                // GsonUTCDateAdapter registered for Date fields, not with the
                                // client's gson.
                                PublicDiscussionPost responseComment =  new GsonBuilder()
                                        .registerTypeAdapter(Date.class, new GsonUTCDateAdapter())
                                        .create().fromJson(errorBody.toString(),
                                                PublicDiscussionPost.class);


                                // A top-level comment is inserted at the top of the visible list;
                                // a reply or quote instead opens the replies view containing it.
                                if (addCommentType == V2CommentAction.AddCommentType.None.ordinal()) {
                                    // update local data & notify
                                    if (responseComment != null) {
                                        if (adapter != null && adapter.getComments() != null) {
                                            // The count comes from the discussion embedded in the
                                            // response, so the header shows the server's total
                                            // rather than a local increment.
                                            headerView.setCommentCountText(responseComment.getDiscussion().getTotalDiscussionPostCount().toString());
                                            // top
                                            adapter.getComments().add(0, responseComment);
                                        }
                                    }
                                    adapter.notifyDataSetChanged();
                                }
                                else {
                                    // open the replies fragment with the new reply
                                    Bundle bundle = new Bundle();
                                    // Argument keys read by RepliesFragment. idDiscussionParent is
                                    // the post that was replied to or quoted.
                                    bundle.putInt("idItem", getItemId());
                                    bundle.putInt("idDiscussionParent", postId);
                                    bundle.putInt("currentDiscussionPostId", getDiscussionId());
                                    if (responseComment != null) {
                                        // Appends to the list given to setReplies (or the empty
                                        // one from onCreate), so the replies view opens with the
                                        // new reply included.
                                        replies.add(responseComment);
                                    }
                                    bundle.putParcelableArrayList("repliesList", replies);
                                    RepliesFragment currentFragment = new RepliesFragment();
                                    currentFragment.setArguments(bundle);
                                    FragmentTransaction transaction;

                                    // Inside an EpisodeDetailFragment, the replies view goes into
                                    // that parent's child container and is registered as its
                                    // listener. Otherwise it is added over the activity's main
                                    // content.
                                    if (getParentFragment() != null && getParentFragment() instanceof EpisodeDetailFragment) {
                                        ((EpisodeDetailFragment) getParentFragment()).setListener(currentFragment);
                                        transaction = getParentFragment().getChildFragmentManager().beginTransaction();
                                        transaction.setCustomAnimations(R.anim.pull_down, R.anim.stay);
                                        transaction.add(R.id.fl_comments_fragments, currentFragment);
                                    } else {
                                        transaction = getActivity().getSupportFragmentManager().beginTransaction();
                                        transaction.setCustomAnimations(R.anim.pull_down, R.anim.stay);
                                        transaction.add(R.id.content_main, currentFragment);
                                    }
                                    transaction.commit();
                                }
                                // Runs for both branches, so the per-action state is cleared once
                                // the post succeeds.
                                hideInputForm();
                            }
                        }
                    });
        }
    }

    public int getDiscussionId() {
        return discussionId;
    }

    public EpisodeDetailHeader getHeaderView() {
        return headerView;
    }

    public int getItemId() {
        return itemId;
    }

    //methods to manage the input form
    public void hideInputForm() {
        // Reset input form state vars
        if (getActivity() != null) {

            if (appBar != null) {
                // Re-expands the app bar that showInputForm collapsed; this is skipped when the
                // activity layout has no app bar.
                appBar.setExpanded(true, true);
            }

            DialogHelper.hideKeyboard(getActivity());
            inputFormOpen = false;
            commentInput.clearFocus();
            commentInput.setText("");
            commentInput.setHint("");
            spoilerLevel = 0;
            postId = 0;
            addCommentType = 0;
            selectedPosition = 0;
            editing = false;

            // Highlights only the first chip, which onCreateView builds for level 0, to match the
            // reset spoilerLevel.
            if (spoilerViews != null && spoilerViews.size() > 0) {
                int i = 0;
                for (TextView txtView : spoilerViews) {
                    if (i == 0) {
                        txtView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorSecondary));
                        txtView.setTextColor(Color.WHITE);
                    } else {
                        txtView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.transparent));
                        txtView.setTextColor(Color.BLACK);
                    }
                    i++;
                }
            }

            keyboardOverlay.setVisibility(View.GONE);
            inputForm.setVisibility(View.GONE);
            // Send ends disabled and hidden. showInputForm re-enables it, and the text watcher
            // shows it again once text is typed.
            sendButton.setEnabled(false);
            sendButton.setVisibility(View.GONE);

            final Fragment parentFragment = getParentFragment();
            // An EpisodeDetailFragment parent keeps its own overlay, which must be hidden together
            // with this one.
            if (parentFragment != null) {
                if (parentFragment instanceof EpisodeDetailFragment) {
                    ((EpisodeDetailFragment) parentFragment).hideKeyboardOverlay();
                }
            }
        }
    }

    public boolean isInputFormOpen() {
        return inputFormOpen;
    }

    /**
     * Reloads page 0 with refresh true: the callback clears the list before adding posts, and a
     * failure shows a toast instead of a retry dialog. Pull-to-refresh and the sort menu both call
     * this.
     */
    public void refreshPosts() {
        fetchDiscussion(0, true);
    }

    /**
     * Deletes postId on the server. On success it removes the row at selectedPosition and
     * decrements the header count, so both fields must be set before the call. A bad-request
     * result changes nothing.
     */
    public void deleteComment() {

        AnalyticsTracker.logComment("remove");

        webClient.deleteComment(postId, new ResultCallback() {
            @Override
            public void onResult(WelleliaWebClient.ResultCode code, String message, String jsonErr) {
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }

                if (code != WelleliaWebClient.ResultCode.OK) {
                    if (code != WelleliaWebClient.ResultCode.NETWORK_BAD_REQUEST) {
                        AlertDialog.Builder dialog;
                        if (code == WelleliaWebClient.ResultCode.NETWORK_IS_GEORESTRICTED) {
                            dialog = DialogHelper.createGeoRestrictedDialog(getActivity(), (dialog1, id) -> {
                                dialog1.dismiss();
                                getActivity().finish();
                            });
                        } else if (code == WelleliaWebClient.ResultCode.NETWORK_NOTMODIFIED) {
                            // Not modified is treated as the post being already gone: the row is
                            // removed and a not-found toast is shown.
                            if (adapter != null && adapter.getComments() != null) {
                                adapter.getComments().remove(selectedPosition);
                            }
                            adapter.notifyDataSetChanged();
                            ToastManager.getInstance().show(getActivity(), getActivity().getResources().getString(R.string.discussion_not_found_not_exist), Toast.LENGTH_LONG);
                            return;

                        } else {
                            // Retry runs deleteComment again with the same postId; cancel only
                            // resets selectedPosition.
                            dialog = DialogHelper.createRetryDialog(getActivity(), (dialog12, which) -> {
                                deleteComment();
                                dialog12.dismiss();
                            }, (dialog13, id) -> {
                                dialog13.dismiss();
                                selectedPosition = 0;
                            });
                        }
                        dialog.show();
                    }
                } else {
                    // update local data
                    if (adapter != null && adapter.getComments() != null) {
                        adapter.getComments().remove(selectedPosition);
                        adapter.notifyDataSetChanged();
                        if (headerView != null) {
                            headerView.decrementCommentCount();
                        }
                    }
                    selectedPosition = 0;
                    ToastManager.getInstance().show(getActivity(), getActivity().getResources().getString(R.string.comment_deleted_ok), Toast.LENGTH_SHORT);
                }

            }
        });

    }

    /**
     * The setters below prime the per-action state before showInputForm or deleteComment;
     * hideInputForm puts these fields back to their defaults.
     */
    public void setAddCommentType(int type) {
        this.addCommentType = type;
    }

    public void setPostId(int id) {
        this.postId = id;
    }

    public void setItemId(int id) {
        this.itemId = id;
    }

    public void setDiscussionType(WelleliaWebClient.CommentTarget type) {
        this.discussionType = type;
    }

    public void setInputFormOpen(boolean inputFormOpen) {
        this.inputFormOpen = inputFormOpen;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    /**
     * Keeps the given list itself, and the reply-success path in submitComment appends to it.
     */
    public void setReplies(ArrayList<PublicDiscussionPost> replies) {
        this.replies = replies;
    }

    public void setSpoilerLevel(int spoilerLevel) {
        this.spoilerLevel = spoilerLevel;
    }

    public void setEditing(boolean editing) {
        this.editing = editing;
    }

    /**
     * Opens the form prefilled with previousContent and hint. editing and spoilerLevel must
     * already be set, because the chip highlight is chosen here from them. It does nothing unless
     * the fragment is added.
     */
    public void showInputForm(String previousContent, String hint) {

        if (isAdded()) {

            if (appBar != null) {
                // Collapses the app bar to make room for the form; hideInputForm expands it again.
                appBar.setExpanded(false, true);
            }

            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(getActivity().getCurrentFocus(), InputMethodManager.SHOW_IMPLICIT);
            keyboardOverlay.setVisibility(View.VISIBLE);
            inputForm.setVisibility(View.VISIBLE);

            final Fragment parentFragment = getParentFragment();
            if (parentFragment != null) {
                if (parentFragment instanceof EpisodeDetailFragment) {
                    ((EpisodeDetailFragment) parentFragment).showKeyboardOverlay();
                }
            }

            inputFormOpen = true;
            // Re-enables send, which hideInputForm and the send click left disabled.
            sendButton.setEnabled(true);
            commentInput.requestFocus();
            commentInput.setText(previousContent);
            commentInput.setHint(hint);

            // highlight the spoiler level of the edited comment
            if (editing) {
                if (spoilerViews != null && spoilerViews.size() > 0) {
                    for (TextView txtView : spoilerViews) {
                        // Each chip's tag holds its level, unboxed here for comparison. For
                        // example, editing a post with spoilerLevel 3 highlights the chip tagged 3
                        // and clears all the others.
                        if (txtView.getTag() != null && (Integer) txtView.getTag() == spoilerLevel) {
                            txtView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorSecondary));
                            txtView.setTextColor(Color.WHITE);
                        } else {
                            txtView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.transparent));
                            txtView.setTextColor(Color.BLACK);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Replace the selected post with the returned one
        if (requestCode == 600 && resultCode == Activity.RESULT_OK) {
            PublicDiscussionPost discussionPost = data.getExtras().getParcelable("discussionPost");
            if (discussionPost != null) {
                if (adapter != null && adapter.getComments() != null) {
                    adapter.getComments().set(selectedPosition, discussionPost);
                }
            }
            adapter.notifyDataSetChanged();
            ToastManager.getInstance().show(getActivity(), getActivity().getResources().getString(R.string.data_not_refresh_problem), Toast.LENGTH_SHORT);
        }
        selectedPosition = 0;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        discussionType = WelleliaWebClient.CommentTarget.EPISODES;
        inputFormOpen = false;
        sortMode = 0;
        discussionId = 0;
        spoilerLevel = 0;
        postId = 0;
        addCommentType = 0;
        selectedPosition = 0;
        editing = false;
        replies = new ArrayList<>();

        new DialogHelper(activity);
        webClient = ((WelleliaActivity) getActivity()).webClient;
        Bundle bundle = this.getArguments();
        // An itemId set through setItemId before onCreate takes precedence over the "idItem"
        // argument.
        if (bundle != null && itemId == 0) {
            itemId = bundle.getInt("idItem", 0);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Defines the xml file for the fragment
        View content = inflater.inflate(R.layout.comments_fragment, container, false);

        // Looked up in the activity's layout, not in this fragment's view. It may be null, in
        // which case expand and collapse are skipped.
        appBar = getActivity().findViewById(R.id.appbar);

        // Reads the client again if onCreate could not obtain it.
        if (webClient == null && getActivity() != null && !getActivity().isFinishing()) {
            webClient = ((WelleliaActivity) getActivity()).webClient;
        }

        // Setup vars
        final User currentUser = ((WelleliaActivity) activity).userManager.getUser(webClient.getUserId());
        refreshLayout = content.findViewById(R.id.rotate_header_grid_view_frame_comments);

        refreshHeader = new PtrClassicDefaultHeader(getContext());
        refreshLayout.setHeaderView(refreshHeader);
        refreshLayout.addPtrUIHandler(refreshHeader);
        refreshHeader.setLastUpdateTimeRelateObject(this);

        refreshLayout.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                refreshPosts();
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Pull-down is allowed only when the comment list is scrolled to its top. The
                // check uses commentsList rather than the content argument.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, commentsList, header);
            }
        });

        refreshLayout.setResistance(1.7f);
        refreshLayout.setRatioOfHeaderHeightToRefresh(1.2f);
        refreshLayout.setDurationToClose(200);
        refreshLayout.setDurationToCloseHeader(1000);
        refreshLayout.setPullToRefresh(false);
        refreshLayout.setKeepHeaderWhenRefresh(true);
        refreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
            }
        }, 100);

        commentsList = content.findViewById(R.id.lv_comments);
        headerView = new EpisodeDetailHeader(getActivity());
        // The header is added before setAdapter further down, because older ListView versions
        // reject headers added after an adapter is set.
        commentsList.addHeaderView(headerView);

        headerView.getTvSimpleComment().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The header field starts a new top-level comment: its hint becomes the form hint,
                // and postId is set to discussionId with type None.
                if (v instanceof TextView) {
                    showInputForm("", ((TextView) v).getHint().toString());
                    addCommentType = V2CommentAction.AddCommentType.None.ordinal();
                    postId = discussionId;
                    editing = false;
                }
            }
        });

        filterButton = headerView.getIvCommentsFilter();

        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PopupMenu popup = new PopupMenu(getActivity(), filterButton);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.comments_filter, popup.getMenu());

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Top maps to 0 and recent to 1, and any other item falls back to 0. The
                        // refresh then reloads page 0 in the new order.
                        if (item.getItemId() == R.id.filter_top_comments) {
                            sortMode = 0;
                        } else if (item.getItemId() == R.id.filter_recent_comments) {
                            sortMode = 1;
                        }
                        else {
                            sortMode = 0;
                        }
                        refreshPosts();
                        return true;
                    }
                });

                popup.show(); //showing popup menu

            }
        });

        // Setup load more view
        LoadMoreDefaultFooterView footerView = new LoadMoreDefaultFooterView(getContext());
        loadMoreContainer = content.findViewById(R.id.load_more_list_view_container_comments);
        loadMoreContainer.setLoadMoreView(footerView);
        loadMoreContainer.setLoadMoreUIHandler(footerView);

        adapter = new CommentsAdapter(getActivity(), getContext(), this, new ArrayList<>(), currentUser);
        commentsList.setAdapter(adapter);

        loadMoreContainer.setLoadMoreHandler(new LoadMoreHandler() {
            @Override
            public void onLoadMore(LoadMoreContainer eventContainer) {
                // Requests nextPage with parentId -1 and refresh true. Since nextPage is at least
                // 1 after a load, the list is appended to rather than cleared, and a failure only
                // shows a toast.
                fetchReplies(nextPage, -1, true);
            }
        });

        // Handle add comment
        inputForm = content.findViewById(R.id.ll_commentsInputForm);

        spoilerContainer = content.findViewById(R.id.ll_spoilerLevelContainer);
        // Spoiler choices in display order; each one's value is what gets sent as spoilerLevel.
        ArrayList<SpoilerLevel> spoilers = new ArrayList<>();
        spoilers.add(new SpoilerLevel(getActivity().getResources().getString(R.string.comments_spoiler_none), 0));
        spoilers.add(new SpoilerLevel(getActivity().getResources().getString(R.string.comments_spoiler_other), 1));
        spoilers.add(new SpoilerLevel(getActivity().getResources().getString(R.string.comments_spoiler_anime), 2));
        spoilers.add(new SpoilerLevel(getActivity().getResources().getString(R.string.comments_spoiler_manga), 3));
        spoilers.add(new SpoilerLevel(getActivity().getResources().getString(R.string.comments_spoiler_theory), 4));
        spoilers.add(new SpoilerLevel(getActivity().getResources().getString(R.string.comments_spoiler_over9000), 9000));

        int i = 0;
        spoilerViews = new ArrayList<>();
        for (SpoilerLevel sp : spoilers) {
            LinearLayout currentSpoilerContainer = (LinearLayout) inflater.inflate(R.layout.item_spoiler_level, null);
            // Both the row and its text view carry the level as their tag. The click handler reads
            // the row's tag, and the highlight loops compare the text views' tags.
            currentSpoilerContainer.setTag(sp.getValue());

            TextView currentTextView = currentSpoilerContainer.findViewById(R.id.tv_spoilerLevelTxt);
            currentTextView.setTag(sp.getValue());
            currentTextView.setText(sp.getName());

            currentSpoilerContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (spoilerViews != null && spoilerViews.size() > 0) {
                        TextView t = view.findViewById(R.id.tv_spoilerLevelTxt);
                        for (TextView txtView : spoilerViews) {
                            // Clears the highlight on every chip except the tapped one, then
                            // highlights the tapped row's text and stores its level.
                            if (txtView.getTag() != view.getTag()) {
                                txtView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.transparent));
                                txtView.setTextColor(Color.BLACK);
                            }
                        }
                        t.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorSecondary));
                        t.setTextColor(Color.WHITE);
                    }
                    spoilerLevel = (int) view.getTag();
                }
            });

            // The first chip (level 0) starts highlighted, matching the initial spoilerLevel, and
            // has no leading divider.
            if (i == 0) {
                currentSpoilerContainer.findViewById(R.id.divider).setVisibility(View.GONE);
                currentTextView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorSecondary));
                currentTextView.setTextColor(Color.WHITE);
            }
            spoilerViews.add(currentTextView);

            spoilerContainer.addView(currentSpoilerContainer);
            i++;
        }

        authorAvatar = content.findViewById(R.id.iv_authorAvatarForm);
        // The avatar shows only when the user manager returned the signed-in user; otherwise it is
        // hidden.
        if (currentUser != null) {
            authorAvatar.setVisibility(View.VISIBLE);
            RequestOptions requestOptions = new RequestOptions()
                    .placeholder(R.drawable.ic_placeholder_square)
                    .priority(Priority.HIGH);
            Glide.with(getContext())
                    .load(currentUser.getAvatar100())
                    .apply(requestOptions)
                    .into(authorAvatar);
        }
        else {
            authorAvatar.setVisibility(View.GONE);
        }

        sendButton = content.findViewById(R.id.ib_send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabled at once so that further taps do nothing until the callback re-enables
                // it. Empty text just closes the form.
                sendButton.setEnabled(false);
                if (commentInput.getText().length() > 0) {
                    submitComment();
                } else {
                    hideInputForm();
                }
            }
        });
        sendButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.ic_send));

        commentInput = content.findViewById(R.id.et_messageComment);

        commentInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    // Back on the comment field closes the form and consumes the key-down event.
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        hideInputForm();
                        inputFormOpen = false;
                        return true;
                    }
                }
                return false;
            }
        });

        commentInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Send is visible only while the field holds text.
                if (commentInput.getText().length() > 0) {
                    sendButton.setVisibility(View.VISIBLE);
                } else {
                    sendButton.setVisibility(View.GONE);
                }
            }
        });

        keyboardOverlay = content.findViewById(R.id.v_keyboardOverlayCommentsFrag);
        // Tapping outside the form, on the overlay, closes it.
        keyboardOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideInputForm();
            }
        });
        return content;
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
