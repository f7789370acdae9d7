package jp.com.quavetia.contactsxpro.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

/**
 * The design library's collapsing header, with a subtitle and a nickname drawn under its title
 * by headerStyler.
 */
public class CollapsingToolbarLayout extends android.support.design.widget.CollapsingToolbarLayout {

    public CollapsingHeaderStyler headerStyler;

    public CollapsingToolbarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        headerStyler = new CollapsingHeaderStyler(this);
    }

    /**
     * Runs again on each move of the app bar, since the collapsing title redraws the layout.
     */
    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (headerStyler != null) {
            headerStyler.draw(canvas);
        }
    }
}
