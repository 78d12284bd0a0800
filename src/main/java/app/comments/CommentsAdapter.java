/*
 * Binds discussion posts to comment rows in an Android list. Each row shows the author, date,
 * group and spoiler tags, an HTML body that can expand, like and dislike buttons, and reply, quote
 * and menu actions. Clicks are passed to the owning fragment, either a comments fragment or a
 * replies fragment, by calling its setters before it shows input or deletes a post. Like and
 * dislike post a comment action through the activity's web client. LikeCallback and
 * DislikeCallback then read the returned post, update the count and flip the thumb icons, or show
 * a geo-restriction or retry dialog. The readOnly flag is read each time a row is bound and each
 * time the popup menu opens.
 */
package app.comments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Layout;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.OvershootInterpolator;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import at.blogc.android.views.ExpandableTextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;
import com.wellelia.wakanimapp.common.models.PublicDiscussionPost;
import com.wellelia.wakanimapp.common.models.User;
import com.wellelia.wakanimapp.common.models.V2CommentAction;
import com.wellelia.wakanimapp.test.WelleliaActivity;
import com.wellelia.wakanimapp.test.override.ImageView;
import com.wellelia.wakanimapp.test.tools.AnalyticsTracker;
import com.wellelia.wakanimapp.test.welleliaWebclient.ResultCallback;
import com.wellelia.wakanimapp.test.welleliaWebclient.WelleliaWebClient;

import app.dialogs.DialogHelper;
import app.dialogs.HtmlImageGetter;
import app.ui.fragments.CommentReportDialog;
import app.ui.fragments.CommentsFragment;
import app.ui.fragments.EpisodeDetailFragment;
import app.ui.fragments.RepliesFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import wakanimapp.wakanimapp.R;

/**
 * Adapter over discussion posts. The owning fragment decides what the reply, quote, show-answers
 * and menu actions do; any fragment that is neither a comments fragment nor a replies fragment
 * gets no action from those clicks.
 */
public class CommentsAdapter extends ArrayAdapter<PublicDiscussionPost> {
    /**
     * When true, getView hides the reply and quote links, their dividers and the action button,
     * and the popup menu makes no item visible.
     */
    boolean readOnly;
    /**
     * Same list given to the ArrayAdapter super constructor. Its indexOf gives the selected
     * position handed to fragments by the menu actions, so a post no longer in it yields -1.
     */
    ArrayList<PublicDiscussionPost> comments;
    Activity activity;
    Fragment fragment;
    /**
     * Taken from the activity. Used to post like and dislike actions, and its Gson instance parses
     * the responses in the callbacks.
     */
    WelleliaWebClient webClient;

    /**
     * May be null, which leaves every row without author or moderator rights.
     */
    private User currentUser;

    /**
     * Both activity and context must be WelleliaActivity instances. The web client and typefaces
     * are taken from them by casting, so any other activity throws ClassCastException. The
     * comments list is kept as the list passed in, so getComments returns that same list.
     */
    public CommentsAdapter(Activity activity, Context context, Fragment fragment, ArrayList<PublicDiscussionPost> comments, User currentUser) {
        // The layout id given to super is the same layout that getView inflates itself.
        super(context, R.layout.item_comments, comments);
        this.comments = comments;

        this.activity = activity;
        this.webClient = ((WelleliaActivity) activity).webClient;
        this.fragment = fragment;

        // Starts editable. Callers switch this through setReadOnly.
        this.readOnly = false;

        this.currentUser = currentUser;
    }

    /**
     * getView passes the clicked dislike button as likeThumb and the like button as dislikeThumb.
     * The clicked button's active flag only picks the analytics label, "dislikeremove" or
     * "dislike". The same Dislike action is posted in both cases, and the views go to the callback
     * in the same order.
     */
    private void dislikePost(final PublicDiscussionPost item, View likeThumb, View dislikeThumb, TextView likeCount) {
        boolean isDislikeRemove = false;
        if(((ImageView) likeThumb).isActive()){
            isDislikeRemove = true;
        }
        AnalyticsTracker.logComment(isDislikeRemove ? "dislikeremove" : "dislike");
        // The post id is cast to int for the request, and the action type is sent as the enum
        // ordinal.
        this.webClient.postCommentAction((int)item.getId(), V2CommentAction.PostActionType.Dislike.ordinal(), new DislikeCallback(this, item, likeThumb, dislikeThumb, likeCount));
    }

    /**
     * Package-private because LikeCallback's retry listener calls it again with the same views. An
     * active like button only changes the analytics label to "likeremove"; the posted request is
     * the same Like action either way.
     */
    void likePost(final PublicDiscussionPost item, View likeThumb, View dislikeThumb, TextView likeCount) {
        boolean isLikeRemove = false;
        if(((ImageView) likeThumb).isActive()){
            isLikeRemove = true;
        }
        AnalyticsTracker.logComment(isLikeRemove ? "likeremove" : "like");
        this.webClient.postCommentAction((int)item.getId(), V2CommentAction.PostActionType.Like.ordinal(), new LikeCallback(this, item, likeThumb, dislikeThumb, likeCount));
    }

    /**
     * Every bind resets each visibility, icon and listener it touches, because a recycled view
     * still holds the previous post's state.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        final PublicDiscussionPost item = getItem(position);
        ViewHolder viewHolder = null;

        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            // attachToRoot is false because the list view adds the row itself.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_comments, parent, false);
        }

        // View lookups are cached in the tag once per row view, so recycled rows skip
        // findViewById.
        if (convertView.getTag() == null) {
            viewHolder = new ViewHolder();

            LinearLayout commentsBlock = convertView.findViewById(R.id.layout_comments);

            viewHolder.authorName = convertView.findViewById(R.id.tv_authorName);
            viewHolder.authorAvatar = convertView.findViewById(R.id.iv_authorAvatar);

            viewHolder.repliedUserWrapper = convertView.findViewById(R.id.ll_repliedUserNameWrapper);
            viewHolder.repliedUserName = convertView.findViewById(R.id.tv_repliedUserName);
            viewHolder.createdDate = convertView.findViewById(R.id.tv_createdDate);

            viewHolder.replyNumberWrapper = convertView.findViewById(R.id.ll_replyNumberWrapper);
            viewHolder.replyNumber = convertView.findViewById(R.id.tv_replyNumber);

            viewHolder.tagsWrapper = convertView.findViewById(R.id.ll_tagsWrapper);
            viewHolder.authorGroupTag = convertView.findViewById(R.id.tv_authorGroupTag);
            viewHolder.spoilTag = convertView.findViewById(R.id.tv_spoilTag);
            viewHolder.message = convertView.findViewById(R.id.tv_message);
            viewHolder.readMoreMessage = convertView.findViewById(R.id.tv_readmoreMessage);
            viewHolder.likeCount = convertView.findViewById(R.id.tv_likeCount);
            viewHolder.likeThumb = convertView.findViewById(R.id.iv_likeThumb);
            viewHolder.dislikeThumb = convertView.findViewById(R.id.iv_dislikeThumb);

            viewHolder.addReply = convertView.findViewById(R.id.tv_addReply);
            viewHolder.addQuote = convertView.findViewById(R.id.tv_addQuote);
            viewHolder.showAnswersWrapper = convertView.findViewById(R.id.ll_commentsShowAnswers);
            viewHolder.showAnswers = convertView.findViewById(R.id.tv_commentsShowAnswers);

            viewHolder.actionButton = convertView.findViewById(R.id.ib_comment_action);

            viewHolder.addReplyDivider = convertView.findViewById(R.id.tv_addReplyPointDivider);
            viewHolder.addQuoteDivider = convertView.findViewById(R.id.tv_addQuotePointDivider);

            viewHolder.messageWrapper = convertView.findViewById(R.id.ll_message);
            viewHolder.showSpoilerButton = convertView.findViewById(R.id.ll_showSpoilerBtn);

            viewHolder.replyIcon = convertView.findViewById(R.id.iv_reply);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // The reply icon is set again on every bind rather than only when the holder is created.
        viewHolder.replyIcon.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.ic_reply));

        viewHolder.authorName.setText(item.getAuthorLoweredDisplayName());
        viewHolder.authorName.setTypeface(((WelleliaActivity) getContext()).regularTypeface);

        RequestOptions myOptions = new RequestOptions()
                .placeholder(R.drawable.ic_placeholder_square)
                .priority(Priority.HIGH);

        // Glide loads the author's avatar with a square placeholder at high priority. Loading into
        // the same recycled ImageView replaces any earlier request for it.
        Glide.with(getContext())
                .load(item.getAuthor().getAvatar100())
                .apply(myOptions)
                .into(viewHolder.authorAvatar);

        // Hidden first, then shown only when the reply-to post number is above 0; null or 0 leaves
        // it hidden.
        viewHolder.repliedUserWrapper.setVisibility(View.GONE);
        if (item.getReplyToPostNumber() != null && item.getReplyToPostNumber() > 0) {
            viewHolder.repliedUserName.setText(item.getRepliedUserLoweredDisplayName());
            viewHolder.repliedUserName.setTypeface(((WelleliaActivity) getContext()).regularTypeface);
            viewHolder.repliedUserWrapper.setVisibility(View.VISIBLE);
        }

        // The date pattern comes from a string resource and is applied with the default locale. A
        // new formatter is built on each bind.
        SimpleDateFormat sdf = new SimpleDateFormat(getContext().getResources().getString(R.string.comments_dateformat));
        String dateString = sdf.format(item.getCreatedDate());

        viewHolder.createdDate.setText(dateString);
        viewHolder.createdDate.setTypeface(((WelleliaActivity) getContext()).regularTypeface);

        // Shown only for a count above 0. The count is passed both as the plural quantity and as
        // the format argument, so 3 picks the plural form filled with 3.
        viewHolder.replyNumberWrapper.setVisibility(View.GONE);
        if (item.getReplyCount() != null && item.getReplyCount() > 0) {
            viewHolder.replyNumber.setText(getContext().getResources().getQuantityString(R.plurals.comments_replyCount, item.getReplyCount(), item.getReplyCount()));
            viewHolder.replyNumber.setTypeface(((WelleliaActivity) getContext()).regularTypeface);
            viewHolder.replyNumberWrapper.setVisibility(View.VISIBLE);
        }

        // The tag row appears when the spoiler level is non-zero or the author's first group has a
        // non-empty name. Only group index 0 is ever read.
        viewHolder.tagsWrapper.setVisibility(View.GONE);
        viewHolder.authorGroupTag.setVisibility(View.GONE);
        if ((item.getSpoilerlevel() != null && item.getSpoilerlevel() != 0) || (item.getAuthorGroups().size() > 0 && item.getAuthorGroups().get(0).getName() != null && !item.getAuthorGroups().get(0).getName().isEmpty())) {
            if (item.getAuthorGroups().size() > 0 && item.getAuthorGroups().get(0).getName() != null && !item.getAuthorGroups().get(0).getName().isEmpty()) {
                String groupName = item.getAuthorGroups().get(0).getName();
                viewHolder.authorGroupTag.setText(groupName);
                // Administrators, support and moderators each get their own icon and border. Any
                // other name gets the administrator styling but stays hidden. An empty first group
                // leaves the tag hidden from the line above.
                if ("administrators".equals(groupName)) {
                    viewHolder.authorGroupTag.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(getContext(), R.drawable.ic_fa_shield), null,null,null);
                    viewHolder.authorGroupTag.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.administrators_rounded_border));
                    viewHolder.authorGroupTag.setVisibility(View.VISIBLE);
                } else if ("support".equals(groupName)) {
                    viewHolder.authorGroupTag.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(getContext(), R.drawable.ic_fa_exclamation_triangle), null,null,null);
                    viewHolder.authorGroupTag.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.support_rounded_border));
                    viewHolder.authorGroupTag.setVisibility(View.VISIBLE);
                } else if ("moderators".equals(groupName)) {
                    viewHolder.authorGroupTag.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(getContext(), R.drawable.ic_fa_flag), null,null,null);
                    viewHolder.authorGroupTag.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.moderators_rounded_border));
                    viewHolder.authorGroupTag.setVisibility(View.VISIBLE);
                }else {
                    viewHolder.authorGroupTag.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(getContext(), R.drawable.ic_fa_shield), null,null,null);
                    viewHolder.authorGroupTag.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.administrators_rounded_border));
                    viewHolder.authorGroupTag.setVisibility(View.GONE);
                }

                // setCompoundDrawablePadding takes pixels, so this is 6 px whatever the screen
                // density.
                viewHolder.authorGroupTag.setCompoundDrawablePadding(6);
                viewHolder.authorGroupTag.setTypeface(((WelleliaActivity) getContext()).regularTypeface);
            }

            // Only a positive level shows the spoiler tag. A level of -1 passes the outer check,
            // so the tag row is visible while the spoiler tag stays hidden.
            if (item.getSpoilerlevel() != null && item.getSpoilerlevel() > 0) {
                viewHolder.spoilTag.setText(String.format(getContext().getResources().getString(R.string.comments_spoiler_text_tag), item.getSpoilerStr(getContext(), item.getSpoilerlevel())));
                viewHolder.spoilTag.setTypeface(((WelleliaActivity) getContext()).regularTypeface);
                viewHolder.spoilTag.setVisibility(View.VISIBLE);
            } else {
                viewHolder.spoilTag.setVisibility(View.GONE);
            }
            // The row is shown even when the group tag was hidden above, so it can be visible but
            // empty.
            viewHolder.tagsWrapper.setVisibility(View.VISIBLE);
        }

        final LinearLayout messageWrapper = viewHolder.messageWrapper;

        // The body is hidden behind a show-spoiler button when the spoiler level is positive or
        // the raw text contains the literal "[spoiler]". getRaw must not be null here.
        if ((item.getSpoilerlevel() != null && item.getSpoilerlevel() > 0) || item.getRaw().contains("[spoiler]")) {
            viewHolder.messageWrapper.setVisibility(View.GONE);
            viewHolder.showSpoilerButton.setVisibility(View.VISIBLE);
        } else {
            viewHolder.messageWrapper.setVisibility(View.VISIBLE);
            viewHolder.showSpoilerButton.setVisibility(View.GONE);
        }

        // A click reveals the body for this binding only. The next bind of the recycled view hides
        // it again through the check above.
        viewHolder.showSpoilerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickView) {
                messageWrapper.setVisibility(View.VISIBLE);
                clickView.setVisibility(View.GONE);
            }
        });

        // Final copies so the anonymous listeners below can capture them.
        final ExpandableTextView message = viewHolder.message;
        final TextView readMoreMessage = viewHolder.readMoreMessage;

        // replace image url
        CharSequence contentText = DialogHelper.trimTrailingWhitespace(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                Html.fromHtml(item.getCooked().replace("///", "https://images.example/image/upload/f_webp,q_auto/cdn1/"), Html.FROM_HTML_MODE_LEGACY, new HtmlImageGetter(viewHolder.message, getContext().getResources(), Picasso.get()), null) :
                Html.fromHtml(item.getCooked(), new HtmlImageGetter(viewHolder.message, getContext().getResources(), Picasso.get()), null));
        // The cooked HTML is parsed with an image getter tied to the message view. From Android N
        // on, each "///" is first replaced by a fixed image URL prefix; older versions parse the
        // HTML unchanged.
        viewHolder.message.setText(contentText);

        // Expanding and collapsing take 1000 ms, with overshoot easing in both directions.
        viewHolder.message.setAnimationDuration(1000L);
        viewHolder.message.setInterpolator(new OvershootInterpolator());
        viewHolder.message.setExpandInterpolator(new OvershootInterpolator());
        viewHolder.message.setCollapseInterpolator(new OvershootInterpolator());

        // Tapping read-more toggles between the expanded and collapsed states of the message.
        viewHolder.readMoreMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickView) {
                        message.toggle();
            }
        });

        // onExpand hides the read-more link and onCollapse shows it again.
        viewHolder.message.addOnExpandListener(new ExpandableTextView.OnExpandListener() {
            @Override
            public void onExpand(ExpandableTextView expandableTextView) {
                readMoreMessage.setVisibility(View.GONE);
            }

            @Override
            public void onCollapse(ExpandableTextView expandableTextView) {
                readMoreMessage.setVisibility(View.VISIBLE);
            }
        });

        // Runs once after the next layout pass. If the last laid-out line is ellipsized because
        // the text is cut short, read-more is shown; otherwise it is hidden. No layout yet, or
        // zero lines, leaves read-more as it was.
        viewHolder.message.getViewTreeObserver().addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                final Layout layout = message.getLayout();
                if (layout != null) {
                    final int line = layout.getLineCount();
                    if (line > 0) {
                        // The index is line - 1 because Layout lines start at 0. The line > 0
                        // check above keeps this from reaching -1.
                        final int ellipsisCount = layout.getEllipsisCount(line - 1);
                        if (ellipsisCount > 0) {
                            readMoreMessage.setVisibility(View.VISIBLE);
                        } else {
                            readMoreMessage.setVisibility(View.GONE);
                        }
                    }
                }
                // Remove the observer since this observer is a one time observer
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // removeOnGlobalLayoutListener exists from API 16. Older versions use the
                    // deprecated name below.
                    message.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    message.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });

        final TextView likeCount = viewHolder.likeCount;
        // The count is hidden when null or 0, but its text is still set; null gives an empty
        // string.
        if (item.getLikeCount() != null && item.getLikeCount() > 0) {
            viewHolder.likeCount.setVisibility(View.VISIBLE);
        } else {
            viewHolder.likeCount.setVisibility(View.GONE);
        }

        viewHolder.likeCount.setText(item.getLikeCount() != null ? item.getLikeCount().toString() : "");

        viewHolder.likeThumb.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.ic_thumb_up));
        viewHolder.dislikeThumb.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.ic_thumb_down));

        final ImageView likeThumb = viewHolder.likeThumb;
        final ImageView dislikeThumb = viewHolder.dislikeThumb;

        // Reset to inactive before the scan, so a recycled row never keeps the previous post's
        // like state.
        viewHolder.likeThumb.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.ic_thumb_up));
        viewHolder.likeThumb.setActive(false);
        if (item.getActions() != null) {
            for (V2CommentAction itemAction : item.getActions()) {
                // The stored type is compared with the enum ordinal, so reordering the
                // PostActionType constants would change which actions match. Only the current
                // user's own action counts, and the first match ends the scan.
                if (itemAction.getType() == V2CommentAction.PostActionType.Like.ordinal() && itemAction.getMine()) {
                    viewHolder.likeThumb.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.ic_thumb_up_active));
                    viewHolder.likeThumb.setActive(true);
                    break;
                }
            }
        }

        viewHolder.likeThumb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickView) {
                // clickView is the like button. The dislike button and count come from this bind's
                // captured finals.
                likePost(item, clickView, dislikeThumb, likeCount);
            }
        });

        viewHolder.dislikeThumb.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.ic_thumb_down));
        // The dislike button is reset the same way and then marked active if the user has their
        // own Dislike action on the post.
        viewHolder.dislikeThumb.setActive(false);
        if (item.getActions() != null) {
            for (V2CommentAction itemAction : item.getActions()) {
                if (itemAction.getType() == V2CommentAction.PostActionType.Dislike.ordinal() && itemAction.getMine()) {
                    viewHolder.dislikeThumb.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.ic_thumb_down_active));
                    viewHolder.dislikeThumb.setActive(true);
                    break;
                }
            }
        }

        viewHolder.dislikeThumb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickView) {
                // Here the clicked dislike button goes first and the like button second, which is
                // the order dislikePost and DislikeCallback expect.
                dislikePost(item, clickView, likeThumb, likeCount);
            }
        });

        viewHolder.addReply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickView) {
                // A comments fragment gets an empty input with the reply hint, the Reply type, the
                // post id and the post's replies. A replies fragment gets the same minus the
                // replies list.
                if (CommentsAdapter.this.fragment instanceof CommentsFragment) {
                    ((CommentsFragment) fragment).showInputForm("", activity.getResources().getString(R.string.placeholder_reply));
                    ((CommentsFragment) fragment).setAddCommentType(V2CommentAction.AddCommentType.Reply.ordinal());
                    ((CommentsFragment) fragment).setPostId((int) item.getId());
                    ((CommentsFragment) fragment).setReplies(item.getReplies());
                } else if (CommentsAdapter.this.fragment instanceof RepliesFragment) {
                    ((RepliesFragment) fragment).showInput("", activity.getResources().getString(R.string.placeholder_reply));
                    ((RepliesFragment) fragment).setActionType(V2CommentAction.AddCommentType.Reply.ordinal());
                    ((RepliesFragment) fragment).setCommentId((int) item.getId());
                }
            }
        });

        viewHolder.addQuote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickView) {
                // A quote pre-fills the input with the placeholder_quote format applied to the
                // post's raw text and leaves the hint empty. The fragment setters mirror those of
                // a reply.
                if (CommentsAdapter.this.fragment instanceof CommentsFragment) {
                    ((CommentsFragment) fragment).showInputForm(String.format(activity.getResources().getString(R.string.placeholder_quote), item.getRaw()), "");
                    ((CommentsFragment) fragment).setAddCommentType(V2CommentAction.AddCommentType.Quote.ordinal());
                    ((CommentsFragment) fragment).setPostId((int) item.getId());
                    ((CommentsFragment) fragment).setReplies(item.getReplies());
                } else if (CommentsAdapter.this.fragment instanceof RepliesFragment) {
                    ((RepliesFragment) fragment).showInput(String.format(activity.getResources().getString(R.string.placeholder_quote), item.getRaw()), "");
                    ((RepliesFragment) fragment).setActionType(V2CommentAction.AddCommentType.Quote.ordinal());
                    ((RepliesFragment) fragment).setCommentId((int) item.getId());
                }
            }
        });

        // Only hides. Nothing in getView makes these four views visible again.
        if (this.readOnly == true) {
            viewHolder.addReply.setVisibility(View.GONE);
            viewHolder.addQuote.setVisibility(View.GONE);
            viewHolder.addReplyDivider.setVisibility(View.GONE);
            viewHolder.addQuoteDivider.setVisibility(View.GONE);
        }

        // Show-answers appears only inside a comments fragment and only for a reply count above 0.
        // A count of 1 uses the singular label, more uses the plural.
        viewHolder.showAnswersWrapper.setVisibility(View.GONE);

        if (fragment instanceof CommentsFragment) {
            if (item.getReplyCount() != null && item.getReplyCount() > 0) {
                viewHolder.showAnswersWrapper.setVisibility(View.VISIBLE);
                viewHolder.showAnswers.setText(this.activity.getResources().getString(item.getReplyCount() > 1 ? R.string.comments_show_answers : R.string.comments_show_answer));
                viewHolder.showAnswers.setTypeface(((WelleliaActivity) this.activity).mediumTypeface);
            }
            // The listener is attached even when the wrapper stays hidden.
            viewHolder.showAnswers.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clickView) {
                    // The replies screen gets the item id and discussion id from the comments
                    // fragment, plus this post's id and its replies list.
                    Bundle bundle = new Bundle();
                    bundle.putInt("idItem", ((CommentsFragment) fragment).getItemId());
                    bundle.putInt("idDiscussionParent", (int) item.getId());
                    bundle.putInt("currentDiscussionPostId", ((CommentsFragment) fragment).getDiscussionId());
                    bundle.putParcelableArrayList("repliesList", item.getReplies());

                    // This local shadows the adapter's fragment field, so the owning fragment
                    // below must be reached through CommentsAdapter.this.fragment.
                    RepliesFragment fragment = new RepliesFragment();
                    fragment.setArguments(bundle);

                    FragmentTransaction transaction = null;
                    // Inside an EpisodeDetailFragment parent, the new fragment is registered as
                    // its listener and added to the parent's child container. Otherwise it goes
                    // into the activity's main content. add keeps the comment list underneath,
                    // with a pull-down enter animation and a stay exit animation.
                    if (CommentsAdapter.this.fragment.getParentFragment() != null &&
                            CommentsAdapter.this.fragment.getParentFragment() instanceof EpisodeDetailFragment) {
                        ((EpisodeDetailFragment) CommentsAdapter.this.fragment.getParentFragment()).setListener(fragment);
                        transaction = CommentsAdapter.this.fragment.getParentFragment().getChildFragmentManager().beginTransaction();
                        transaction.setCustomAnimations(R.anim.pull_down, R.anim.stay);
                        transaction.add(R.id.fl_comments_fragments, fragment);
                        transaction.commit();
                    } else {
                        transaction = CommentsAdapter.this.fragment.getActivity().getSupportFragmentManager().beginTransaction();
                        transaction.setCustomAnimations(R.anim.pull_down, R.anim.stay);
                        transaction.add(R.id.content_main, fragment);
                        transaction.commit();
                    }
                }
            });
        }

        viewHolder.actionButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.ic_menu_action));

        boolean isReported = false;
        boolean isAuthor = false;
        boolean isModerator = false;

        // Hidden by default; the checks below decide whether to show it.
        viewHolder.actionButton.setVisibility(View.GONE);

        // A post counts as reported when the current user has their own Spam, Inappropriate or
        // Illegal action on it.
        if (item.getActions() != null) {
            for (V2CommentAction itemAction : item.getActions()) {
                if ((itemAction.getType() == V2CommentAction.PostActionType.Spam.ordinal() ||
                        itemAction.getType() == V2CommentAction.PostActionType.Inappropriate.ordinal() ||
                        itemAction.getType() == V2CommentAction.PostActionType.Illegal.ordinal()) &&
                        itemAction.getMine()) {
                    isReported = true;
                    break;
                }
            }
        }

        // Author match compares user ids with compareTo, so the post author's user id must not be
        // null when a user is present.
        if (this.currentUser != null && this.currentUser.getUserId().compareTo(item.getAuthor().getUserId()) == 0) {
            isAuthor = true;
        }

        // The moderator flag comes only from the current user, not from the post.
        if (this.currentUser != null && this.currentUser.isModerator() == true) {
            isModerator = true;
        }

        // Shown unless the user already reported the post and is neither its author nor a
        // moderator, and never in read-only mode. For example, reported with moderator true still
        // shows the button: the menu then offers modify and delete but not report.
        if (!isReported || isAuthor || isModerator) {
            if (this.readOnly == false) {
                viewHolder.actionButton.setVisibility(View.VISIBLE);
            }
        }

        // Captures this row's flags and item at bind time. readOnly is not captured and is read
        // from the adapter when the menu opens.
        class MenuClickListener implements View.OnClickListener {
            private final CommentsAdapter adapter;
            private final ImageButton button;
            private final boolean isReported;
            private final boolean isAuthor;
            private final boolean isModerator;
            private final PublicDiscussionPost item;

            MenuClickListener(@NonNull CommentsAdapter adapter, @NonNull ImageButton button, boolean isReported, boolean isAuthor, boolean isModerator, @NonNull PublicDiscussionPost item) {
                this.adapter = adapter;
                this.button = button;
                this.isReported = isReported;
                this.isAuthor = isAuthor;
                this.isModerator = isModerator;
                this.item = item;
            }

            @Override
            public void onClick(View v) {
                // The popup is anchored to the row's action button. This code only makes menu
                // items visible; their other state comes from the menu resource.
                PopupMenu popup = new PopupMenu(adapter.activity, button);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.comments_actions, popup.getMenu());

                if (!isReported && !readOnly) {
                    popup.getMenu().findItem(R.id.comments_action_report).setVisible(true);
                }
                if ((isAuthor || isModerator) && !readOnly) {
                    popup.getMenu().findItem(R.id.comments_action_modify).setVisible(true);
                    popup.getMenu().findItem(R.id.comments_action_delete).setVisible(true);
                }

                popup.setOnMenuItemClickListener(new MenuClickListener.MenuItemListener(this));
                popup.show();
            }

            /**
             * Handles the chosen menu item using the row data kept by the enclosing click
             * listener.
             */
            private class MenuItemListener implements PopupMenu.OnMenuItemClickListener {
                private final MenuClickListener clickListener;

                MenuItemListener(@NonNull MenuClickListener clickListener) {
                    this.clickListener = clickListener;
                }

                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    // Returning true marks the click as handled even though nothing is done.
                    if (this.clickListener.item == null || this.clickListener.adapter.comments == null) {
                        return true;
                    }

                    if (menuItem.getItemId() == R.id.comments_action_report) {
                        // The dialog gets the owning fragment as its target with request code 600,
                        // so it can reach that fragment through getTargetFragment.
                        FragmentManager fm = this.clickListener.adapter.fragment.getFragmentManager();
                        CommentReportDialog commentReportDialog = CommentReportDialog.newInstance((int) this.clickListener.item.getId());
                        commentReportDialog.setTargetFragment(this.clickListener.adapter.fragment, 600);
                        commentReportDialog.show(fm, "commentReportDialog");

                        // The selected position comes from indexOf on the shared list.
                        if (this.clickListener.adapter.fragment instanceof CommentsFragment) {
                            ((CommentsFragment) this.clickListener.adapter.fragment).setSelectedPosition(this.clickListener.adapter.comments.indexOf(this.clickListener.item));
                        } else if (this.clickListener.adapter.fragment instanceof RepliesFragment) {
                            ((RepliesFragment) this.clickListener.adapter.fragment).setSelectedPosition(this.clickListener.adapter.comments.indexOf(this.clickListener.item));
                        }
                    } else if (menuItem.getItemId() == R.id.comments_action_modify) {
                        // The edit state is set before the input opens: id, edit flag, spoiler
                        // level and position, then the input is pre-filled with the post's raw
                        // text.
                        if (this.clickListener.adapter.fragment instanceof CommentsFragment) {
                            ((CommentsFragment) this.clickListener.adapter.fragment).setPostId((int) this.clickListener.item.getId());
                            ((CommentsFragment) this.clickListener.adapter.fragment).setEditing(true);
                            ((CommentsFragment) this.clickListener.adapter.fragment).setSpoilerLevel(this.clickListener.item.getSpoilerlevel());
                            ((CommentsFragment) this.clickListener.adapter.fragment).setSelectedPosition(this.clickListener.adapter.comments.indexOf(this.clickListener.item));
                            ((CommentsFragment) this.clickListener.adapter.fragment).showInputForm(this.clickListener.item.getRaw(), "");
                        } else if (this.clickListener.adapter.fragment instanceof RepliesFragment) {
                            ((RepliesFragment) this.clickListener.adapter.fragment).setCommentId((int) this.clickListener.item.getId());
                            ((RepliesFragment) this.clickListener.adapter.fragment).setEditMode(true);
                            ((RepliesFragment) this.clickListener.adapter.fragment).setSpoilerLevel(this.clickListener.item.getSpoilerlevel());
                            ((RepliesFragment) this.clickListener.adapter.fragment).setSelectedPosition(this.clickListener.adapter.comments.indexOf(this.clickListener.item));
                            ((RepliesFragment) this.clickListener.adapter.fragment).showInput(this.clickListener.item.getRaw(), "");
                        }
                    } else if (menuItem.getItemId() == R.id.comments_action_delete) {
                        // Delete first asks for confirmation. The delete runs only from the
                        // confirm listener.
                        DialogHelper.createMessageDialog(this.clickListener.adapter.activity,
                                this.clickListener.adapter.activity.getResources().getString(R.string.delete_your_message),
                                this.clickListener.adapter.activity.getResources().getString(R.string.confirm_the_deletion),
                                new DeleteConfirmListener(this),
                                new CancelListener(this)).show();
                    }

                    // Every item path reports the click as handled.
                    return true;
                }

                /**
                 * Ignores its constructor argument and only closes the dialog.
                 */
                private class CancelListener implements DialogInterface.OnClickListener {
                    CancelListener(MenuItemListener menuItemListener) {
                    }

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                }

                /**
                 * Keeps the item listener so the confirm step can reach the adapter, its fragment
                 * and the post.
                 */
                private class DeleteConfirmListener implements DialogInterface.OnClickListener {
                    private final MenuClickListener.MenuItemListener itemListener;

                    DeleteConfirmListener(@NonNull MenuClickListener.MenuItemListener itemListener) {
                        this.itemListener = itemListener;
                    }

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The post id and its position are set on the fragment before
                        // deleteComment is called. The dialog is dismissed afterwards for either
                        // fragment type.
                        if (this.itemListener.clickListener.adapter.fragment instanceof CommentsFragment) {
                            ((CommentsFragment) this.itemListener.clickListener.adapter.fragment).setPostId((int) this.itemListener.clickListener.item.getId());
                            ((CommentsFragment) this.itemListener.clickListener.adapter.fragment).setSelectedPosition(this.itemListener.clickListener.adapter.comments.indexOf(this.itemListener.clickListener.item));
                            ((CommentsFragment) this.itemListener.clickListener.adapter.fragment).deleteComment();
                        } else if (this.itemListener.clickListener.adapter.fragment instanceof RepliesFragment) {
                            ((RepliesFragment) this.itemListener.clickListener.adapter.fragment).setCommentId((int) this.itemListener.clickListener.item.getId());
                            ((RepliesFragment) this.itemListener.clickListener.adapter.fragment).setSelectedPosition(this.itemListener.clickListener.adapter.comments.indexOf(this.itemListener.clickListener.item));
                            ((RepliesFragment) this.itemListener.clickListener.adapter.fragment).deleteComment();
                        }
                        dialog.dismiss();
                    }
                }
            }
        }

        // A new listener is attached on every bind and replaces the recycled button's previous
        // one, so the menu always uses the current post.
        viewHolder.actionButton.setOnClickListener(new MenuClickListener(this, viewHolder.actionButton, isReported, isAuthor, isModerator, item));

        return convertView;
    }

    /**
     * Caches one row's views in the row view's tag.
     */
    private class ViewHolder
    {
        public TextView authorName;
        public ImageView authorAvatar;
        public LinearLayout repliedUserWrapper;
        public TextView repliedUserName;
        public TextView createdDate;
        public LinearLayout replyNumberWrapper;
        public TextView replyNumber;
        public LinearLayout tagsWrapper;
        public TextView authorGroupTag;
        public TextView spoilTag;
        public LinearLayout messageWrapper;
        public LinearLayout showSpoilerButton;
        public ExpandableTextView message;
        public TextView readMoreMessage;
        public TextView likeCount;
        public ImageView likeThumb;
        public ImageView dislikeThumb;
        public TextView addReplyDivider;
        public TextView addQuoteDivider;
        public TextView addReply;
        public TextView addQuote;
        public LinearLayout showAnswersWrapper;
        public TextView showAnswers;
        public ImageButton actionButton;
        /**
         * Unlike the thumb views, this is the platform ImageView, which has no active flag.
         */
        public android.widget.ImageView replyIcon;
    }

    /**
     * Returns the same list the adapter was built with, not a copy.
     */
    public ArrayList<PublicDiscussionPost> getComments() {
        return this.comments;
    }

    /**
     * Rows already on screen keep their state until getView binds them again; the popup reads the
     * new value the next time it opens.
     */
    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    /**
     * Handles the Like response for one row, holding the exact views that were bound when the
     * click happened.
     */
    class LikeCallback implements ResultCallback {
        CommentsAdapter adapter;
        PublicDiscussionPost item;
        View likeThumb;
        View dislikeThumb;
        TextView likeCount;

        LikeCallback(CommentsAdapter adapter, PublicDiscussionPost item, View likeThumb, View dislikeThumb, TextView likeCount) {
            this.adapter = adapter;
            this.item = item;
            this.likeThumb = likeThumb;
            this.dislikeThumb = dislikeThumb;
            this.likeCount = likeCount;
        }

        @Override
        public void onResult(WelleliaWebClient.ResultCode responseCode, String packageName, String result) {
            // Responses that arrive after the activity is gone or finishing are dropped.
            if (this.adapter.activity != null && !this.adapter.activity.isFinishing()) {
                if (responseCode == WelleliaWebClient.ResultCode.OK) {
                    Gson gson = this.adapter.webClient.gson;
                    // The response body is parsed as a full post, and only its like count is used.
                    PublicDiscussionPost post = gson.fromJson(result.toString(), PublicDiscussionPost.class);

                    if (post != null) {
                        // The count comes from the server's post: 0 or null hides it, 5 shows "5".
                        if (post.getLikeCount() != null && post.getLikeCount() > 0) {
                            likeCount.setVisibility(View.VISIBLE);
                            likeCount.setText(post.getLikeCount().toString());
                        } else {
                            likeCount.setVisibility(View.GONE);
                        }
                    }

                    // The icons are toggled from the local active flag, not from the response. An
                    // active like becomes inactive. An inactive like becomes active and clears the
                    // dislike, so a like inactive and dislike active pair ends as like active and
                    // dislike inactive.
                    if(((ImageView) likeThumb).isActive()) {
                        ((ImageView) likeThumb).setActive(false);
                        likeThumb.setBackground(ContextCompat.getDrawable(this.adapter.getContext(), R.drawable.ic_thumb_up));
                    } else {
                        ((ImageView) likeThumb).setActive(true);
                        likeThumb.setBackground(ContextCompat.getDrawable(this.adapter.getContext(), R.drawable.ic_thumb_up_active));
                        ((ImageView) dislikeThumb).setActive(false);
                        dislikeThumb.setBackground(ContextCompat.getDrawable(this.adapter.getContext(), R.drawable.ic_thumb_down));
                    }
                } else if (responseCode == WelleliaWebClient.ResultCode.NETWORK_BAD_REQUEST) {
                    // a bad request shows no dialog
                } else if (responseCode == WelleliaWebClient.ResultCode.NETWORK_IS_GEORESTRICTED) {
                    // Geo-restricted responses show a dialog whose button closes the whole
                    // activity.
                    DialogHelper.createGeoRestrictedDialog(this.adapter.activity, new ExitListener(this)).show();
                } else {
                    // Any other failure offers a retry, which resends the like with the same
                    // views, or a dismiss.
                    DialogHelper.createRetryDialog(
                            this.adapter.activity,
                            new LikeRetryListener(this),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            }).show();
                }
            }
        }

        /**
         * Retry calls likePost again, so a new request and a new callback are made.
         */
        private class LikeRetryListener implements DialogInterface.OnClickListener {
            private final LikeCallback likeCallback;

            LikeRetryListener(@NonNull LikeCallback likeCallback) {
                this.likeCallback = likeCallback;
            }

            @Override
            public void onClick(DialogInterface dialog, int id) {
                this.likeCallback.adapter.likePost(this.likeCallback.item, this.likeCallback.likeThumb, this.likeCallback.dislikeThumb, this.likeCallback.likeCount);
                dialog.dismiss();
            }
        }

        /**
         * Dismisses the dialog, then finishes the activity if it still exists.
         */
        private class ExitListener implements DialogInterface.OnClickListener {
            private final LikeCallback likeCallback;

            ExitListener(@NonNull LikeCallback likeCallback) {
                this.likeCallback = likeCallback;
            }

            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                if (likeCallback.adapter.activity != null) {
                    likeCallback.adapter.activity.finish();
                }
            }
        }
    }

    /**
     * The fields named likeThumb and dislikeThumb hold the dislike button and the like button, in
     * the order dislikePost received them. That is why the toggle below uses thumb-down icons for
     * likeThumb and thumb-up icons for dislikeThumb.
     */
    class DislikeCallback implements ResultCallback {
        CommentsAdapter adapter;
        PublicDiscussionPost item;
        View likeThumb;
        View dislikeThumb;
        TextView likeCount;

        DislikeCallback(CommentsAdapter adapter, PublicDiscussionPost item, View likeThumb, View dislikeThumb, TextView likeCount) {
            this.adapter = adapter;
            this.item = item;
            this.likeThumb = likeThumb;
            this.dislikeThumb = dislikeThumb;
            this.likeCount = likeCount;
        }

        @Override
        public void onResult(WelleliaWebClient.ResultCode responseCode, String packageName, String result) {
            if (this.adapter.activity != null && !this.adapter.activity.isFinishing()) {
                // The flow matches LikeCallback: the count comes from the returned post, and the
                // icon toggle depends on the local flag of the clicked dislike button.
                if (responseCode == WelleliaWebClient.ResultCode.OK) {
                    Gson gson = this.adapter.webClient.gson;
                    PublicDiscussionPost post = gson.fromJson(result.toString(), PublicDiscussionPost.class);

                    if (post != null) {
                        if (post.getLikeCount() != null && post.getLikeCount() > 0) {
                            likeCount.setVisibility(View.VISIBLE);
                            likeCount.setText(post.getLikeCount().toString());
                        } else {
                            likeCount.setVisibility(View.GONE);
                        }
                    }

                    // An active dislike becomes inactive. Otherwise the dislike becomes active and
                    // the like button is cleared.
                    if(((ImageView) likeThumb).isActive()) {
                        ((ImageView) likeThumb).setActive(false);
                        likeThumb.setBackground(ContextCompat.getDrawable(this.adapter.getContext(), R.drawable.ic_thumb_down));
                    } else {
                        ((ImageView) likeThumb).setActive(true);
                        likeThumb.setBackground(ContextCompat.getDrawable(this.adapter.getContext(), R.drawable.ic_thumb_down_active));
                        ((ImageView) dislikeThumb).setActive(false);
                        dislikeThumb.setBackground(ContextCompat.getDrawable(this.adapter.getContext(), R.drawable.ic_thumb_up));
                    }
                } else if (responseCode == WelleliaWebClient.ResultCode.NETWORK_BAD_REQUEST) {
                    // a bad request shows no dialog
                } else if (responseCode == WelleliaWebClient.ResultCode.NETWORK_IS_GEORESTRICTED) {
                    // The geo-restriction exit closes the activity, as it does for likes.
                    DialogHelper.createGeoRestrictedDialog(this.adapter.activity, new ExitListener(this)).show();
                } else {
                    // The retry resends the dislike through dislikePost with the same view order.
                    DialogHelper.createRetryDialog(
                            this.adapter.activity,
                            new LikeRetryListener(this),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            }).show();
                }
            }
        }

        private class LikeRetryListener implements DialogInterface.OnClickListener {
            private final DislikeCallback likeCallback;

            LikeRetryListener(@NonNull DislikeCallback likeCallback) {
                this.likeCallback = likeCallback;
            }

            @Override
            public void onClick(DialogInterface dialog, int id) {
                // The retry passes the stored views back in the same order, so the dislike button
                // stays in the first view slot.
                this.likeCallback.adapter.dislikePost(this.likeCallback.item, this.likeCallback.likeThumb, this.likeCallback.dislikeThumb, this.likeCallback.likeCount);
                dialog.dismiss();
            }
        }

        private class ExitListener implements DialogInterface.OnClickListener {
            private final DislikeCallback likeCallback;

            ExitListener(@NonNull DislikeCallback likeCallback) {
                this.likeCallback = likeCallback;
            }

            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Dismisses the dialog before finishing the activity. The null check only guards
                // the finish call.
                dialog.dismiss();
                if (likeCallback.adapter.activity != null) {
                    likeCallback.adapter.activity.finish();
                }
            }
        }
    }
}
