package com.wellelia.wakanimapp.test.override;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An ImageView with an "active" flag, e.g. a like thumb the user has pressed. Callers swap the
 * drawable themselves; the view only remembers the state.
 */
public class ImageView extends AppCompatImageView {

    private boolean active;

    public ImageView(Context context) {
        super(context);
    }

    public ImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
