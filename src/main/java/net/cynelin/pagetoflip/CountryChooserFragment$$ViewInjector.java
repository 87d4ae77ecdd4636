/*
 * inject finds the required country list view in the source and stores it in the fragment's
 * mListView; reset clears that field again.
 */
package net.cynelin.pagetoflip;

import android.view.View;
import android.widget.ListView;

import butterknife.ButterKnife;

public class CountryChooserFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, CountryChooserFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.country_list, "field 'mListView'");
    target.mListView = (ListView) view;
  }

  public static void reset(CountryChooserFragment target) {
    target.mListView = null;
  }
}
