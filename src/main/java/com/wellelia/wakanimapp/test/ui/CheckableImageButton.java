/*
 * Extends the AppCompat image button with a checked flag that feeds two consumers. The drawable
 * state uses it, so state_checked selectors in the background or image switch when the flag
 * changes. An accessibility delegate uses it to report the view as checkable, along with its
 * current value. setChecked and toggle are the only writers of the flag, and both go through the
 * same change check.
 */
package com.wellelia.wakanimapp.test.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Checkable;
import android.widget.ImageButton;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

public class CheckableImageButton extends AppCompatImageButton implements Checkable {

    private boolean checked;
    /**
     * Shared, read-only state list that is merged into the drawable state while the button is
     * checked.
     */
    private static final int[] checkedStateSet = new int[]{android.R.attr.state_checked};

    public CheckableImageButton(Context context, AttributeSet attrs) {
        // Falls back to the platform image button style when the view is inflated from XML without
        // an explicit style attribute.
        this(context, attrs, android.R.attr.imageButtonStyle);
    }

    public CheckableImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        ViewCompat.setAccessibilityDelegate(this, new AccessibilityDelegateCompat() {
            @Override
            public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
                super.onInitializeAccessibilityEvent(host, event);

                event.setChecked(isChecked());
            }

            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                super.onInitializeAccessibilityNodeInfo(host, info);

                info.setCheckable(true);
                info.setChecked(isChecked());
            }
        });
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        int[] drawableState;
        if (checked) {
            int[] states = checkedStateSet;
            // Asks the parent for one extra slot per merged state, so mergeDrawableStates has room
            // to append state_checked.
            drawableState = super.onCreateDrawableState(extraSpace + states.length);
            drawableState = ImageButton.mergeDrawableStates(drawableState, states);

        } else {
            drawableState = super.onCreateDrawableState(extraSpace);
        }
        return drawableState;
    }

    @Override
    public void setChecked(boolean checked) {
        // Skips all work when the value is unchanged, so repeated calls cause no redraw and no
        // accessibility event.
        if (this.checked != checked) {
            this.checked = checked;
            refreshDrawableState();
            sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
        }
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }
}
