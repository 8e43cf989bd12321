/*
 * Maps pager positions to framework android.app.Fragment pages through the v13
 * FragmentStatePagerAdapter, with mTitles[i] as the tab title and mClasses[i] as the fragment
 * class name. The page count is the titles length, so the classes array must be at least as long,
 * and getItem makes a new instance on each call.
 */
package com.renvenia.zonesafele;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.support.v13.app.FragmentStatePagerAdapter;

public class SlidingTabsPreferencePagerAdapter extends FragmentStatePagerAdapter {

    private  CharSequence[] mTitles;
    private String[] mClasses;
    private Context mContext;

    public SlidingTabsPreferencePagerAdapter(FragmentManager fm, Context context, CharSequence[] titles, String[] classes) {
        super(fm);
        mContext = context;
        mTitles = titles;
        mClasses = classes;
    }

    @Override
    public Fragment getItem(int position) {

        return Fragment.instantiate(mContext, mClasses[position]);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mTitles[position];
    }

    @Override
    public int getCount() {
        return mTitles.length;
    }

}
