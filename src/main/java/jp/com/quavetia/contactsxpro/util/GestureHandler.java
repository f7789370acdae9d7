package jp.com.quavetia.contactsxpro.util;

import android.graphics.Canvas;
import android.view.MotionEvent;
import android.widget.Adapter;

/**
 * Base for touch gestures over an adapter's items. Lock changes are reported through
 * StateListener.
 */
public abstract class GestureHandler {

    public interface StateListener {
        void onStateChanged(boolean locked);
    }

    /**
     * Both flags start false and are read and written directly by callers.
     */
    public boolean enabled = false;
    public boolean locked = false;

    public abstract void reset();

    public abstract void onPositionChanged(int width, int height);

    public abstract void onDraw(Canvas canvas);

    public abstract void setAdapter(Adapter adapter);

    public abstract void setListener(StateListener listener);

    /**
     * onDown, onMove and onUp tell whether a touch position lies on the index, its expanded
     * column or its second column.
     */
    public abstract boolean onDown(float x, float y);

    public abstract boolean onTouchEvent(MotionEvent event);

    public abstract void dismiss();

    public abstract boolean onMove(float x, float y);

    public abstract boolean onUp(float x, float y);
}
