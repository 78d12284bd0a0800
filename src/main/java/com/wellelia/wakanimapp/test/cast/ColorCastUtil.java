/*
 * Loads the media route button's external-route-enabled drawable, with attributes resolved under
 * the app's MediaRouter theme.
 */
package com.wellelia.wakanimapp.test.cast;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.view.ContextThemeWrapper;

import androidx.mediarouter.R;

public class ColorCastUtil {

    public static Drawable loadMediaRouteIcon(Context context) {
        ContextThemeWrapper contextWrapper =
                new ContextThemeWrapper(context, wakanimapp.wakanimapp.R.style.Theme_MediaRouter);
        TypedArray a = contextWrapper.obtainStyledAttributes(null,
                R.styleable.MediaRouteButton, wakanimapp.wakanimapp.R.attr.mediaRouteButtonStyle, 0);

        // The result is null when the style sets no such drawable. The TypedArray is recycled
        // before returning.
        Drawable drawable = a.getDrawable(R.styleable.MediaRouteButton_externalRouteEnabledDrawable);
        a.recycle();
        return drawable;
    }
}
