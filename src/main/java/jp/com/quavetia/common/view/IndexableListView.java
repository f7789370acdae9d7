package jp.com.quavetia.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListAdapter;

import jp.com.quavetia.contactsxpro.ContactsApplication;
import jp.com.quavetia.contactsxpro.util.ContactUtils;
import jp.com.quavetia.contactsxpro.util.GestureHandler;
import jp.com.quavetia.contactsxpro.util.SideIndexBar;
import jp.com.quavetia.contactsxpro.util.SideIndexer;
import jp.com.quavetia.contactsxpro.view.ObservableListView;

/**
 * List with a side index drawn over it: the kana index (SideIndexer) under a Japanese locale
 * setting, else the alphabet bar (SideIndexBar). Dragging the index scrolls the list.
 */
public class IndexableListView extends ObservableListView {

    private final GestureHandler indexer;

    /**
     * False hides the index and passes every touch to the list, as while a search shows its
     * results. setStateListener turns it back on.
     */
    public boolean indexerVisible = true;

    /**
     * False drops the top padding set by applyPaddingTop, as while the search bar is open.
     */
    public boolean showHeader = true;

    private int headerPadding = 0;

    public IndexableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (ContactUtils.isJapaneseLocale(ContactsApplication.getInstance().locale)) {
            indexer = new SideIndexer(context, this);
        } else {
            indexer = new SideIndexBar(context, this);
        }
    }

    /**
     * The index reports its drags to the listener (the activity locks its paging meanwhile), and
     * rebuilds its sub index from the adapter's current rows.
     */
    public void setStateListener(GestureHandler.StateListener listener) {
        indexer.setListener(listener);
        indexer.reset();
        indexerVisible = true;
    }

    public void applyPaddingTop(int padding) {
        headerPadding = padding;
        requestLayout();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        indexer.setAdapter(adapter);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Set only when it changes: setting the padding while a layout is pending resyncs the list
        // to its first row, and a jump made by setSelection would be lost.
        final int top = showHeader ? headerPadding : 0;
        if (getPaddingTop() != top) {
            setPadding(getPaddingLeft(), top, getPaddingRight(), getPaddingBottom());
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        indexer.onPositionChanged(w, h);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (indexerVisible) {
            indexer.onDraw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A drag that began on the index keeps every event of its gesture, the lift included.
        boolean dragging = indexer.enabled;
        if (indexerVisible && (indexer.onTouchEvent(event) || dragging)) {
            return true;
        }
        return super.onTouchEvent(event);
    }
}
