/*
 * Feeds a ViewPager one fragment per layout in mLayouts. getItem puts the layout id into the
 * fragment's arguments, and PageFragment inflates that id in onCreateView. Because the id travels
 * in the arguments and not through a constructor, the framework can recreate the page with its
 * layout.
 */
package com.privizo.TruPosture;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The three pages under MainActivity's tabs: Controls (0), Settings (1) and Record (2). Their
 * buttons call MainActivity's handlers through android:onClick.
 */
public class ViewPagerAdapter extends FragmentPagerAdapter {
    /**
     * The array order is the page order, and its length is the page count.
     */
    private final int[] mLayouts = {R.layout.page_controls, R.layout.page_settings, R.layout.page_record};

    public ViewPagerAdapter(FragmentManager manager) {
        super(manager);
    }

    @Override
    public Fragment getItem(int position) {
        Bundle arguments = new Bundle();
        // A position outside 0–2 throws ArrayIndexOutOfBoundsException here.
        arguments.putInt("layout", mLayouts[position]);
        Fragment page = new PageFragment();
        page.setArguments(arguments);
        return page;
    }

    @Override
    public int getCount() {
        return mLayouts.length;
    }

    public static class PageFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // attachToRoot is false because the pager adds the returned view itself.
            return inflater.inflate(getArguments().getInt("layout"), container, false);
        }
    }
}
