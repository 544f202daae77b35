/*
 * A HorizontalScrollView that reports every horizontal scroll change to at most one listener, so
 * another view can follow its offset.
 */
package eu.dorvato.app.ui.guide;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class SyncedHorizontalScrollView extends HorizontalScrollView {
    private OnScrollListener listener;

    public interface OnScrollListener {
        void onScroll(SyncedHorizontalScrollView source, int scrollX);
    }

    public SyncedHorizontalScrollView(Context context) {
        super(context);
    }

    public SyncedHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SyncedHorizontalScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (listener != null) {
            // Passes itself as the source, so a listener shared between several views can avoid
            // echoing the offset back to the view that moved.
            listener.onScroll(this, l);
        }
    }

    /**
     * Replaces any earlier listener; passing null stops the reports.
     */
    public void setOnScrollListener(OnScrollListener listener) {
        this.listener = listener;
    }
}
