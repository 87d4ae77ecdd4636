/*
 * A BrowserFragment whose inner view uses the second-pane grid layout; SplitBrowserFragment uses
 * it as its second pane.
 */
package net.cynelin.pagetoflip;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SecondFragment extends BrowserFragment {

    @Override
    protected View createInnerView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.gritview_layout_second, container, false);
    }

}
