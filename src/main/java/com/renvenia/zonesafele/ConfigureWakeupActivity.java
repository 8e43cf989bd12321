package com.renvenia.zonesafele;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

/**
 * <p>
 * A parent (surrogate) activity to deliver appropriate fragments to the pager depending on what the user wanted to configure.
 * </p>
 */

public class ConfigureWakeupActivity extends ActionBarActivity implements OnProgressChangedListener {

    /**
     * Carries the wakeup address as a char. Without it, 'M' is used and appended to the title.
     */
    public static final String EXTRA_TO = "com.renvenia.zonesafele.EXTRA_TO";

    private ZoneSafeApplication mZoneSafeApplication;
    private Resources mResources;
    private ViewPager mViewPager;
    private SlidingTabLayout mSlidingTabLayout;
    private SlidingTabsPreferencePagerAdapter mSlidingTabsPreferencePagerAdapter;
    private char mWakeupAddress; // The wakeup address we're configuring
    private ProgressBar mProgressBar;
    /**
     * Shared by every tab fragment through OnProgressChangedListener. The spinner shows only while
     * this is above zero.
     */
    private int mOutstandingRequests = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_configurewakeup);
        mResources = getResources();

        // Set up the ActionBar
        final Toolbar toolbar = (Toolbar) findViewById(R.id.configurewakeup_tool_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Handle the ActionBar "back" button
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Save the address we're configuring
        mWakeupAddress = getIntent().getCharExtra(EXTRA_TO, ZoneSafeDevice.MASTER);
        setTitle(mResources.getString(R.string.title_activity_configurewakeup) + mWakeupAddress);

        // Set up the Sliding Tab stuff
        String[] mTitles = mResources.getStringArray(R.array.configure_tab_wakeup_titles);
        String[] mClasses = mResources.getStringArray(R.array.configure_tab_wakeup_fragments);
        mSlidingTabsPreferencePagerAdapter = new SlidingTabsPreferencePagerAdapter(getFragmentManager(), this,
                mTitles, mClasses);
        mViewPager = (ViewPager) findViewById(R.id.wakeuppager);
        mViewPager.setAdapter(mSlidingTabsPreferencePagerAdapter);
        mSlidingTabLayout = (SlidingTabLayout) findViewById(R.id.wakeuptabs);
        mSlidingTabLayout.setDistributeEvenly(true);
        mSlidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                return mResources.getColor(R.color.tabsIndicatorColor);
            }
        });
        mSlidingTabLayout.setViewPager(mViewPager);
        // Keeps every tab page alive instead of destroying the ones off screen. Recreating a page
        // would re-issue its reads and drop its cached config.
        mViewPager.setOffscreenPageLimit(mTitles.length);

        // So we can tell what's going on in the world
        mProgressBar = (ProgressBar) findViewById(R.id.wakeupprogressBar1);

        // Handle to the application
        mZoneSafeApplication = (ZoneSafeApplication) getApplication();
    }

    @Override
    public synchronized void incrementOutstandingRequests() {   // Called by a fragment to increment the requests in progress and set the progress indicator to active
        // These methods are synchronized on the activity, so counter changes from different
        // fragments do not interleave.
        mOutstandingRequests ++;
        toggleProgress();
    }

    @Override
    public synchronized void incrementOutstandingRequests(int increment) {   // Called by a fragment to increment the requests in progress and set the progress indicator to active
        mOutstandingRequests += increment;
        toggleProgress();
    }

    @Override
    public synchronized void decrementOutstandingRequests() {   // Called by a fragment to decrement the requests in progress and set the progress indicator to inactive if done
        mOutstandingRequests --;
        toggleProgress();
    }

    private void toggleProgress() {                             // Turn the progress spinner on or off depending on whether there are any requests in progress
        // Zero or below hides the spinner. If extra responses drive the count negative, it stays
        // hidden until the count climbs above zero again.
        if (mOutstandingRequests > 0) {
            mProgressBar.setVisibility(View.VISIBLE);
        } else {
            mProgressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_configurewakeup, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    // Allows the fragments to know which address we are configuring
    public char getWakeupAddress() {
        return mWakeupAddress;
    }

    // Number of requests currently in progress
    @Override
    public int getOutstandingRequests() {
        return mOutstandingRequests;
    }
}
