/*
 * A LinearLayout that draws its own dividers between children, reading the divider drawable,
 * showDividers flags and padding from the vpiTabPageIndicatorStyle theme attribute.
 * measureChildWithMargins reserves room by overwriting a child's leading margin (top when
 * vertical, left when horizontal), and onDraw paints the drawable into that space. Both depend on
 * shouldDrawDividerAt, which allows only middle positions with SHOW_DIVIDER_MIDDLE set and a
 * visible earlier sibling. setDividerDrawable caches the drawable's intrinsic size and enables
 * drawing only when a drawable exists.
 */
package jp.com.quavetia.contactsxpro;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.LinearLayout;

final class DividerLinearLayout extends LinearLayout {
    /**
     * Order matters: the constructor reads these by index, 0 for the drawable, 1 for showDividers
     * and 2 for dividerPadding.
     */
    private static final int[] ATTRS = new int[] {
        android.R.attr.divider,
        android.R.attr.showDividers,
        android.R.attr.dividerPadding
    };

    private Drawable divider;
    private int dividerWidth;
    private int dividerHeight;
    private int dividerPadding;
    private int showDividers;

    public DividerLinearLayout(Context context) {
        super(context);
        // No AttributeSet is passed, so values come only from the style resolved through
        // R.attr.vpiTabPageIndicatorStyle.
        final TypedArray a = context.obtainStyledAttributes(null, ATTRS, R.attr.vpiTabPageIndicatorStyle, 0);
        setDividerDrawable(a.getDrawable(0));
        dividerPadding = a.getDimensionPixelSize(2, 0);
        // With the SHOW_DIVIDER_NONE default, no divider is measured or drawn unless the style
        // sets the middle flag.
        showDividers = a.getInteger(1, SHOW_DIVIDER_NONE);
        a.recycle();
    }

    @Override
    public final void setDividerDrawable(final Drawable divider) {
        // Passing the same drawable again returns early and skips another layout pass.
        if (divider == this.divider) return;

        this.divider = divider;
        if (divider != null) {
            dividerWidth = divider.getIntrinsicWidth();
            dividerHeight = divider.getIntrinsicHeight();
        } else {
            dividerWidth = 0;
            dividerHeight = 0;
        }
        // onDraw is only called while willNotDraw is false, so drawing is switched on exactly when
        // there is a drawable to paint.
        setWillNotDraw(divider == null);
        requestLayout();
    }

    @Override
    protected final void measureChildWithMargins(final View child,
                                                 final int parentWidthMeasureSpec, final int widthUsed,
                                                 final int parentHeightMeasureSpec, final int heightUsed) {
        final int index = indexOfChild(child);
        final int orientation = getOrientation();
        final android.widget.LinearLayout.LayoutParams params =
                (android.widget.LinearLayout.LayoutParams) child.getLayoutParams();

        // The margin is assigned, not added: a child preceded by a divider has its own top or left
        // margin replaced by the divider size.
        if (shouldDrawDividerAt(index)) {
            // Measure space for the divider by altering the view's margin.
            if (orientation == VERTICAL) {
                params.topMargin = dividerHeight;
            } else {
                params.leftMargin = dividerWidth;
            }
        }

        final int count = getChildCount();
        if (index == count - 1) {
            if (shouldDrawDividerAt(count)) {
                if (orientation == VERTICAL) {
                    params.bottomMargin = dividerHeight;
                } else {
                    params.rightMargin = dividerWidth;
                }
            }
        }

        super.measureChildWithMargins(child, parentWidthMeasureSpec, widthUsed,
                parentHeightMeasureSpec, heightUsed);
    }

    @Override
    protected final void onDraw(final Canvas canvas) {
        if (divider != null) {
            if (getOrientation() == VERTICAL) {
                final int count = getChildCount();
                for (int i = 0; i < count; i++) {
                    final View child = getChildAt(i);
                    if (child != null && child.getVisibility() != GONE) {
                        if (shouldDrawDividerAt(i)) {
                            final android.widget.LinearLayout.LayoutParams lp =
                                    (android.widget.LinearLayout.LayoutParams) child.getLayoutParams();
                            // Subtracting the margin moves back to the space reserved while
                            // measuring. Example: child top 120 with topMargin 2 (dividerHeight)
                            // draws the divider from 118 to 120.
                            final int top = child.getTop() - lp.topMargin;
                            drawHorizontalDivider(canvas, top);
                        }
                    }
                }

                if (shouldDrawDividerAt(count)) {
                    final View child = getChildAt(count - 1);
                    final int bottom = (child == null) ? getHeight() - getPaddingBottom() - dividerHeight
                            : child.getBottom();
                    drawHorizontalDivider(canvas, bottom);
                }
            } else {
                final int count = getChildCount();
                for (int i = 0; i < count; i++) {
                    final View child = getChildAt(i);
                    if (child != null && child.getVisibility() != GONE) {
                        if (shouldDrawDividerAt(i)) {
                            final android.widget.LinearLayout.LayoutParams lp =
                                    (android.widget.LinearLayout.LayoutParams) child.getLayoutParams();
                            final int left = child.getLeft() - lp.leftMargin;
                            drawVerticalDivider(canvas, left);
                        }
                    }
                }

                if (shouldDrawDividerAt(count)) {
                    final View child = getChildAt(count - 1);
                    final int right = (child == null) ? getWidth() - getPaddingRight() - dividerWidth
                            : child.getRight();
                    drawVerticalDivider(canvas, right);
                }
            }
        }
        super.onDraw(canvas);
    }

    /**
     * Spans the width inside padding, inset by dividerPadding on each side. Example: width 400, no
     * padding, dividerPadding 16 gives bounds 16 to 384, dividerHeight tall from top.
     */
    private void drawHorizontalDivider(final Canvas canvas, final int top) {
        divider.setBounds(getPaddingLeft() + dividerPadding, top,
                getWidth() - getPaddingRight() - dividerPadding, top + dividerHeight);
        divider.draw(canvas);
    }

    /**
     * Vertical counterpart: dividerWidth wide from left, spanning the height inside padding, inset
     * by dividerPadding at top and bottom.
     */
    private void drawVerticalDivider(final Canvas canvas, final int left) {
        divider.setBounds(left, getPaddingTop() + dividerPadding,
                left + dividerWidth, getHeight() - getPaddingBottom() - dividerPadding);
        divider.draw(canvas);
    }

    /**
     * Determines whether a divider should be drawn at a certain index.
     *
     * @param index
     *            The index of the child view to check
     * @return Whether a divider should be drawn
     */
    private boolean shouldDrawDividerAt(final int index) {
        // Index 0 has nothing before it and getChildCount() is past the last child, so only
        // positions between children can get a divider.
        if (index == 0 || index == getChildCount()) return false;
        if ((showDividers & SHOW_DIVIDER_MIDDLE) == 0) return false;

        // The child index is in the normal range. Check that at least one sibling before it is visible
        for (int i = index - 1; i >= 0; i--) {
            final View sibling = getChildAt(i);
            if (sibling.getVisibility() != GONE) return true;
        }
        return false;
    }
}
