package jp.com.quavetia.contactsxpro.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import jp.com.quavetia.contactsxpro.ScrollCallbacks;

/**
 * ListView that reports its scroll offset to ScrollCallbacks and still hands the scroll events on
 * to its own OnScrollListener.
 */
public class ObservableListView extends ListView {

    /**
     * Tracks a list's offset in px, 0 at the top. The callbacks get the new offset while
     * getCurrentScrollY still gives the previous one.
     */
    static final class ScrollTracker implements AbsListView.OnScrollListener {
        ScrollCallbacks callbacks;
        AbsListView.OnScrollListener listener;
        int scrollY = 0;

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (listener != null) {
                listener.onScrollStateChanged(view, scrollState);
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (listener != null) {
                listener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
            // Rows are taken to be as tall as the first visible one.
            View top = view.getChildAt(0);
            int y = top == null ? 0 : firstVisibleItem * top.getHeight() - top.getTop();
            if (callbacks != null && y != scrollY) {
                callbacks.onScrollChanged(y);
            }
            scrollY = y;
        }
    }

    private final ScrollTracker tracker = new ScrollTracker();

    public ObservableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnScrollListener(tracker);
    }

    @Override
    public void setOnScrollListener(OnScrollListener listener) {
        tracker.listener = listener;
    }

    public void setScrollViewCallbacks(ScrollCallbacks callbacks) {
        tracker.callbacks = callbacks;
    }

    public int getCurrentScrollY() {
        return tracker.scrollY;
    }
}
