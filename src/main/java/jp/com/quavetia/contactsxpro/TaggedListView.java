/*
 * A ListView that also serves as a click listener for Integer-tagged views. A click reports the
 * tag as the item position and the view id as the item id.
 */
package jp.com.quavetia.contactsxpro;

import android.content.Context;
import android.view.View;
import android.widget.ListView;

public final class TaggedListView extends ListView implements View.OnClickListener {

    public TaggedListView(Context context) {
        super(context);
    }

    @Override
    public final void onClick(final View v) {
        if (v != null && v.getTag() != null) {
            // The tag must be an Integer, or this cast throws ClassCastException.
            performItemClick(v, (Integer) (v.getTag()), v.getId());
        }
    }
}
