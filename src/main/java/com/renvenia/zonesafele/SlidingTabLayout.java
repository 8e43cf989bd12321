/*
 * Keeps a horizontal strip of TextView tabs, one per page of the pager's adapter, inside a scroll
 * view and in step with the pager. setViewPager clears the strip, registers an
 * InternalViewPagerListener and builds the tabs. That listener passes the page position and offset
 * to TabStrip, scrolls the strip so the tab stays centred, marks the selected tab, and then
 * forwards each call to the listener given to setOnPageChangeListener. TabStrip draws the
 * indicator after its children, sliding it between neighbouring tabs while the pager is between
 * pages.
 */
package com.renvenia.zonesafele;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Tab strip for a ViewPager: one text tab per page title. It follows the pager as it scrolls and
 * draws an indicator line under the selected tab. Clicking a tab selects its page.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * Gives the indicator colour for the tab at a position.
     */
    public interface TabColorizer {
        /**
         * Called on every draw of the strip with the selected tab's position, so the colour can
         * differ per tab.
         */
        int getIndicatorColor(int position);
    }

    private static final int TAB_PADDING_DIPS = 16;
    private static final int TAB_TEXT_SIZE_SP = 12;
    private static final int INDICATOR_THICKNESS_DIPS = 3;
    /**
     * An opaque ARGB colour, used when no colorizer has been set.
     */
    private static final int DEFAULT_INDICATOR_COLOR = 0xFF33B5E5;

    /**
     * Created once in the constructor and added as the scroll view's only child; every tab is a
     * child of it.
     */
    private final TabStrip mTabStrip;
    private ViewPager mViewPager;
    /**
     * The host's listener; the strip passes every page change on to it.
     */
    private ViewPager.OnPageChangeListener mViewPagerPageChangeListener;
    private boolean mDistributeEvenly;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHorizontalScrollBarEnabled(false);
        // Lets the strip fill the width, so evenly distributed tabs share it.
        setFillViewport(true);
        mTabStrip = new TabStrip(context);
        addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    /**
     * Must be set before setViewPager, which builds the tabs.
     */
    public void setDistributeEvenly(boolean distributeEvenly) {
        mDistributeEvenly = distributeEvenly;
    }

    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        // TabStrip reads the colorizer on each draw, so the invalidate makes the new colour show
        // at once.
        mTabStrip.mTabColorizer = tabColorizer;
        mTabStrip.invalidate();
    }

    /**
     * The strip's own handling runs first, and then each pager callback is passed on to this
     * listener.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mViewPagerPageChangeListener = listener;
    }

    /**
     * Builds one tab per page of the pager's adapter, so the adapter must be set first.
     */
    public void setViewPager(ViewPager viewPager) {
        // Old tabs are removed, so calling this again rebuilds the strip instead of adding to it.
        mTabStrip.removeAllViews();
        mViewPager = viewPager;
        if (viewPager != null) {
            // addOnPageChangeListener adds to the pager's listeners rather than replacing them.
            viewPager.addOnPageChangeListener(new InternalViewPagerListener());
            populateTabStrip();
        }
    }

    private void populateTabStrip() {
        final PagerAdapter adapter = mViewPager.getAdapter();
        final float density = getResources().getDisplayMetrics().density;
        // Converts dips to pixels: at density 2.0, 16 dips become 32 px of padding on every side.
        final int padding = (int) (TAB_PADDING_DIPS * density);
        final int current = mViewPager.getCurrentItem();

        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setGravity(Gravity.CENTER);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, TAB_TEXT_SIZE_SP);
            tab.setTypeface(Typeface.DEFAULT_BOLD);
            tab.setAllCaps(true);
            tab.setPadding(padding, padding, padding, padding);
            tab.setText(adapter.getPageTitle(i));

            TypedValue outValue = new TypedValue();
            // Press feedback comes from the theme's selectableItemBackground when the theme
            // defines it; otherwise the tab keeps no background.
            if (getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)) {
                tab.setBackgroundResource(outValue.resourceId);
            }

            // A final copy of i, so the click listener selects the page this tab was built for.
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mViewPager.setCurrentItem(position);
                }
            });

            LinearLayout.LayoutParams lp;
            // With zero width and weight 1, each of n tabs takes 1/n of the strip, which fills the
            // viewport. Otherwise each tab is as wide as its text plus padding, and the strip can
            // scroll.
            if (mDistributeEvenly) {
                lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
            } else {
                lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);
            }
            mTabStrip.addView(tab, lp);
            // Only the tab of the pager's current page starts selected.
            tab.setSelected(i == current);
        }
        // Places the indicator under the current tab before the pager has sent any event.
        mTabStrip.onViewPagerPageChanged(current, 0f);
    }

    /**
     * Scrolls so that the tab, moved on by the offset as a fraction of its width, is centred.
     */
    private void scrollToTab(int tabIndex, float positionOffset) {
        View selectedChild = mTabStrip.getChildAt(tabIndex);
        if (selectedChild != null) {
            // The strip is scrolled so the shifted tab sits in the middle. For example, a tab with
            // left 300 and width 100, an offset of 0.5 and a view width of 400 gives 300 + 50 -
            // 150 = 200, which puts the tab's shifted centre at 400 - 200 = 200, half the view.
            // HorizontalScrollView clamps the scroll to its range.
            int targetScrollX = selectedChild.getLeft()
                    + Math.round(positionOffset * selectedChild.getWidth())
                    - (getWidth() - selectedChild.getWidth()) / 2;
            scrollTo(targetScrollX, 0);
        }
    }

    private class InternalViewPagerListener implements ViewPager.OnPageChangeListener {
        /**
         * Holds the last state reported by the pager; onPageSelected checks it to see whether
         * onPageScrolled is already moving the indicator.
         */
        private int mScrollState = ViewPager.SCROLL_STATE_IDLE;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Positions without a built tab are skipped here, but they are still forwarded to the
            // host's listener.
            if (position < mTabStrip.getChildCount()) {
                mTabStrip.onViewPagerPageChanged(position, positionOffset);
                scrollToTab(position, positionOffset);
            }
            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            mScrollState = state;
            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // While the pager is dragged or settling, onPageScrolled moves the indicator.
            if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
                mTabStrip.onViewPagerPageChanged(position, 0f);
                scrollToTab(position, 0f);
            }
            // Every tab's selected state is reset whatever the scroll state, so only the new
            // page's tab stays selected.
            for (int i = 0; i < mTabStrip.getChildCount(); i++) {
                mTabStrip.getChildAt(i).setSelected(position == i);
            }
            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageSelected(position);
            }
        }
    }

    /**
     * Holds the tabs and draws the indicator line along its bottom edge.
     */
    private static class TabStrip extends LinearLayout {
        /**
         * A single paint is reused; its colour is set again on every draw.
         */
        private final Paint mIndicatorPaint = new Paint();
        private final int mIndicatorThickness;
        private TabColorizer mTabColorizer;
        private int mSelectedPosition;
        private float mSelectionOffset;

        TabStrip(Context context) {
            super(context);
            // The cast truncates: 3 dips at density 1.5 give 4 px.
            mIndicatorThickness = (int) (INDICATOR_THICKNESS_DIPS * getResources().getDisplayMetrics().density);
        }

        /**
         * While the pager scrolls, position is the left-hand page and the offset, from 0 to 1,
         * says how far it has moved towards the next page.
         */
        void onViewPagerPageChanged(int position, float positionOffset) {
            mSelectedPosition = position;
            mSelectionOffset = positionOffset;
            invalidate();
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            // Drawing after the children puts the line on top of the tabs.
            super.dispatchDraw(canvas);
            // There is no tab at that position before the tabs are built or once they are removed,
            // so nothing is drawn.
            View selected = getChildAt(mSelectedPosition);
            if (selected == null) {
                return;
            }
            float left = selected.getLeft();
            float right = selected.getRight();
            // Between two pages the line slides from the selected tab towards the next one.
            if (mSelectionOffset > 0f && mSelectedPosition < getChildCount() - 1) {
                View next = getChildAt(mSelectedPosition + 1);
                // A linear blend of the two tabs' edges. For example, offset 0.25, current left 0
                // and next left 200 give 0.25 * 200 + 0.75 * 0 = 50.
                left = mSelectionOffset * next.getLeft() + (1f - mSelectionOffset) * left;
                right = mSelectionOffset * next.getRight() + (1f - mSelectionOffset) * right;
            }
            mIndicatorPaint.setColor(mTabColorizer != null
                    ? mTabColorizer.getIndicatorColor(mSelectedPosition) : DEFAULT_INDICATOR_COLOR);
            // The rectangle covers the bottom mIndicatorThickness pixels of the strip.
            canvas.drawRect(left, getHeight() - mIndicatorThickness, right, getHeight(), mIndicatorPaint);
        }
    }
}
