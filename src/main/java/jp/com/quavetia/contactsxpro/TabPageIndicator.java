package jp.com.quavetia.contactsxpro;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The tab strip above MainActivity's pager: one label a page, the current one selected.
 */
public class TabPageIndicator extends TabScrollView {

    private final DividerLinearLayout tabLayout;
    private ViewPager viewPager;
    private int[] tabNumbers = new int[0];

    public TabPageIndicator(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        tabLayout = new DividerLinearLayout(context);
        addView(tabLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void setTabNumbers(final int[] pageNumbers) {
        tabNumbers = pageNumbers;
        notifyDataSetChanged();
    }

    @Override
    public void setViewPager(final ViewPager view) {
        viewPager = view;
        view.addOnPageChangeListener(this);
        notifyDataSetChanged();
    }

    /**
     * Builds one label for each page of the pager's adapter.
     */
    public void notifyDataSetChanged() {
        tabLayout.removeAllViews();
        final PagerAdapter adapter = viewPager == null ? null : viewPager.getAdapter();
        final int count = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < count; i++) {
            final int position = i;
            final TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setTag(i < tabNumbers.length ? tabNumbers[i] : i);
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(32, 16, 32, 16);
            tab.setBackgroundResource(R.drawable.tab_background);
            tab.setTextColor(getContext().getColorStateList(R.color.tab_text));
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(final View v) {
                    setCurrentItem(position);
                }
            });
            tabLayout.addView(tab);
        }
        setCurrentItem(viewPager == null ? 0 : viewPager.getCurrentItem());
    }

    @Override
    public void setCurrentItem(final int item) {
        if (viewPager != null && viewPager.getCurrentItem() != item) {
            viewPager.setCurrentItem(item);
        }
        for (int i = 0; i < tabLayout.getChildCount(); i++) {
            tabLayout.getChildAt(i).setSelected(i == item);
        }
        final View selected = tabLayout.getChildAt(item);
        if (selected != null) {
            smoothScrollTo(selected.getLeft() - (getWidth() - selected.getWidth()) / 2, 0);
        }
    }

    @Override
    public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(final int position) {
        setCurrentItem(position);
    }

    @Override
    public void onPageScrollStateChanged(final int state) {
    }
}
