package widgets;

import android.content.Context;
import android.util.AttributeSet;

import in.srain.cube.views.ptr.PtrClassicDefaultHeader;

/**
 * The pull-to-refresh header shared by the app's lists. It is ultra-ptr's classic header (arrow,
 * "pull down"/"release" text and last update time), so it can be set with
 * PtrFrameLayout.setHeaderView and registered with addPtrUIHandler.
 */
public class RefreshHeaderView extends PtrClassicDefaultHeader {

    public RefreshHeaderView(Context context) {
        super(context);
    }

    public RefreshHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RefreshHeaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
