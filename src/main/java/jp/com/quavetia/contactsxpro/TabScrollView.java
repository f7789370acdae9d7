/*
 * Abstract HorizontalScrollView that joins the TabNumberConsumer and PageIndicator contracts,
 * leaving all their methods to subclasses.
 */
package jp.com.quavetia.contactsxpro;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public abstract class TabScrollView extends HorizontalScrollView implements TabNumberConsumer, PageIndicator {

    public TabScrollView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }
}
