package net.cynelin.pagetoflip;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Checks out the shop cart: the order, one line per article with its count and chosen options,
 * goes as text to the app the user picks. An empty cart only gets a note. The dagger module
 * provides it; an app with its own shop provides a subclass instead.
 */
public class ShopHandler {
    protected Context mContext;
    protected JSONArray mArticles;

    public void setContext(Context context) {
        mContext = context;
    }

    public void setArticles(JSONArray articles) {
        mArticles = articles;
    }

    public void pay() {
        if (mArticles == null || mArticles.length() == 0) {
            new AlertDialog.Builder(mContext).setTitle(R.string.shop_cart_empty)
                    .setMessage(R.string.shop_cart_empty_error).setPositiveButton(R.string.common_ok, null).show();
            return;
        }
        StringBuilder order = new StringBuilder();
        for (int i = 0; i < mArticles.length(); i++) {
            JSONObject article = mArticles.optJSONObject(i);
            order.append(article.optInt("count")).append(" x ").append(article.optString("title"));
            JSONArray attributes = article.optJSONArray("attributes");
            for (int a = 0; attributes != null && a < attributes.length(); a++) {
                JSONObject attribute = attributes.optJSONObject(a);
                JSONObject option = attribute.optJSONArray("option").optJSONObject(attribute.optInt("selectedIndex", 0));
                order.append(a == 0 ? " (" : ", ").append(attribute.optString("name")).append(": ")
                        .append(option == null ? "" : option.optString("value"));
                if (a == attributes.length() - 1) {
                    order.append(')');
                }
            }
            order.append('\n');
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, mContext.getString(R.string.menu_shop));
        intent.putExtra(Intent.EXTRA_TEXT, order.toString());
        mContext.startActivity(Intent.createChooser(intent, mContext.getString(R.string.common_buy)));
    }
}
