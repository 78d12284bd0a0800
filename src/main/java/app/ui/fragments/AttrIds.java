package app.ui.fragments;

import wakanimapp.wakanimapp.R;

/**
 * Attribute sets read by the app's custom views.
 */
public class AttrIds {
    /**
     * RippleView's attributes, declared in res/values/attrs_b.xml. Read them with the matching
     * R.styleable.RippleView_* indices.
     */
    public static int[] styleAttrIds = R.styleable.RippleView;
}
