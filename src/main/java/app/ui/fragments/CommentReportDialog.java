/*
 * Builds a single-choice alert dialog of three report reasons and sends the chosen one for the
 * comment id stored in the arguments. The picked index lives in selectedReason, which both the
 * list listener and sendReport use. The send button is disabled until a reason is picked. Its
 * click handler is installed in the show listener, so a click calls sendReport without closing the
 * dialog. The server's answer then closes the dialog, shows a geo-restriction notice that finishes
 * the activity, or offers a retry that calls sendReport again.
 */
package app.ui.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.wellelia.wakanimapp.common.models.PublicDiscussionPost;
import com.wellelia.wakanimapp.common.models.V2CommentAction;
import com.wellelia.wakanimapp.test.WelleliaActivity;
import com.wellelia.wakanimapp.test.welleliaWebclient.ResultCallback;
import com.wellelia.wakanimapp.test.welleliaWebclient.WelleliaWebClient;

import app.dialogs.DialogHelper;

import wakanimapp.wakanimapp.R;

/**
 * Lets the user report a comment as spam, inappropriate or illegal. The report is sent as a
 * comment action; on OK the post returned by the server goes back to the target fragment through
 * onActivityResult(targetRequestCode, RESULT_OK, {"discussionPost": post}). The host activity must
 * be a WelleliaActivity (its webClient is used) and a target fragment must be set.
 */
public class CommentReportDialog extends DialogFragment {

    // The reasons in the order shown.
    private static final V2CommentAction.PostActionType[] REASONS = {
            V2CommentAction.PostActionType.Spam,
            V2CommentAction.PostActionType.Inappropriate,
            V2CommentAction.PostActionType.Illegal
    };

    /**
     * -1 means no reason is picked yet: passed as the checked item, no row starts selected and the
     * send button stays disabled. Otherwise it is an index 0 to 2 into REASONS.
     */
    private int selectedReason = -1;

    public CommentReportDialog() {}

    /**
     * The comment id goes into the arguments bundle so it survives re-creation of the fragment;
     * sendReport reads it back under the same "commentId" key.
     */
    public static CommentReportDialog newInstance(int commentId) {
        CommentReportDialog dialog = new CommentReportDialog();
        Bundle args = new Bundle();
        args.putInt("commentId", commentId);
        dialog.setArguments(args);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // The labels must stay in the same order as REASONS, because the picked row index is used
        // directly as an index into that array. For example, picking the second row sets
        // selectedReason to 1, which sends Inappropriate.
        String[] labels = {
                getString(R.string.comments_report_spam),
                getString(R.string.comments_report_inappropriate),
                getString(R.string.comments_report_illegal)
        };
        AlertDialog dialog = new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.comments_report_title)
                .setSingleChoiceItems(labels, selectedReason, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // Picking any row enables the send button, which the show listener left
                        // disabled while selectedReason was -1.
                        selectedReason = which;
                        ((AlertDialog) dialogInterface).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                    }
                })
                .setPositiveButton(R.string.comments_report_send, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                final AlertDialog shown = (AlertDialog) dialogInterface;
                // Disabled on show unless a reason is already picked; the list listener enables it
                // later.
                shown.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(selectedReason >= 0);
                // Set here rather than in the builder so the dialog stays open until the server
                // answers.
                shown.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sendReport();
                    }
                });
            }
        });
        return dialog;
    }

    /**
     * Returns without sending when no reason is picked or the fragment has no activity. It
     * disables the send button while the request runs so a second click cannot send a second
     * report. The activity, target fragment and request code are captured now because the callback
     * may run after the fragment is detached.
     */
    final void sendReport() {
        if (selectedReason < 0 || getActivity() == null) {
            return;
        }
        final AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog != null) {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        }
        final Activity activity = getActivity();
        final Fragment target = getTargetFragment();
        final int requestCode = getTargetRequestCode();
        // The cast requires the host activity to be the type that carries webClient; any other
        // activity throws ClassCastException here.
        final WelleliaWebClient webClient = ((WelleliaActivity) activity).webClient;
        final int commentId = getArguments().getInt("commentId");

        // The reason is sent as its enum ordinal, so reordering the PostActionType constants
        // changes the number sent, while reordering REASONS only changes which row maps to which
        // constant.
        webClient.postCommentAction(commentId, REASONS[selectedReason].ordinal(), new ResultCallback() {
            @Override
            public void onResult(WelleliaWebClient.ResultCode resultCode, String message, String result) {
                // An answer that arrives while the activity is finishing is dropped, and no dialog
                // is touched.
                if (activity.isFinishing()) {
                    return;
                }
                if (resultCode == WelleliaWebClient.ResultCode.OK) {
                    // The result body is parsed with the client's own Gson into the updated post
                    // that is handed to the target fragment.
                    PublicDiscussionPost post = webClient.gson.fromJson(result, PublicDiscussionPost.class);
                    if (target != null) {
                        target.onActivityResult(requestCode, Activity.RESULT_OK,
                                new Intent().putExtra("discussionPost", post));
                    }
                    // dismissAllowingStateLoss is used because the answer may come after the
                    // fragment state was saved, where a plain dismiss would throw.
                    dismissAllowingStateLoss();
                } else if (resultCode == WelleliaWebClient.ResultCode.NETWORK_BAD_REQUEST) {
                    // a bad request shows no dialog
                    dismissAllowingStateLoss();
                } else if (resultCode == WelleliaWebClient.ResultCode.NETWORK_IS_GEORESTRICTED) {
                    dismissAllowingStateLoss();
                    // On geo-restriction the report dialog closes first, then the notice appears;
                    // its button closes the notice and finishes the whole activity.
                    DialogHelper.createGeoRestrictedDialog(activity, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface geoDialog, int which) {
                            geoDialog.dismiss();
                            activity.finish();
                        }
                    }).show();
                } else {
                    // Any other result keeps the report dialog open with its send button still
                    // disabled. The first listener retries through sendReport with the same
                    // selected reason; the second closes both dialogs.
                    DialogHelper.createRetryDialog(activity, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface retryDialog, int which) {
                            retryDialog.dismiss();
                            sendReport();
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface retryDialog, int which) {
                            retryDialog.dismiss();
                            dismissAllowingStateLoss();
                        }
                    }).show();
                }
            }
        });
    }
}
