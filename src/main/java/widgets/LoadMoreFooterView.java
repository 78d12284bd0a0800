package widgets;

import android.content.Context;
import android.util.AttributeSet;

import in.srain.cube.views.loadmore.LoadMoreDefaultFooterView;

/**
 * The load-more footer shared by the app's lists. It is cube-sdk's default footer (loading, "load
 * more", empty and no-more states), so a LoadMoreContainer can take it both as its load-more view
 * and as its LoadMoreUIHandler.
 */
public class LoadMoreFooterView extends LoadMoreDefaultFooterView {

    public LoadMoreFooterView(Context context) {
        super(context);
    }

    public LoadMoreFooterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LoadMoreFooterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
