package com.wellelia.wakanimapp.test.override;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

/**
 * A drop-down picker built on AutoCompleteTextView: the text cannot be typed, a tap opens (or
 * closes) the list with every item, unfiltered, and picking an item writes it as the text before
 * the item click listener is told.
 */
public class WakaMaterialBetterSpinner extends AppCompatAutoCompleteTextView {

    public WakaMaterialBetterSpinner(Context context) {
        super(context);
        init();
    }

    public WakaMaterialBetterSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WakaMaterialBetterSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setInputType(InputType.TYPE_NULL);
        setKeyListener(null);
        setCursorVisible(false);
    }

    @Override
    public boolean enoughToFilter() {
        return true;
    }

    /**
     * The current text never narrows the list: every item stays offered.
     */
    @Override
    protected void performFiltering(CharSequence text, int keyCode) {
        super.performFiltering("", keyCode);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (isPopupShowing()) {
                dismissDropDown();
            } else {
                requestFocus();
                showDropDown();
            }
            performClick();
        }
        return true;
    }
}
