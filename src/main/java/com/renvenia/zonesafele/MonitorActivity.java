/*
 * Builds the monitor screen from a toolbar, a ViewPager and a SlidingTabLayout. The page titles
 * and the fragment names come from two string arrays and go to SlidingTabsPagerAdapter. The tab
 * strip is attached only after the pager has its adapter, because setViewPager builds one tab per
 * adapter page. The toolbar's up arrow is routed to onBackPressed.
 */
package com.renvenia.zonesafele;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

/**
 * Live view of the controller in tabs: events, tag reads, speed and time. Each tab fragment
 * talks to the controller through the application by itself.
 */
public class MonitorActivity extends ActionBarActivity {
    private Resources mResources;
    private Toolbar mToolbar;
    private SlidingTabLayout mSlidingTabLayout;
    private ViewPager mViewPager;
    private SlidingTabsPagerAdapter mSlidingTabsPagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_monitor);

        mResources = getResources();

        mToolbar = (Toolbar) findViewById(R.id.monitor_tool_bar);
        setSupportActionBar(mToolbar);
        // The up arrow shown here does nothing by itself; the navigation click listener below
        // makes it act as back.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        setTitle(mResources.getString(R.string.title_activity_monitor));

        // The two arrays are passed side by side to the adapter. The length of the titles array
        // also sets the off-screen page limit below.
        String[] tabsNames = mResources.getStringArray(R.array.monitor_tab_titles);
        String[] tabsFragments = mResources.getStringArray(R.array.monitor_tab_fragments);
        mSlidingTabsPagerAdapter = new SlidingTabsPagerAdapter(getSupportFragmentManager(), this, tabsNames, tabsFragments);
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mSlidingTabsPagerAdapter);

        mSlidingTabLayout = (SlidingTabLayout) findViewById(R.id.tabs);
        // This has to come before setViewPager, because the tabs' layout params are fixed when the
        // tabs are built.
        mSlidingTabLayout.setDistributeEvenly(true);
        // The colorizer ignores the position, so every tab's indicator uses the same colour
        // resource.
        mSlidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                return mResources.getColor(R.color.tabsIndicatorColor);
            }
        });
        // The pager already has its adapter at this point, which setViewPager needs in order to
        // count the tabs.
        mSlidingTabLayout.setViewPager(mViewPager);
        // Keep every tab alive, so the event and tag lists survive switching tabs.
        mViewPager.setOffscreenPageLimit(tabsNames.length);
    }
}
