/*
 * Supplies a ViewPager with support-library fragments built from class names, where position i
 * shows mTitles[i] as its tab title and an instance of mClasses[i] as its page. The page count
 * comes from the titles array, so the classes array needs at least as many entries. Each getItem
 * call makes a new fragment through Fragment.instantiate.
 */
package com.renvenia.zonesafele;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

public class SlidingTabsPagerAdapter extends FragmentStatePagerAdapter {

    private  CharSequence[] mTitles;
    private String[] mClasses;
    private Context mContext;

    public SlidingTabsPagerAdapter(FragmentManager fm, Context context, CharSequence[] titles, String[] classes) {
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
