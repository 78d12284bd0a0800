package widgets;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

import java.util.ArrayList;

/**
 * A GridView with header views above the cells. Each header takes one whole row: the first
 * position of the row holds the header, stretched to the grid's width, and the other
 * getNumColumns() - 1 positions are empty cells of the same height. So with 3 columns and one
 * header, adapter position 3 is the wrapped adapter's item 0. The grid counts as empty (and shows
 * its empty view) when the wrapped adapter has no items, whatever the headers.
 */
public class HeaderGridView extends GridView {

    private final ArrayList<FullWidthLayout> headers = new ArrayList<>();
    private HeaderAdapter headerAdapter;
    // No initializer: GridView's constructor sets it through setNumColumns before our fields run.
    private int requestedColumns;

    public HeaderGridView(Context context) {
        super(context);
    }

    public HeaderGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HeaderGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setNumColumns(int numColumns) {
        requestedColumns = numColumns;
        super.setNumColumns(numColumns);
        if (headerAdapter != null) {
            headerAdapter.notifyChanged();
        }
    }

    /**
     * Adds a header row. Call it before or after setAdapter.
     */
    public void addHeaderView(View view) {
        FullWidthLayout container = new FullWidthLayout(getContext());
        container.addView(view);
        headers.add(container);
        if (headerAdapter != null) {
            headerAdapter.notifyChanged();
        }
    }

    public int getHeaderViewCount() {
        return headers.size();
    }

    /**
     * Distance in pixels from the top of the grid's content to the row of the given adapter
     * position, with the grid scrolled to the top: the header rows above it plus the cell rows
     * above it with their spacing. Position 0 gives 0.
     */
    public int getScrollOffset(int position) {
        int columns = getColumnCount();
        int row = position / columns;
        int offset = 0;
        for (int i = 0; i < row && i < headers.size(); i++) {
            offset += headers.get(i).getMeasuredHeight() + getVerticalSpacing();
        }
        int cellRows = row - headers.size();
        if (cellRows > 0) {
            offset += cellRows * (getCellHeight() + getVerticalSpacing());
        }
        return offset;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (headerAdapter != null) {
            headerAdapter.release();
        }
        headerAdapter = adapter == null ? null : new HeaderAdapter(adapter);
        super.setAdapter(headerAdapter);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // An auto-fit column count is only known once measured.
        if (headerAdapter != null && headerAdapter.columns != getColumnCount()) {
            headerAdapter.notifyChanged();
        }
    }

    private int getColumnCount() {
        int columns = getNumColumns();
        if (columns <= 0) {
            columns = requestedColumns;
        }
        return columns > 0 ? columns : 1;
    }

    private int getCellHeight() {
        int firstCell = headers.size() * getColumnCount();
        int index = firstCell - getFirstVisiblePosition();
        if (index >= 0 && index < getChildCount()) {
            return getChildAt(index).getHeight();
        }
        return 0;
    }

    /**
     * Holds a header and measures it at the grid's full inner width rather than one column's.
     */
    private class FullWidthLayout extends FrameLayout {
        FullWidthLayout(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = HeaderGridView.this.getMeasuredWidth() - HeaderGridView.this.getPaddingLeft()
                    - HeaderGridView.this.getPaddingRight();
            if (width > 0) {
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Empty cell filling the rest of a header row, as tall as its header so the row keeps the
     * header's height.
     */
    private static class RowFiller extends View {
        final View header;

        RowFiller(Context context, View header) {
            super(context);
            this.header = header;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), header.getMeasuredHeight());
        }
    }

    private class HeaderAdapter implements WrapperListAdapter {
        private final ListAdapter adapter;
        private final DataSetObservable observable = new DataSetObservable();
        private final DataSetObserver forwarder = new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyChanged();
            }

            @Override
            public void onInvalidated() {
                observable.notifyInvalidated();
            }
        };
        int columns;

        HeaderAdapter(ListAdapter adapter) {
            this.adapter = adapter;
            this.columns = getColumnCount();
            adapter.registerDataSetObserver(forwarder);
        }

        void release() {
            adapter.unregisterDataSetObserver(forwarder);
        }

        void notifyChanged() {
            columns = getColumnCount();
            observable.notifyChanged();
        }

        private int headerPositions() {
            return headers.size() * columns;
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return adapter;
        }

        @Override
        public int getCount() {
            return headerPositions() + adapter.getCount();
        }

        @Override
        public boolean isEmpty() {
            return adapter.isEmpty();
        }

        @Override
        public Object getItem(int position) {
            int headerPositions = headerPositions();
            if (position < headerPositions) {
                return null;
            }
            return adapter.getItem(position - headerPositions);
        }

        @Override
        public long getItemId(int position) {
            int headerPositions = headerPositions();
            if (position < headerPositions) {
                return -1;
            }
            return adapter.getItemId(position - headerPositions);
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int headerPositions = headerPositions();
            if (position < headerPositions) {
                FullWidthLayout header = headers.get(position / columns);
                if (position % columns == 0) {
                    return header;
                }
                return new RowFiller(getContext(), header);
            }
            return adapter.getView(position - headerPositions, convertView, parent);
        }

        @Override
        public int getItemViewType(int position) {
            if (position < headerPositions()) {
                return AdapterView.ITEM_VIEW_TYPE_HEADER_OR_FOOTER;
            }
            return adapter.getItemViewType(position - headerPositions());
        }

        @Override
        public int getViewTypeCount() {
            return adapter.getViewTypeCount();
        }

        @Override
        public boolean areAllItemsEnabled() {
            return headers.isEmpty() && adapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            int headerPositions = headerPositions();
            if (position < headerPositions) {
                return false;
            }
            return adapter.isEnabled(position - headerPositions);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            observable.registerObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            observable.unregisterObserver(observer);
        }
    }
}
