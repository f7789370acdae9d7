package jp.com.quavetia.contactsxpro.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.design.widget.AppBarLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.DisplayMetrics;

/**
 * The texts of a CollapsingToolbarLayout's header. The title is the layout's own collapsing
 * title; the subtitle and the nickname are drawn under it and fade out as the header collapses.
 */
public final class CollapsingHeaderStyler {

    public String title;
    public String subtitle;
    public String nickname;
    public int textColor;
    public final TextPaint titlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    public final TextPaint subtitlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    public final TextPaint nicknamePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    private final CollapsingToolbarLayout layout;
    private final int margin;
    // Baselines, measured up from the layout's bottom edge
    private float subtitleOffset;
    private float nicknameOffset;

    CollapsingHeaderStyler(CollapsingToolbarLayout layout) {
        this.layout = layout;
        DisplayMetrics metrics = layout.getResources().getDisplayMetrics();
        margin = Math.round(32 * metrics.density);
        subtitlePaint.setTextSize(14 * metrics.scaledDensity);
        nicknamePaint.setTextSize(14 * metrics.scaledDensity);
    }

    /**
     * Lifts the expanded title above one line each for the subtitle and the nickname, and places
     * those lines.
     */
    public void calculateOffsets() {
        float nicknameLine = TextUtils.isEmpty(nickname) ? 0 : nicknamePaint.getFontSpacing();
        float subtitleLine = TextUtils.isEmpty(subtitle) ? 0 : subtitlePaint.getFontSpacing();
        layout.setExpandedTitleMarginBottom(Math.round(margin + nicknameLine + subtitleLine));
        nicknameOffset = margin + nicknameLine + nicknamePaint.ascent();
        subtitleOffset = margin + nicknameLine + subtitleLine + subtitlePaint.ascent();
    }

    /**
     * Hands the title and its colours to the layout and redraws.
     */
    public void recalculate() {
        layout.setTitle(title);
        layout.setExpandedTitleColor(textColor);
        layout.setCollapsedTitleTextColor(titlePaint.getColor());
        layout.invalidate();
    }

    void draw(Canvas canvas) {
        float collapsed = 0;
        if (layout.getParent() instanceof AppBarLayout) {
            AppBarLayout bar = (AppBarLayout) layout.getParent();
            collapsed = bar.getTotalScrollRange() == 0 ? 0 : -bar.getTop() / (float) bar.getTotalScrollRange();
        }
        int alpha = Math.round(255 * (1 - Math.min(1, Math.max(0, collapsed))));
        float x = layout.getExpandedTitleMarginStart();
        if (!TextUtils.isEmpty(subtitle)) {
            subtitlePaint.setAlpha(alpha);
            canvas.drawText(subtitle, x, layout.getHeight() - subtitleOffset, subtitlePaint);
        }
        if (!TextUtils.isEmpty(nickname)) {
            nicknamePaint.setAlpha(alpha);
            canvas.drawText(nickname, x, layout.getHeight() - nicknameOffset, nicknamePaint);
        }
    }
}
