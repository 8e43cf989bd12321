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
 * With this activity a user manages the ZoneSafe controllers.
 */
public class AdminActivity extends ActionBarActivity implements OnProgressChangedListener {

	private static final String TAG = AdminActivity.class.getSimpleName();
	private Resources mResources;

	public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
	public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";
	public static final String EXTRAS_WAKEUP_ADDRESS = "WAKEUP_ADDRESS";

	private Toolbar mToolbar;
	private ProgressBar mProgressBar;
	private SlidingTabsPreferencePagerAdapter mSlidingTabsPreferencePagerAdapter;
	private ViewPager mViewPager;
	private SlidingTabLayout mSlidingTabLayout;
	/**
	 * Number of parameter requests sent but not yet answered. The progress bar is shown only while
	 * this is above zero.
	 */
	private int mOutstandingRequests = 0;
	private char mWakeupAddress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_admin);

		// Set references to text resources
		mResources = getResources();

		mToolbar = (Toolbar) findViewById(R.id.admin_tool_bar);
		setSupportActionBar(mToolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		// Title is the controller, or the wakeup device with its address character
        mWakeupAddress = getIntent().getCharExtra(EXTRAS_WAKEUP_ADDRESS, ZoneSafeDevice.MASTER);
        // 'M' is both the default and the address of the controller itself. Any other character is
        // a wakeup device, and it is appended to the title, e.g. the wakeup title followed by 'A'.
        if (mWakeupAddress == ZoneSafeDevice.MASTER) {
			setTitle(mResources.getString(R.string.title_controller));
		} else {
			setTitle(mResources.getString(R.string.title_wakeup) + mWakeupAddress);
		}

		// Create the adapter that will return a fragment for each tab

		// Get configuration parameters
		String[] tabTitles = mResources.getStringArray(R.array.admin_tab_titles);
		String[] tabFragments = mResources.getStringArray(R.array.admin_tab_fragments);

		mSlidingTabsPreferencePagerAdapter = new SlidingTabsPreferencePagerAdapter(getFragmentManager(),
				this, tabTitles, tabFragments);

		// Set up the ViewPager with the sections adapter
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mSlidingTabsPreferencePagerAdapter);

		// Hook up the scrolling tabs to the view pager
		mSlidingTabLayout = (SlidingTabLayout) findViewById(R.id.tabs);
		mSlidingTabLayout.setDistributeEvenly(true);
		mSlidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
			@Override
			public int getIndicatorColor(int position) {
				return mResources.getColor(R.color.tabsIndicatorColor);
			}
		});
		mSlidingTabLayout.setViewPager(mViewPager);

		// Set offscreen page limit to the number of tab titles so all pages are kept
		mViewPager.setOffscreenPageLimit(tabTitles.length);

		mProgressBar = (ProgressBar) findViewById(R.id.progressBar1);
	}

	public char getWakeupAddress() {
		return mWakeupAddress;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_admin, menu);
		return true;
	}

	/**
	 * The three counter methods are synchronized so that adjusting the count and refreshing the
	 * bar happen as one step.
	 */
	@Override
	public synchronized void incrementOutstandingRequests() {
		mOutstandingRequests += 1;
		toggleProgress();
	}

	@Override
	public synchronized void incrementOutstandingRequests(int amount) {
		mOutstandingRequests += amount;
		toggleProgress();
	}

	@Override
	public synchronized void decrementOutstandingRequests() {
		// No lower bound is applied. A count at or below zero simply hides the bar.
		mOutstandingRequests -= 1;
		toggleProgress();
	}

	private void toggleProgress() {
		if (mOutstandingRequests > 0) {
			mProgressBar.setVisibility(View.VISIBLE);
		} else {
			mProgressBar.setVisibility(View.GONE);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * @return the number of currently pending requests.
	 */
	@Override
	public int getOutstandingRequests() {
		return mOutstandingRequests;
	}
}
