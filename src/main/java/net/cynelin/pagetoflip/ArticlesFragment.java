/*
 * Shows a list of articles stored as a JSON array string in default preferences under
 * HOT_SPOT_ARTICLE_SP_KEY, with total and tax lines and delete-all and buy buttons.
 * createContentView injects the ShopHandler and calls init, which builds the buttons and list and
 * then calls refresh. refresh parses the stored array and builds one row view per article in an
 * AsyncTask through createViewArray; each row's number changer writes a new count back to
 * preferences or deletes the row. Clicking a row opens an ArticleDialogFragment, and closing that
 * dialog calls refresh again, so the list is rebuilt from preferences.
 */
package net.cynelin.pagetoflip;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

import javax.inject.Inject;

import net.cynelin.pagetoflip.hotspots.ArticleDialogFragment;
import net.cynelin.pagetoflip.layout.NumberChanger;
import net.cynelin.pagetoflip.menu.OverlayContentFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArticlesFragment extends OverlayContentFragment implements View.OnClickListener {

    /**
     * Adapter that hands out prebuilt row views instead of inflating or recycling them;
     * convertView is ignored.
     */
    public class ArticlesAdapter extends BaseAdapter {

        public void setView(ArrayList<View> views) {
            this.views = views;
            // A null or empty list invalidates the data set; a non-empty one only notifies a
            // change.
            if (views != null && views.size() > 0)
                this.notifyDataSetChanged();
            else
                this.notifyDataSetInvalidated();
        }

        private ArrayList<View> views;

        public ArticlesAdapter(ArrayList<View> views) {
            this.views = views;
        }

        @Override
        public int getCount() {
            return views == null ? 0 : views.size();
        }

        @Override
        public Object getItem(int position) {
            return views == null ? null : views.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return views == null ? new View(getActivity()) : views.get(position);
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            // Every row is disabled for list selection; clicks reach each row's own listener set
            // in createViewArray.
            return false;
        }
    }

    protected TextView totalTextView;
    protected TextView taxTextView;
    protected ListView content;
    protected ArticlesAdapter adapter;

    protected JSONArray jsonArray;
    private ImageView buy_all;
    private ImageView remove_all;
    private SharedPreferences prefs;

    @Inject
    ShopHandler mShopHandler;

    protected void init(View v) {
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        buy_all = new ImageView(getActivity());
        buy_all.setImageResource(Utils.getThemeResourceId(getActivity().getTheme(),
                R.attr.ic_buy));
        buy_all.setBackgroundResource(Utils.getThemeResourceId(getActivity().getTheme(),
                R.attr.custom_menu_item_selector));

        buy_all.setOnClickListener(this);

        remove_all = new ImageView(getActivity());
        remove_all.setImageResource(Utils.getThemeResourceId(getActivity().getTheme(),
                R.attr.ic_menu_delete));
        remove_all.setBackgroundResource(Utils.getThemeResourceId(getActivity().getTheme(),
                R.attr.custom_menu_item_selector));
        remove_all.setOnClickListener(this);

        totalTextView = (TextView) v.findViewById(R.id.total);
        taxTextView = (TextView) v.findViewById(R.id.tax);
        content = (ListView) v.findViewById(R.id.list);
        adapter = new ArticlesAdapter(new ArrayList<View>());
        content.setAdapter(adapter);
        // refresh runs last because it uses prefs, buy_all and the adapter set above.
        refresh();
    }

    /**
     * Running total shown by refreshTotal; each refresh replaces it, and a count change adjusts it
     * in place.
     */
    protected double total;

    /**
     * Fills views with one row per article and returns the sum of count times unit price. Example:
     * rows {count 2, price "3.50"} and {count 1, price "10"} give 17.0. When the fragment is
     * detached it returns 0.0 and adds no rows. A row whose price is not a number throws
     * NumberFormatException in getPrice, is logged, and is left out of both views and total.
     */
    protected double createViewArray(final JSONArray array, ArrayList<View> views) {
        final FragmentActivity activity = getActivity();
        if (activity == null)
            return 0.0;
        final LayoutInflater inflater = activity.getLayoutInflater();
        double total = 0.0;
        for (int i = 0; i < array.length(); i++) {
            final JSONObject object = array.optJSONObject(i);
            final View view = inflater.inflate(R.layout.article_item, null, false);
            final String title = object.optString("title");
            final int count = object.optInt("count");
            try {
                final double priceD = getPrice(object);

                total += count * priceD;

                ((TextView) view.findViewById(R.id.title)).setText(title);
                ((TextView) view.findViewById(R.id.variants)).setText(getVariantString(object));
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FragmentManager manager = activity != null ? activity.getSupportFragmentManager() : null;
                        if (manager == null)
                            return;

                        Bundle bundle = new Bundle();
                        bundle.putString("HOT_SPOT_ARTICLE_JSON_KEY", object.toString());
                        ArticleDialogFragment fragment = (ArticleDialogFragment) Fragment.instantiate(activity, ArticleDialogFragment.class.getName(), bundle);
                        fragment.show(manager, "HOT_SPOT_ARTICLE_DIALOG_KEY");
                        // Both cancel and dismiss reload the list from preferences.
                        fragment.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                refresh();
                            }
                        });
                        fragment.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                refresh();
                            }
                        });
                    }
                });

                ((TextView) view.findViewById(R.id.price)).setText(NumberFormat.getCurrencyInstance(
                        Locale.GERMANY).format(priceD));
                NumberChanger numberChanger = (NumberChanger) view.findViewById(R.id.numberChanger);
                numberChanger.init();
                numberChanger.setNumber(count);
                // The lower bound of 0 lets the changer reach zero, which deletes the row.
                numberChanger.setMinMaxValue(0, Integer.MAX_VALUE);
                final int index = i;
                numberChanger.setOnNumberChangeListener(new NumberChanger.OnNumberChangeListener() {
                    @Override
                    public void onNumberChange(int newValue, int oldValue) {
                        try {
                            // A positive count is written into the shared array at this row's
                            // index and the whole array is saved; zero goes through delete, which
                            // rebuilds the list.
                            if (newValue > 0) {
                                object.put("count", newValue);
                                array.put(index, object);
                                prefs.edit()
                                        .putString("HOT_SPOT_ARTICLE_SP_KEY",
                                                array.toString()).commit();
                            } else
                                delete(index);
                            // The total moves by the difference at once, e.g. going from 2 to 3 at
                            // 3.50 adds 3.50; a refresh started by delete later replaces it with
                            // the recomputed sum.
                            ArticlesFragment.this.total += (newValue - oldValue) * priceD;
                            refreshTotal();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

                views.add(view);

            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return total;
    }

    protected void refresh() {
        try {
            // A missing key reads as "[]" and unparsable JSON falls back to an empty array, so the
            // list shows nothing instead of failing.
            jsonArray = new JSONArray(prefs.getString(
                    "HOT_SPOT_ARTICLE_SP_KEY", "[]"));
        } catch (JSONException e1) {
            jsonArray = new JSONArray();
        }
        // buy_all appears selected only while there is at least one article.
        buy_all.setSelected(jsonArray.length() > 0);

        new AsyncTask<Void, Void, ArrayList<View>>() {
            private double rowsTotal;

            @Override
            protected ArrayList<View> doInBackground(Void... arg0) {
                ArrayList<View> views = new ArrayList<View>();
                // rowsTotal carries the sum from the background step to onPostExecute.
                rowsTotal = createViewArray(jsonArray, views);
                return views;
            }

            @Override
            protected void onPostExecute(ArrayList<View> result) {
                // The old row views are detached before the adapter switches to the new list.
                content.removeAllViewsInLayout();
                adapter.setView(result);
                total = rowsTotal;
                refreshTotal();
            }
        }.execute();
    }

    protected void refreshTotal() {
        // The tax shown is 19/119 of the total, e.g. a total of 119.00 shows 19.00.
        totalTextView.setText(NumberFormat.getCurrencyInstance(Locale.GERMANY).format(total));
        taxTextView.setText(NumberFormat.getCurrencyInstance(Locale.GERMANY).format(
                total * 19.0 / 119.0));
    }

    @Override
    public void onClick(View v) {
        // The handler gets its context and the current array before pay is called.
        if (v == buy_all) {
            mShopHandler.setContext(getActivity());
            mShopHandler.setArticles(jsonArray);
            mShopHandler.pay();
        } else if (v == remove_all) {
            // Clearing writes an empty array rather than removing the key, then reloads.
            prefs.edit()
                    .putString("HOT_SPOT_ARTICLE_SP_KEY",
                            "[]").commit();
            refresh();
        } else
            super.onClick(v);
    }

    @Override
    protected View[] getButtons(Context ctx) {
        // Buttons handed to the overlay base class, remove_all first, then buy_all.
        return new View[] {
                remove_all, buy_all
        };
    }

    @Override
    protected View createContentView(Context context, ViewGroup parent) {

        ((Application) getActivity().getApplication()).inject(this);

        View innerView = LayoutInflater.from(context).inflate(R.layout.articles, parent, false);
        init(innerView);
        return innerView;
    }

    /**
     * Saves a copy of jsonArray without the element at index and reloads; an index outside the
     * array removes nothing.
     */
    protected void delete(int index) {
        try {
            JSONArray newArray = new JSONArray();
            for (int i = 0; i < jsonArray.length(); i++)
                if (i != index)
                    newArray.put(jsonArray.get(i));
            prefs.edit()
                    .putString("HOT_SPOT_ARTICLE_SP_KEY",
                            newArray.toString()).commit();
            refresh();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unit price is the article's price string parsed as a double, plus the price of each
     * attribute's selected option, with selectedIndex defaulting to 0. Example: price "10" and one
     * attribute with selectedIndex 1 whose option 1 costs 2.5 gives 12.5. An empty or non-numeric
     * price throws NumberFormatException to the caller.
     */
    private double getPrice(JSONObject object) {
        double price = Double.valueOf(object.optString("price"));
        final JSONArray attributes = object.optJSONArray("attributes");
        for (int i = 0; attributes != null && i < attributes.length(); i++) {
            final JSONObject attribute = attributes.optJSONObject(i);
            if (attribute != null) {
                int selectedIndex = attribute.optInt("selectedIndex", 0);
                JSONArray options = attribute.optJSONArray("option");
                JSONObject option = options.optJSONObject(selectedIndex);
                if (option != null)
                    price += option.optDouble("price");
            }
        }

        return price;
    }

    /**
     * Builds "name: value" pairs joined by ", "; for Size M and Color Red the loop makes ", Size:
     * M, Color: Red", and replaceFirst strips the leading separator. With no attributes the result
     * is empty.
     */
    private String getVariantString(JSONObject object) {
        String variantString = "";
        final JSONArray attributes = object.optJSONArray("attributes");
        for (int i = 0; attributes != null && i < attributes.length(); i++) {
            final JSONObject attribute = attributes.optJSONObject(i);
            if (attribute != null) {
                variantString += ", " + attribute.optString("name") + ": ";
                int selectedIndex = attribute.optInt("selectedIndex", 0);
                JSONArray options = attribute.optJSONArray("option");
                JSONObject option = options.optJSONObject(selectedIndex);
                if (option != null)
                    variantString += option.optString("value");
            }
        }

        return variantString.replaceFirst(", ", "");
    }
}
