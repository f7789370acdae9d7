/*
 * A contract for building a StateListDrawable from one int color.
 */
package jp.com.quavetia.contactsxpro;

import android.graphics.drawable.StateListDrawable;

public interface StateDrawableProvider {
    StateListDrawable createDrawable(int color);
}
