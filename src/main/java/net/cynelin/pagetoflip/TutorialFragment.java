/*
 * Reads the tutorial's layout ids into an array once. A ViewPager then inflates each page when it
 * is needed and removes it when the pager drops it. The close button goes through the activity's
 * Back handling, so it ends the tutorial the same way Back does.
 */
package net.cynelin.pagetoflip;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The tutorial: the pages named by R.array.tutorial_views, to swipe through; close or Back ends it.
 */
public class TutorialFragment extends Fragment implements View.OnClickListener {

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tutorial, container, false);
        TypedArray pages = getResources().obtainTypedArray(R.array.tutorial_views);
        final int[] layouts = new int[pages.length()];
        for (int i = 0; i < layouts.length; i++) {
            layouts[i] = pages.getResourceId(i, 0);
        }
        // The ids are copied out first because a TypedArray must not be used after it is recycled.
        pages.recycle();
        ((ViewPager) view.findViewById(R.id.view_pager)).setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return layouts.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Each page is its own key, since instantiateItem returns the inflated view
                // itself.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // With attachToRoot false, inflate returns the page itself, and the next line adds
                // it to the pager exactly once.
                View page = inflater.inflate(layouts[position], container, false);
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        view.findViewById(R.id.close).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        // Reuses the activity's Back handling, so close and Back end the tutorial alike.
        getActivity().onBackPressed();
    }
}
