package jp.com.quavetia.contactsxpro;

import android.support.v4.view.ViewPager;

/**
 * Indicator that follows the page changes of the ViewPager it is bound to.
 */
public interface PageIndicator extends ViewPager.OnPageChangeListener {
    /**
     * Bind the indicator to a ViewPager.
     */
    void setViewPager(ViewPager view);

    /**
     * Set the current page.
     */
    void setCurrentItem(int item);

}
