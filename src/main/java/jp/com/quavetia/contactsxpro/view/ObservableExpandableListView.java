/*
 * Installs ObservableListView's ScrollTracker as the only real scroll listener; an outside
 * OnScrollListener and the ScrollCallbacks are kept on the tracker, so both are told of every
 * scroll.
 */
package jp.com.quavetia.contactsxpro.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListView;

import jp.com.quavetia.contactsxpro.ScrollCallbacks;

/**
 * ExpandableListView that reports its scroll offset to ScrollCallbacks, as ObservableListView
 * does.
 */
public class ObservableExpandableListView extends ExpandableListView {

    private final ObservableListView.ScrollTracker tracker = new ObservableListView.ScrollTracker();

    public ObservableExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Goes to the superclass directly, as the override below would store the tracker as its
        // own listener.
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
