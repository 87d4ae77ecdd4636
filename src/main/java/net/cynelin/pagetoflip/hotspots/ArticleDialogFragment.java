/*
 * Builds its dialog from the article JSON string it was given; a string that is not JSON gives an
 * empty article whose fields show blank. Each attribute gets a spinner whose choice is written
 * back into mArticle. Spinner and count changes both recompute the price through refreshPrice. Buy
 * stores the article and dismisses, while close cancels. Cancel and dismiss are passed on to
 * listeners a caller may set.
 */
package net.cynelin.pagetoflip.hotspots;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

import net.cynelin.pagetoflip.R;
import net.cynelin.pagetoflip.layout.NumberChanger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One shop article (argument HOT_SPOT_ARTICLE_JSON_KEY): title, article number, description, a
 * choice for each of its attributes, the count and the price. Buy stores it in the cart
 * (HOT_SPOT_ARTICLE_SP_KEY): it replaces the cart entry it was opened with, or is added.
 */
public class ArticleDialogFragment extends DialogFragment implements View.OnClickListener {

    private JSONObject mArticle;
    /**
     * The argument string as given; store compares it with each cart entry's toString, so an entry
     * matches only when the two are exactly equal.
     */
    private String mOriginal;
    private TextView mPrice;
    private NumberChanger mNumberChanger;
    private DialogInterface.OnCancelListener mOnCancelListener;
    private DialogInterface.OnDismissListener mOnDismissListener;

    public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
        mOnCancelListener = listener;
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        mOnDismissListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mOriginal = getArguments().getString("HOT_SPOT_ARTICLE_JSON_KEY");
        try {
            mArticle = new JSONObject(mOriginal);
        } catch (JSONException e) {
            // Unparsable input still opens the dialog, with empty fields.
            mArticle = new JSONObject();
        }
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.article_dialog, null, false);
        ((TextView) view.findViewById(R.id.title)).setText(mArticle.optString("title"));
        ((TextView) view.findViewById(R.id.description)).setText(mArticle.optString("description"));
        TextView articleNr = (TextView) view.findViewById(R.id.article_nr);
        // optString gives "" for a missing key, which hides the article number row.
        if (TextUtils.isEmpty(mArticle.optString("article_nr"))) {
            articleNr.setVisibility(View.GONE);
        } else {
            articleNr.setText(getString(R.string.viewer_hotspots_article_dialog_article_nr_s, mArticle.optString("article_nr")));
        }
        mPrice = (TextView) view.findViewById(R.id.price);

        ViewGroup variants = (ViewGroup) view.findViewById(R.id.variants_container);
        JSONArray attributes = mArticle.optJSONArray("attributes");
        // Without an "attributes" array no spinners are added.
        for (int i = 0; attributes != null && i < attributes.length(); i++) {
            variants.addView(createVariantView(variants, attributes.optJSONObject(i)));
        }

        mNumberChanger = (NumberChanger) view.findViewById(R.id.numberChanger);
        mNumberChanger.init();
        // optInt gives 0 for a missing count, so a new article starts at 1; a cart entry with
        // count 3 shows 3.
        mNumberChanger.setNumber(Math.max(1, mArticle.optInt("count")));
        mNumberChanger.setMinMaxValue(1, Integer.MAX_VALUE);
        mNumberChanger.setOnNumberChangeListener(new NumberChanger.OnNumberChangeListener() {
            @Override
            public void onNumberChange(int newValue, int oldValue) {
                refreshPrice();
            }
        });
        view.findViewById(R.id.buy).setOnClickListener(this);
        view.findViewById(R.id.close).setOnClickListener(this);
        // Shows the first price before any change is made.
        refreshPrice();

        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        return dialog;
    }

    /**
     * A spinner over the attribute's options; a choice is written into the attribute as
     * selectedIndex.
     */
    private View createVariantView(ViewGroup parent, final JSONObject attribute) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.article_variant_spinner, parent, false);
        ((TextView) view.findViewById(R.id.priceLabel)).setText(attribute.optString("name"));
        JSONArray options = attribute.optJSONArray("option");
        ArrayList<String> values = new ArrayList<String>();
        for (int i = 0; options != null && i < options.length(); i++) {
            // Options keep their order, so spinner position i stands for option i.
            values.add(options.optJSONObject(i).optString("value"));
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, values);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner spinner = (Spinner) view.findViewById(R.id.spinner);
        spinner.setAdapter(adapter);
        // A stored choice is shown again; without one the first option is used.
        spinner.setSelection(attribute.optInt("selectedIndex", 0));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // attribute is the object held in mArticle's attributes array, so the choice
                    // is stored along with the article.
                    attribute.put("selectedIndex", position);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                refreshPrice();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        return view;
    }

    /**
     * Count times the base price plus the chosen options' prices, in euros as in the cart. A price
     * that is no number shows nothing.
     */
    private void refreshPrice() {
        try {
            // A missing or non-numeric price throws here and empties the price.
            double unitPrice = Double.parseDouble(mArticle.optString("price"));
            JSONArray attributes = mArticle.optJSONArray("attributes");
            for (int i = 0; attributes != null && i < attributes.length(); i++) {
                JSONObject attribute = attributes.optJSONObject(i);
                // An index outside the options gives null and adds nothing.
                JSONObject chosen = attribute.optJSONArray("option").optJSONObject(attribute.optInt("selectedIndex", 0));
                unitPrice += chosen == null ? 0 : chosen.optDouble("price");
            }
            // Example: price "10.50", a chosen option priced 2 and count 3 give (10.5 + 2) × 3 =
            // 37.5, shown as "37,50 €".
            mPrice.setText(NumberFormat.getCurrencyInstance(Locale.GERMANY).format(unitPrice * mNumberChanger.getNumber()));
        } catch (NumberFormatException e) {
            mPrice.setText("");
        }
    }

    @Override
    public void onClick(View v) {
        // Buy only dismisses; close cancels, which runs the cancel listener and then the dismiss
        // listener.
        if (v.getId() == R.id.buy) {
            store();
            dismiss();
        } else {
            getDialog().cancel();
        }
    }

    /**
     * Example: with cart [A, B], opening B and buying gives [A, B'], where B' is the changed
     * article; buying a new article C gives [A, B, C].
     */
    private void store() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        try {
            // The count goes in first, so the stored entry carries it.
            mArticle.put("count", mNumberChanger.getNumber());
            JSONArray cart = new JSONArray(prefs.getString("HOT_SPOT_ARTICLE_SP_KEY", "[]"));
            JSONArray stored = new JSONArray();
            boolean replaced = false;
            for (int i = 0; i < cart.length(); i++) {
                // Only the first matching entry is replaced; later equal entries stay as they are.
                boolean original = !replaced && cart.get(i).toString().equals(mOriginal);
                stored.put(original ? mArticle : cart.get(i));
                replaced |= original;
            }
            if (!replaced) {
                stored.put(mArticle);
            }
            // commit writes the cart before the dialog is dismissed.
            prefs.edit().putString("HOT_SPOT_ARTICLE_SP_KEY", stored.toString()).commit();
        } catch (JSONException e) {
            // A cart string that is not a JSON array leaves the stored cart unchanged.
            e.printStackTrace();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (mOnCancelListener != null) {
            mOnCancelListener.onCancel(dialog);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (mOnDismissListener != null) {
            mOnDismissListener.onDismiss(dialog);
        }
    }
}
