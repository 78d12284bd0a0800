/*
 * Shows the replies under one discussion post in a list with load-more paging, and provides a
 * compose form for adding, editing and deleting replies. onCreateView reads the item, parent
 * discussion and post ids and an initial reply list from the arguments. It builds the list, the
 * spoiler-level selector and the input form, then shows the initial replies. Further pages come
 * through requestReplies, whose results ReplyLoadCallback writes back into the package-visible
 * adapter, paging and indicator fields. Callers prepare an action through the setters and
 * showInput. sendComment and deleteComment then act on the commentId, actionType, spoilerLevel and
 * selectedPosition left there, and resetInput returns those to defaults.
 */
package app.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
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
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.appbar.AppBarLayout;
import com.wellelia.wakanimapp.common.models.PublicDiscussionPost;
import com.wellelia.wakanimapp.common.models.SpoilerLevel;
import com.wellelia.wakanimapp.common.models.User;
import com.wellelia.wakanimapp.common.models.V2CommentAction;
import com.wellelia.wakanimapp.test.WelleliaActivity;
import com.wellelia.wakanimapp.test.override.ExtendedEditText;
import com.wellelia.wakanimapp.test.welleliaWebclient.ResultCallback;
import com.wellelia.wakanimapp.test.welleliaWebclient.WelleliaWebClient;

import toasts.ToastManager;

import in.srain.cube.views.loadmore.LoadMoreListViewContainer;
import in.srain.cube.views.ptr.PtrClassicFrameLayout;

import java.util.ArrayList;

import in.srain.cube.views.loadmore.LoadMoreContainer;
import in.srain.cube.views.loadmore.LoadMoreDefaultFooterView;
import in.srain.cube.views.ptr.PtrClassicDefaultHeader;

import app.comments.CommentsAdapter;
import app.dialogs.DialogHelper;

import wakanimapp.wakanimapp.R;

public class RepliesFragment extends Fragment {

    /**
     * Target of a new reply when actionType equals the None ordinal of the add-comment type.
     */
    private int itemId;

    /**
     * Parent discussion id from the arguments. Together with currentPostId it must be positive
     * before any page is requested, and the load-more handler sends it as the parent id.
     */
    private int parentDiscussionId;

    /**
     * Post whose replies are listed. It is the first argument of every page request and must be
     * positive for requests to go out.
     */
    private int currentPostId;

    private AppBarLayout appBar;

    /**
     * Comment targeted by an edit, a delete, or an add whose action type is not None. It is set
     * through setCommentId and zeroed by resetInput.
     */
    private int commentId;
    /**
     * Only ever set to 0 in onCreateView, and passed unchanged as the thread argument of every
     * page request.
     */
    private int threadId;

    /**
     * Spoiler value sent with a reply. The selector sets 0, 1, 2, 3, 4 or 9000, and
     * setSpoilerLevel can set any value. resetInput returns it to 0.
     */
    private int spoilerLevel;
    private LinearLayout spoilerContainer;
    /**
     * Label views of the selector in creation order. Each label's tag holds its level value, and
     * index 0 is the value-0 level that resetInput highlights again.
     */
    private ArrayList<TextView> spoilerLevelViews;

    private Activity hostActivity;

    private ListView commentsList;

    /**
     * Package-visible so ReplyLoadCallback and DismissRefreshListener can call refreshComplete on
     * it. Pull-to-refresh itself is disabled in onCreateView.
     */
    PtrClassicFrameLayout refreshFrame;
    CommentsAdapter adapter;

    PtrClassicDefaultHeader refreshHeader;
    /**
     * The load-more container, nextPage and orphanPosts are written by ReplyLoadCallback. nextPage
     * is the page the load-more handler requests next. orphanPosts holds the posts of the last
     * parsed page, and its size decides whether load-more stays on.
     */
    LoadMoreListViewContainer loadMoreContainer;
    int nextPage;
    ArrayList<PublicDiscussionPost> orphanPosts;
    private ImageView closeButton;
    private ImageButton sendButton;
    private LinearLayout inputForm;
    private View keyboardOverlay;
    private ExtendedEditText messageInput;


    /**
     * Adapter index that edits, deletes and onActivityResult replace or remove. It goes back to 0
     * after those actions, so it has to be set again before each one.
     */
    private int selectedPosition;

    /**
     * When true, sendComment edits commentId instead of adding a reply, and showInput highlights
     * the label matching spoilerLevel.
     */
    private boolean editMode;

    public boolean isInputVisible() {
        return inputVisible;
    }

    /**
     * Whether the compose form is open. showInput sets it, and resetInput and the back key in the
     * input clear it. setInputVisible writes it directly.
     */
    private boolean inputVisible;
    private com.wellelia.wakanimapp.test.override.ImageView authorAvatar;
    private TextView titleView;
    /**
     * Add-comment action type. If it equals the None ordinal, a new reply goes to itemId; any
     * other value sends it to commentId.
     */
    private int actionType;
    /**
     * Replies passed in the arguments and shown by populateReplies before any page is requested.
     * They stay null when the arguments lack them.
     */
    private ArrayList<PublicDiscussionPost> initialReplies;
    private WelleliaWebClient webClient;

    /**
     * Only request code 600 with RESULT_OK is handled. The returned discussionPost replaces the
     * entry at selectedPosition, the list is redrawn, and the report_abuse_ok string is toasted.
     * selectedPosition goes back to 0 whatever the result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == 600)
        {
            if(resultCode == Activity.RESULT_OK)
            {
                PublicDiscussionPost editedPost = data.getExtras().getParcelable("discussionPost");

                if (editedPost != null
                        && adapter != null
                        && adapter.getComments() != null) {

                    adapter.getComments().set(selectedPosition, editedPost);
                }
                adapter.notifyDataSetChanged();
                ToastManager.getInstance().show(getActivity(), getActivity().getResources().getString(R.string.report_abuse_ok), Toast.LENGTH_SHORT);

            }
        }

        selectedPosition = 0;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu would not be called and the update action could not be
        // hidden.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // findItem returns null when the menu has no such item, so hiding is skipped then.
        if (menu.findItem(R.id.action_update) != null) {
            menu.findItem(R.id.action_update).setVisible(false);
        }
    }
    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {

        final View rootView = inflater.inflate(R.layout.comments_replies_fragment, container, false);

        Bundle bundle = getArguments();
        // Every per-action field is reset on each view creation, so a recreated view starts with
        // no pending edit, target or selection.
        initialReplies = null;


        hostActivity = getActivity();

        inputVisible = false;
        itemId = 0;
        threadId = 0;
        currentPostId = 0;
        spoilerLevel = 0;
        commentId = 0;
        actionType = 0;
        selectedPosition = 0;
        editMode = false;

        new DialogHelper(getActivity());
        // The host activity must be of the cast type, which also supplies the user manager used
        // below.
        webClient = ((WelleliaActivity) getActivity()).webClient;

        if (bundle != null) {
            itemId = bundle.getInt("idItem", 0);
            parentDiscussionId = bundle.getInt("idDiscussionParent", 0);
            currentPostId = bundle.getInt("currentDiscussionPostId", 0);
            initialReplies = bundle.getParcelableArrayList("repliesList");
        }

        appBar = getActivity().findViewById(R.id.appbar);

        // mUser can be null. The avatar is then hidden below, and the adapter receives the null
        // user as is.
        User mUser = ((WelleliaActivity) hostActivity).userManager.getUser(webClient.getUserId());

        refreshFrame = rootView.findViewById(R.id.rotate_header_grid_view_frame_comments);
        refreshHeader = new PtrClassicDefaultHeader(getContext());
        refreshFrame.setHeaderView(refreshHeader);
        refreshFrame.addPtrUIHandler(refreshHeader);
        // Pull-to-refresh is turned off. The frame still receives refreshComplete calls from the
        // loaders.
        refreshFrame.setEnabled(false);
        commentsList = rootView.findViewById(R.id.lv_comments);

        closeButton = rootView.findViewById(R.id.iv_close);
        closeButton.setOnClickListener((View v) -> closeFragment());
        closeButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.ic_close_black));

        LoadMoreDefaultFooterView loadMoreFooterView = new LoadMoreDefaultFooterView(getContext());
        loadMoreContainer = rootView.findViewById(R.id.load_more_list_view_container_comments);
        loadMoreContainer.setLoadMoreView(loadMoreFooterView);
        loadMoreContainer.setLoadMoreUIHandler(loadMoreFooterView);

        adapter = new CommentsAdapter(getActivity(), getContext(), this, new ArrayList<>(), mUser);
        commentsList.setAdapter(adapter);

        // nextPage starts at 1, so the first load-more after the initial replies asks for page 1.
        nextPage = 1;

        // Load-more always requests this.nextPage for parentDiscussionId as a forced refresh, so
        // its failures show only a toast, not a retry dialog.
        loadMoreContainer.setLoadMoreHandler((LoadMoreContainer event) ->
                requestReplies(this.nextPage, this.parentDiscussionId, true));

        inputForm = rootView.findViewById(R.id.ll_commentsInputForm);
        spoilerContainer = rootView.findViewById(R.id.ll_spoilerLevelContainer);
        // Six levels with values 0, 1, 2, 3, 4 and 9000. Each value becomes the tag of both the
        // inflated row and its label, so clicks and showInput can match a view to a level.
        ArrayList<SpoilerLevel> levels = new ArrayList<>();
        levels.add(new SpoilerLevel(getActivity().getResources().getString(R.string.comments_spoiler_none), 0));
        levels.add(new SpoilerLevel(getActivity().getResources().getString(R.string.comments_spoiler_other), 1));
        levels.add(new SpoilerLevel(getActivity().getResources().getString(R.string.comments_spoiler_anime), 2));
        levels.add(new SpoilerLevel(getActivity().getResources().getString(R.string.comments_spoiler_manga), 3));
        levels.add(new SpoilerLevel(getActivity().getResources().getString(R.string.comments_spoiler_theory), 4));
        levels.add(new SpoilerLevel(getActivity().getResources().getString(R.string.comments_spoiler_over9000), 9000));
        spoilerLevelViews = new ArrayList<>();
        int ct = 0;
        for (SpoilerLevel sLevel : levels) {
            LinearLayout level = (LinearLayout) inflater.inflate(R.layout.item_spoiler_level, null);
            level.setTag(sLevel.getValue());
            TextView spoilerTxt = level.findViewById(R.id.tv_spoilerLevelTxt);
            spoilerTxt.setTag(sLevel.getValue());
            spoilerTxt.setText(sLevel.getName());
            level.setOnClickListener((View v) -> {

                // Every label except the clicked one is cleared to transparent with black text.
                // The clicked label is then highlighted after the loop, so it ends up highlighted
                // either way.
                if (spoilerLevelViews != null && spoilerLevelViews.size() > 0) {
                    TextView clickedSpoilerTxt = v.findViewById(R.id.tv_spoilerLevelTxt);
                    for (TextView lv : spoilerLevelViews) {
                        if (lv.getTag() != v.getTag()) {
                            lv.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.transparent));
                            lv.setTextColor(Color.BLACK);
                        }
                    }
                    clickedSpoilerTxt.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorSecondary));
                    clickedSpoilerTxt.setTextColor(Color.WHITE);
                }
                // The row's tag carries the level value, so tapping the fourth row sets
                // spoilerLevel to 3.
                spoilerLevel = (int) v.getTag();
            });
            // The first row (value 0) starts highlighted with its divider hidden, matching the
            // default spoilerLevel of 0.
            if (ct == 0) {
                level.findViewById(R.id.divider).setVisibility(View.GONE);
                spoilerTxt.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorSecondary));
                spoilerTxt.setTextColor(Color.WHITE);
            }
            spoilerLevelViews.add(spoilerTxt);
            spoilerContainer.addView(level);

            ct++;
        }

        authorAvatar = rootView.findViewById(R.id.iv_authorAvatarForm);
        // The avatar shows only for a known user, loaded at high priority with a square
        // placeholder.
        if (mUser != null) {
            authorAvatar.setVisibility(View.VISIBLE);

            RequestOptions options = new RequestOptions()
                    .placeholder(R.drawable.ic_placeholder_square)
                    .priority(Priority.HIGH);
            Glide.with(getContext()).load(mUser.getAvatar100()).apply(options).into(authorAvatar);
        } else {
            authorAvatar.setVisibility(View.GONE);
        }

        sendButton = rootView.findViewById(R.id.ib_send);
        // Send is disabled at once so a second tap cannot resend. An empty message only closes the
        // form. The send callbacks enable the button again only on a bad-request answer, and
        // showInput enables it for the next compose.
        sendButton.setOnClickListener((View v) -> {
            sendButton.setEnabled(false);
            if (messageInput.getText().length() > 0) {
                sendComment();
            } else {
                resetInput();
            }
        });
        sendButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.ic_send));

        messageInput = rootView.findViewById(R.id.et_messageComment);
        // A back key press in the input closes the form and is consumed by returning true. Other
        // keys are passed on.
        messageInput.setOnKeyListener((View v, int keyCode, KeyEvent event) -> {

            if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                    (keyCode == KeyEvent.KEYCODE_BACK)) {
                resetInput();
                inputVisible = false;
                return true;
            }

            return false;
        });

        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Send is visible only while there is text, so clearing the text in resetInput
                // also hides it.
                sendButton.setVisibility(messageInput.getText().length() > 0 ? View.VISIBLE : View.GONE);
            }

        });

        keyboardOverlay = rootView.findViewById(R.id.v_keyboardOverlayCommentsFrag);
        // Tapping the overlay outside the form closes it through resetInput.
        keyboardOverlay.setOnClickListener((View v) -> resetInput());
        titleView = rootView.findViewById(R.id.tv_commentsRepliesTitle);

        // The replies are filled in before updateTitle so the title counts the initial replies.
        populateReplies();

        updateTitle();

        return rootView;
    }

    @Override
    public void onViewCreated(View rootView, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * Replaces the adapter list with the argument replies. A missing or empty list leaves the
     * adapter empty and the indicators untouched. With 10 or more replies load-more stays enabled:
     * for example, 12 initial replies allow a next page, while 4 do not.
     */
    private void populateReplies() {
        if (adapter != null) {
            adapter.getComments().clear();
            if (initialReplies != null && !initialReplies.isEmpty()) {
                for (PublicDiscussionPost comment : initialReplies) {
                    adapter.getComments().add(comment);
                }
                adapter.notifyDataSetChanged();
                if (initialReplies != null) {
                    loadMoreContainer.loadMoreFinish(false, initialReplies.size() >= 10);
                } else {
                    loadMoreContainer.loadMoreFinish(false, false);
                }
                refreshFrame.refreshComplete();

            }
        }

    }

    /**
     * Non-forced load used by RetryClickListener, so a repeated failure shows the retry dialog
     * again rather than a toast.
     */
    final void loadReplies(Integer page, Integer parentId) {
        requestReplies(page, parentId, false);
    }

    /**
     * Nothing is requested unless both currentPostId and parentDiscussionId are positive. The pid
     * argument is what gets sent as the parent. The callback keeps page, pid and forceRefresh so
     * that a retry repeats exactly this request.
     */
    private void requestReplies(Integer page, Integer pid, boolean forceRefresh) {
        if (currentPostId > 0 && parentDiscussionId > 0) {

            ((WelleliaActivity) getActivity()).webClient.getCommentsPage(currentPostId, page,
                    threadId, pid, new ReplyLoadCallback(this, forceRefresh, page, pid));
        }
    }

    /**
     * Sends the typed text with the chosen spoilerLevel, either as an edit of commentId when
     * editMode is set or as a new reply. The answer updates the adapter list in place. Callbacks
     * that arrive after the activity is gone or finishing are ignored.
     */
    private void sendComment() {
        if (editMode) {
            webClient.editComment(commentId, messageInput.getText().toString(), "", spoilerLevel, new ResultCallback() {
                @Override
                public void onResult(WelleliaWebClient.ResultCode resultCode, String data, String stringResult) {
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        switch (resultCode) {
                            // The form stays open and keeps its text, and send is enabled again.
                            case NETWORK_BAD_REQUEST:
                                sendButton.setEnabled(true);
                                break;
                            // A forbidden answer turns the whole list read-only, closes the form
                            // and toasts the muted message.
                            case NETWORK_FORBIDDEN:
                                if (adapter != null) {
                                    adapter.setReadOnly(true);
                                    adapter.notifyDataSetChanged();
                                }
                                resetInput();
                                ToastManager.getInstance().show(getActivity(), getActivity().getResources().getString(R.string.have_been_muted), Toast.LENGTH_LONG);
                                break;
                            // A geo-restricted answer offers only a dialog whose button finishes
                            // the activity.
                            case NETWORK_IS_GEORESTRICTED:
                                AlertDialog.Builder builder = DialogHelper.createGeoRestrictedDialog(getActivity(), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                        getActivity().finish();
                                    }
                                });
                                builder.show();
                                break;
                            // No content means the edited comment is gone, so its row at
                            // selectedPosition is dropped and a not-found toast is shown.
                            case NETWORK_NOCONTENT:
                                if (adapter != null && adapter.getComments() != null) {
                                    adapter.getComments().remove(selectedPosition);
                                }

                                adapter.notifyDataSetChanged();
                                resetInput();
                                ToastManager.getInstance().show(getActivity(), getActivity().getResources().getString(R.string.discussion_not_found_not_exist), Toast.LENGTH_LONG);
                                break;
                            case OK:
                                // Got an OK answer - parse the comment from json
                                PublicDiscussionPost editedPost = webClient.gson.fromJson(stringResult.toString(), PublicDiscussionPost.class);

                                if (editedPost != null
                                        && adapter != null
                                        && adapter.getComments() != null) {

                                    // selectedPosition must still point at the comment being
                                    // edited, since its row is overwritten with the server's
                                    // version.
                                    adapter.getComments().set(selectedPosition, editedPost);
                                }

                                adapter.notifyDataSetChanged();
                                resetInput();
                                updateTitle();
                                ToastManager.getInstance().show(getActivity(), getActivity().getResources().getString(R.string.comment_modified_ok), Toast.LENGTH_SHORT);
                                break;
                            // Any other answer offers a retry that resends from the still-filled
                            // form and unchanged action fields, or a cancel that clears the form.
                            default:
                                DialogInterface.OnClickListener onPositive = new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        sendComment();
                                        dialog.dismiss();
                                    }
                                };
                                DialogInterface.OnClickListener onNegative = new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialog, final int id) {
                                        dialog.dismiss();
                                        resetInput();
                                    }
                                };

                                AlertDialog.Builder dBuilder = DialogHelper.createRetryDialog(getActivity(), onPositive, onNegative);
                                dBuilder.show();
                                break;
                        }
                    }
                }
            });
        } else {
            webClient.addEpisodeComment(
                    actionType == V2CommentAction.AddCommentType.None.ordinal() ? itemId : commentId,
                    messageInput.getText().toString(), actionType, spoilerLevel, new ResultCallback() {
                        @Override
                        public void onResult(WelleliaWebClient.ResultCode resultCode, String data, String stringResult) {
                            if (getActivity() != null && !getActivity().isFinishing()) {
                                switch (resultCode) {
                                    case NETWORK_BAD_REQUEST:
                                        sendButton.setEnabled(true);
                                        break;
                                    case NETWORK_FORBIDDEN:
                                        if (adapter != null) {
                                            adapter.setReadOnly(true);
                                            adapter.notifyDataSetChanged();
                                        }
                                        resetInput();
                                        ToastManager.getInstance().show(getActivity(), getActivity().getResources().getString(R.string.have_been_muted), Toast.LENGTH_LONG);
                                        break;
                                    case NETWORK_IS_GEORESTRICTED:
                                        AlertDialog.Builder builder = DialogHelper.createGeoRestrictedDialog(getActivity(), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.dismiss();
                                                getActivity().finish();
                                            }
                                        });
                                        builder.show();
                                        break;
                                    // This branch has no no-content case, so that answer falls to
                                    // the retry dialog in the default branch.
                                    case OK:
                                        // Got an OK answer - parse the comment from json
                                        PublicDiscussionPost comment = webClient.gson.fromJson(stringResult.toString(), PublicDiscussionPost.class);

                                        if (comment != null
                                                && adapter != null
                                                && adapter.getComments() != null) {

                                            // The new reply is inserted at index 0, so it appears
                                            // at the top of the list.
                                            adapter.getComments().add(0, comment);
                                        }
                                        adapter.notifyDataSetChanged();
                                        resetInput();
                                        updateTitle();
                                        break;
                                    default:
                                        DialogInterface.OnClickListener onPositive = new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int id) {
                                                sendComment();
                                                dialog.dismiss();
                                            }
                                        };
                                        DialogInterface.OnClickListener onNegative = new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(final DialogInterface dialog, final int id) {
                                                dialog.dismiss();
                                                resetInput();
                                            }
                                        };

                                        AlertDialog.Builder dBuilder = DialogHelper.createRetryDialog(getActivity(), onPositive, onNegative);
                                        dBuilder.show();
                                        break;
                                }
                            }
                        }
                    });
        }

    }

    /**
     * Uses the plural title for more than one reply and the singular one for 0 or 1. For example,
     * 2 replies pick comments_title_replies and 1 picks comments_title_reply.
     */
    private void updateTitle() {
        if (adapter != null && adapter.getComments() != null) {
            titleView.setText(getResources()
                    .getString(adapter.getComments().size() > 1 ? R.string.comments_title_replies :
                            R.string.comments_title_reply));
        }
    }


    /**
     * Removes this fragment with a push-down animation. It uses the parent's child manager when
     * nested and the activity's manager otherwise. A RepliesHost parent also has its replies
     * listener cleared.
     */
    public void closeFragment() {

        FragmentTransaction fragTransac;

        if (getParentFragment() != null) {

            fragTransac = getParentFragment().getChildFragmentManager().beginTransaction();
            fragTransac.setCustomAnimations(R.anim.stay, R.anim.push_down);
            fragTransac.remove(this);
            fragTransac.commit();

            if (getParentFragment() instanceof RepliesHost) {
                ((RepliesHost) getParentFragment()).setRepliesListener(null);
            }

        } else {
            fragTransac = getActivity().getSupportFragmentManager().beginTransaction();

            fragTransac.setCustomAnimations(R.anim.stay, R.anim.push_down);
            fragTransac.remove(this);
            fragTransac.commit();
        }
    }

    /**
     * Returns the compose state to defaults. The app bar is expanded, the keyboard hidden, text
     * and hint cleared, and spoilerLevel and every action field zeroed. The first spoiler label is
     * highlighted again, the form and overlay are hidden, and send is disabled and hidden. A
     * RepliesHost parent is told through onRepliesHidden. Nothing happens while detached from an
     * activity.
     */
    public void resetInput() {
        if (getActivity() != null) {
            if (appBar != null)
                appBar.setExpanded(true, true);
            DialogHelper.hideKeyboard(getActivity());
            inputVisible = false;
            messageInput.clearFocus();
            messageInput.setText("");
            messageInput.setHint("");
            spoilerLevel = 0;
            commentId = 0;
            actionType = 0;
            selectedPosition = 0;
            editMode = false;

            if (spoilerLevelViews != null && spoilerLevelViews.size() > 0) {
                int count = 0;
                for (TextView lv : spoilerLevelViews) {
                    lv.setBackgroundColor(count == 0 ? ContextCompat.getColor(getActivity(), R.color.colorSecondary) : ContextCompat.getColor(getActivity(), R.color.transparent));
                    lv.setTextColor(count == 0 ? Color.WHITE : Color.BLACK);
                    count++;
                }
            }
            keyboardOverlay.setVisibility(View.GONE);
            inputForm.setVisibility(View.GONE);
            sendButton.setEnabled(false);
            sendButton.setVisibility(View.GONE);

            Fragment parentFrag = getParentFragment();
            if (parentFrag != null && parentFrag instanceof RepliesHost) {
                RepliesHost host = (RepliesHost) getParentFragment();
                host.onRepliesHidden();
            }

        }
    }

    /**
     * Deletes commentId and, when the server confirms, removes the row at selectedPosition. Both
     * fields must be set before calling. Answers that arrive after the activity is gone or
     * finishing are ignored.
     */
    public void deleteComment() {
        webClient.deleteComment(commentId, new ResultCallback() {
            @Override
            public void onResult(WelleliaWebClient.ResultCode resultCode, String data, String stringResult) {
                if (getActivity() != null && !getActivity().isFinishing()) {
                    switch (resultCode) {
                        // A bad-request answer is ignored and the list stays as it is.
                        case NETWORK_BAD_REQUEST:
                            break;
                        case NETWORK_IS_GEORESTRICTED:
                            AlertDialog.Builder builder = DialogHelper.createGeoRestrictedDialog(getActivity(), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    getActivity().finish();
                                }
                            });
                            builder.show();
                            break;
                        // A not-modified answer is treated like a missing comment: the row is
                        // removed and a not-found toast is shown.
                        case NETWORK_NOTMODIFIED:
                            if (adapter != null && adapter.getComments() != null) {
                                adapter.getComments().remove(selectedPosition);
                            }
                            adapter.notifyDataSetChanged();
                            ToastManager.getInstance().show(getActivity(), getActivity().getResources().getString(R.string.discussion_not_found_not_exist), Toast.LENGTH_LONG);

                            break;
                        case OK:

                            if (adapter != null && adapter.getComments() != null) {
                                adapter.getComments().remove(selectedPosition);
                                adapter.notifyDataSetChanged();
                            }

                            // After the removal, selectedPosition goes back to 0 and the title is
                            // recounted. If no replies remain, the fragment closes itself.
                            selectedPosition = 0;
                            ToastManager.getInstance().show(getActivity(), getActivity().getResources().getString(R.string.comment_deleted_ok), Toast.LENGTH_SHORT);
                            updateTitle();
                            if (adapter != null && adapter.getComments() != null && adapter.getComments().isEmpty()) {
                                closeFragment();
                            }

                            break;
                        default:
                            // Retry repeats deleteComment with the same commentId and
                            // selectedPosition. Cancel only resets selectedPosition, leaving
                            // commentId as it was.
                            DialogInterface.OnClickListener onPositive = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    deleteComment();
                                    dialog.dismiss();
                                }
                            };
                            DialogInterface.OnClickListener onNegative = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int id) {
                                    dialog.dismiss();
                                    selectedPosition = 0;
                                }
                            };

                            AlertDialog.Builder dBuilder = DialogHelper.createRetryDialog(getActivity(), onPositive, onNegative);
                            dBuilder.show();
                            break;
                    }
                }
            }

        });
    }

    /**
     * These setters only store state. It takes effect on the next showInput, sendComment or
     * deleteComment.
     */
    public void setActionType(int newActionType) {
        actionType = newActionType;
    }

    public void setCommentId(int idComment) {
        commentId = idComment;
    }

    public void setInputVisible(boolean visible) {
        inputVisible = visible;
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    public void setSpoilerLevel(int value) {
        spoilerLevel = value;
    }

    public void setEditMode(boolean enable) {
        editMode = enable;
    }

    /**
     * Opens the compose form prefilled with message and hint. It collapses the app bar, asks for
     * the soft keyboard, enables send and notifies a RepliesHost parent. In editMode it highlights
     * the label whose tag equals spoilerLevel, so setEditMode and setSpoilerLevel must be called
     * first. Outside editMode the selector keeps its current highlight. Nothing happens unless the
     * fragment is added.
     */
    public void showInput(String message, String hintMessage) {
        if (isAdded()) {
            if (appBar != null)
                appBar.setExpanded(false, true);

            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // The keyboard request targets whichever view currently has focus in the activity.
            // That view is read before messageInput requests focus below.
            imm.showSoftInput(getActivity().getCurrentFocus(), InputMethodManager.SHOW_IMPLICIT);

            keyboardOverlay.setVisibility(View.VISIBLE);
            inputForm.setVisibility(View.VISIBLE);

            Fragment parentFrag = getParentFragment();
            if (parentFrag != null && parentFrag instanceof RepliesHost) {
                RepliesHost host = (RepliesHost) getParentFragment();
                host.onRepliesShown();
            }

            inputVisible = true;
            sendButton.setEnabled(true);
            messageInput.requestFocus();
            messageInput.setText(message);
            messageInput.setHint(hintMessage);
            if (editMode && spoilerLevelViews != null && spoilerLevelViews.size() > 0) {
                for (TextView lv : spoilerLevelViews) {
                    // The tag is unboxed to int, so the comparison is by value. For example, a
                    // spoilerLevel of 9000 matches the last label.
                    if (lv.getTag() != null && ((int) lv.getTag()) == spoilerLevel) {
                        lv.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorSecondary));
                        lv.setTextColor(Color.WHITE);
                    } else {
                        lv.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.transparent));
                        lv.setTextColor(Color.BLACK);
                    }
                }
            }
        }
    }

}
