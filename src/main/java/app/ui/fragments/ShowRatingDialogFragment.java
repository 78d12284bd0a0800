/*
 * Dialog for rating a show on four bars plus a text review. When its view is created it loads any
 * saved review for the show id from its arguments, and Save posts the current values through the
 * host's web client. Results come back through ReviewLoadCallback and ReviewSaveCallback, which
 * write into the package-visible widgets and noteOverall. On every dismissal the note is sent to
 * the target fragment as an activity result, so a target fragment must be set before showing. The
 * host activity must be a WelleliaActivity.
 */
package app.ui.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.wellelia.wakanimapp.test.WelleliaActivity;
import com.wellelia.wakanimapp.test.welleliaWebclient.WelleliaWebClient;

import app.dialogs.DialogHelper;

import wakanimapp.wakanimapp.R;

public class ShowRatingDialogFragment extends DialogFragment {

    /**
     * Host captured in onAttach; the callbacks cast it to WelleliaActivity to reach the web client
     * and Gson.
     */
    Activity activity;

    private Button cancelButton;
    Button saveButton;
    EditText reviewText;
    RatingBar storyRating;
    RatingBar musicRating;
    RatingBar characterRating;
    RatingBar animationRating;
    private DialogHelper settingsHelper;
    /**
     * Stays 0 when the activity was gone at view creation, which keeps the layout's own width.
     */
    private int dialogWidth = 0;

    // Overall note returned to the target fragment
    float noteOverall = -1;

    public ShowRatingDialogFragment() {}

    /**
     * Auxiliary function to create dialog fragment
     */
    public static ShowRatingDialogFragment newInstance(int idShowItem) {
        // The show id travels in the arguments bundle so it survives re-creation; onViewCreated
        // reads it back under "idShowItem".
        ShowRatingDialogFragment frag = new ShowRatingDialogFragment();
        Bundle args = new Bundle();
        args.putInt("idShowItem",idShowItem);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Done here because the dialog window exists by this point.
        getDialog().getWindow().setWindowAnimations(R.style.CustomAnimations_grow);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity=getActivity();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title bar is removed; the layout provides its own title text.
        int style = DialogFragment.STYLE_NO_TITLE;
        int theme = 0; // default
        setStyle(style, theme);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        View view = inflater.inflate(
                R.layout.show_rating_fragment, container, false
        );
        return view;
    }

    /*send the overall note of the show to the target fragment*/
    @Override
    public void onDismiss(DialogInterface dialog) {
        // Sent with RESULT_OK on every dismissal, so -1 means no overall note was received;
        // getTargetFragment() must be set or this throws.
        Intent intent = new Intent().putExtra("noteOverall", noteOverall);
        getTargetFragment().onActivityResult(getTargetRequestCode(),
                Activity.RESULT_OK, intent);
        super.onDismiss(dialog);
    }

    @Override
    public void onViewCreated(View view,  @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //get size of the device display
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindow().getWindowManager().getDefaultDisplay()
                .getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;

        // A zero height falls back to 200 px so the review field still gets a size: 15 % of 200 is
        // 30 px.
        if (height==0) {
            height = 200;
        }

        Dialog dialog = getDialog();
        // Tapping outside cancels the dialog, which also ends in onDismiss.
        dialog.setCanceledOnTouchOutside(true);

        if (getActivity() != null  && ! getActivity().isFinishing()) {
            settingsHelper = new DialogHelper(getActivity());
            dialogWidth = settingsHelper.getScreenWidth(true);
        }

        TextView titleText = view.findViewById(R.id.tv_title);
        titleText.setTypeface(((WelleliaActivity) activity).mediumTypeface);

        TextView introText = view.findViewById(R.id.tv_intro);

        LinearLayout dialogLayout = view.findViewById(
                R.id.layout_rating_frag
        );

        // The dialog takes 70 % of the DialogHelper width, multiplied before dividing: 1080 gives
        // 756 px.
        if (dialogWidth != 0) {
            dialogLayout.setLayoutParams(new FrameLayout.LayoutParams(
                    dialogWidth * 70 / 100, ViewGroup.LayoutParams.WRAP_CONTENT)
            );
        }

        //Text field initialization
        reviewText = view.findViewById(R.id.et_review);
        storyRating = view.findViewById(R.id.rb_story);
        musicRating = view.findViewById(R.id.rb_music);
        characterRating = view.findViewById(R.id.rb_characters);
        animationRating = view.findViewById(R.id.rb_animation);
        cancelButton = view.findViewById(R.id.bt_cancel);
        saveButton = view.findViewById(R.id.bt_save);

        //editText height settings
        LinearLayout.LayoutParams paramsEt = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 15 * height / 100);
        // The review field is 15 % of the display height: 1920 gives 288 px.
        reviewText.setLayoutParams(paramsEt);


        // Loaded after the widgets are looked up, because ReviewLoadCallback writes into them.
        final int showId = getArguments().getInt("idShowItem");
        loadReview(showId);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap posts again; the save result dismisses the dialog unless a retry dialog
                // is offered.
                saveReview(showId);
            }
        });
    }

    /**
     * HttpRequest to server to load reviews
     */
    public void loadReview(final int showId) {
        // Each load gets a new ReviewLoadCallback bound to this fragment and show.
        WelleliaWebClient webClient = ((WelleliaActivity) activity).webClient;
        webClient.getReview(showId,new ReviewLoadCallback(this,showId));
    }

    /**
     * HttpRequest to server for saving given reviews
     */
    public void saveReview(final int showId) {
        WelleliaWebClient webClient = ((WelleliaActivity) activity).webClient;
        // Rating bars can hold half steps; each value is rounded to a whole number before posting,
        // e.g. 3.5 becomes 4.
        webClient.postReview(
                showId,Math.round(storyRating.getRating()),
                Math.round(musicRating.getRating()),
                Math.round(characterRating.getRating()),
                Math.round(animationRating.getRating()),
                reviewText.getText().toString(),
                new ReviewSaveCallback(this, showId));
    }
}
