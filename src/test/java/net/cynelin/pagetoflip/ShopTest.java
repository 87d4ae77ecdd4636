/*
 * Saves a cart of two articles to the default preferences, opens the shop from the main screen's
 * Cart item, and works through its list, article dialog and bar. After each step it checks the
 * shown total and VAT, and the JSON cart kept under HOT_SPOT_ARTICLE_SP_KEY. Each step starts from
 * the cart the step before left.
 */
package net.cynelin.pagetoflip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.Locale;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The shop cart, opened from the main menu: its articles, counts, total with VAT, editing an
 * article, checkout and clearing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShopTest {
    /**
     * Two mugs at 9.90 make 19.80, and the shirt costs 20.00, so the cart starts at 39.80; the
     * shirt's first size option, M, has price 0.
     */
    private static final String CART = "[{\"title\":\"Mug\",\"price\":\"9.90\",\"count\":2},"
            + "{\"title\":\"Shirt\",\"price\":\"20.00\",\"count\":1,\"attributes\":[{\"name\":\"Size\","
            + "\"option\":[{\"value\":\"M\",\"price\":0},{\"value\":\"XL\",\"price\":2.5}]}]}]";

    @After
    public void settle() throws Exception {
        MainScreen.settle();
    }

    private static String euros(double amount) {
        // German currency format, e.g. 39.8 becomes 39,80 with a trailing euro sign, so the app's
        // texts must use the same format to match.
        return NumberFormat.getCurrencyInstance(Locale.GERMANY).format(amount);
    }

    @Test
    public void cartCountsEditingCheckoutAndClearing() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // commit writes synchronously, so the cart is stored before the shop reads it.
        prefs.edit().putString("HOT_SPOT_ARTICLE_SP_KEY", CART).commit();
        MainScreen screen = MainScreen.start();
        screen.click("Cart");
        // The click only records the shop's intent; the activity is built from that intent by
        // hand.
        Intent open = shadowOf(screen.activity).getNextStartedActivity();
        ArticlesActivity shop = Robolectric.buildActivity(ArticlesActivity.class, open).setup().get();
        View window = shop.getWindow().getDecorView();
        TextView total = (TextView) shop.findViewById(R.id.total);
        screen.waitFor(() -> MainScreen.find(window, "Size: M") != null);
        assertEquals(euros(39.8), total.getText().toString());
        // The VAT is the 19% share already inside the gross total: 39.80 x 19 / 119 is about 6.35.
        assertEquals(euros(39.8 * 19 / 119), ((TextView) shop.findViewById(R.id.tax)).getText().toString());

        // One more mug; no shirt.
        row(window, "Mug").findViewById(R.id.add).performClick();
        // A third mug gives 3 x 9.90 + 20.00 = 49.70; removing the shirt then leaves 29.70 and one
        // stored entry.
        assertEquals(euros(49.7), total.getText().toString());
        row(window, "Shirt").findViewById(R.id.remove).performClick();
        screen.waitFor(() -> MainScreen.find(window, "Shirt") == null);
        assertEquals(1, new JSONArray(prefs.getString("HOT_SPOT_ARTICLE_SP_KEY", null)).length());
        assertEquals(euros(29.7), total.getText().toString());

        // Edited in the article dialog: the entry is replaced, not added.
        row(window, "Mug").performClick();
        // Runs the main looper so the dialog fragment is attached before it is looked up by its
        // tag.
        screen.idle();
        DialogFragment dialog = (DialogFragment) shop.getSupportFragmentManager().findFragmentByTag("HOT_SPOT_ARTICLE_DIALOG_KEY");
        View content = dialog.getDialog().getWindow().getDecorView();
        content.findViewById(R.id.add).performClick();
        // The dialog starts from the row's count of 3, so one more makes 4 x 9.90 = 39.60.
        assertEquals(euros(39.6), ((TextView) content.findViewById(R.id.price)).getText().toString());
        content.findViewById(R.id.buy).performClick();
        screen.waitFor(() -> total.getText().toString().equals(euros(39.6)));
        assertEquals(1, new JSONArray(prefs.getString("HOT_SPOT_ARTICLE_SP_KEY", null)).length());

        // The bar: clear, checkout, close.
        ViewGroup bar = (ViewGroup) ((ViewGroup) shop.getSupportFragmentManager().findFragmentById(R.id.fragment).getView()).getChildAt(0);
        bar.getChildAt(1).performClick();
        // The started intent carries the order in its EXTRA_INTENT: a SEND whose text has one
        // "count x title" line per article, without prices.
        Intent order = shadowOf(shop).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, order.getAction());
        assertEquals("4 x Mug\n", order.getStringExtra(Intent.EXTRA_TEXT));

        bar.getChildAt(0).performClick();
        screen.waitFor(() -> MainScreen.find(window, "Mug") == null);
        assertEquals("[]", prefs.getString("HOT_SPOT_ARTICLE_SP_KEY", null));
        bar.getChildAt(1).performClick();
        // With an empty cart, checkout shows only the error alert and starts nothing.
        assertEquals(shop.getString(R.string.shop_cart_empty_error),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(shadowOf(shop).getNextStartedActivity() == null);
    }

    private static View row(View window, String title) {
        // Climbs from the title's text to the view directly under a ListView, which is the whole
        // row; a title that is not shown, or not inside a ListView, ends in an exception.
        View view = MainScreen.find(window, title);
        while (!(view.getParent() instanceof android.widget.ListView))
            view = (View) view.getParent();
        return view;
    }
}
