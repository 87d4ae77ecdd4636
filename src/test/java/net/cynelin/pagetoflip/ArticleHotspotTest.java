package net.cynelin.pagetoflip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The article hotspots on the cover of sample issue 101, in a reader opened from its cover on the
 * main screen: Buy in their dialogs fills the cart that the main menu then offers.
 */
@RunWith(RobolectricTestRunner.class)
public class ArticleHotspotTest {

    @After
    public void settle() throws Exception {
        MainScreen.settle();
    }

    private static String euros(double amount) {
        return NumberFormat.getCurrencyInstance(Locale.GERMANY).format(amount);
    }

    /**
     * Taps the hotspot through the reader's touch layer; the view of the article dialog it opens.
     */
    private static View dialog(MainScreen screen, CurlActivity reader, View hotspot) throws Exception {
        HotspotTest.tap(screen, reader, hotspot);
        return ((DialogFragment) reader.getSupportFragmentManager().findFragmentByTag("HOT_SPOT_ARTICLE_DIALOG_KEY"))
                .getDialog().getWindow().getDecorView();
    }

    /**
     * The count and the price per item of the cart's row with this title.
     */
    private static String row(View window, String title) {
        View row = (View) MainScreen.find(window, title).getParent().getParent();
        return ((TextView) row.findViewById(R.id.number)).getText() + " " + ((TextView) row.findViewById(R.id.price)).getText();
    }

    @Test
    public void buyInTheDialogsOfTheArticleHotspotsFillsTheCart() throws Exception {
        MainScreen screen = MainScreen.start();
        assertNull(screen.find("Cart"));
        screen.cell("Morning Edition").findViewById(R.id.logo).performClick();
        ActivityController<CurlActivity> controller = Robolectric.buildActivity(CurlActivity.class,
                shadowOf(screen.activity).getNextStartedActivity()).setup();
        CurlActivity reader = controller.get();
        ViewGroup overlay = HotspotTest.overlay(reader);
        screen.waitFor(() -> overlay.getChildCount() == 2);

        // two mugs, and the shirt in XL
        ShadowLog.clear();
        View mug = dialog(screen, reader, overlay.getChildAt(0));
        mug.findViewById(R.id.add).performClick();
        mug.findViewById(R.id.buy).performClick();
        View shirt = dialog(screen, reader, overlay.getChildAt(1));
        ((Spinner) shirt.findViewById(R.id.spinner)).setSelection(1);
        screen.idle();
        assertEquals(euros(22.5), ((TextView) shirt.findViewById(R.id.price)).getText().toString());
        shirt.findViewById(R.id.buy).performClick();
        assertTrue(ShadowLog.getLogsForTag("GoogleAnalytics").stream().anyMatch(hit -> hit.msg.contains("Morning shirt")));

        controller.pause().stop().destroy();
        screen.controller.pause().resume();
        assertNotNull(MainScreen.find((View) screen.find("Cart").getParent(), "2"));
        screen.click("Cart");
        Intent open = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(ArticlesActivity.class.getName(), open.getComponent().getClassName());
        ArticlesActivity shop = Robolectric.buildActivity(ArticlesActivity.class, open).setup().get();
        View window = shop.getWindow().getDecorView();
        screen.waitFor(() -> MainScreen.find(window, "Size: XL") != null);
        assertEquals("2 " + euros(9.9), row(window, "Harbour mug"));
        assertEquals("1 " + euros(22.5), row(window, "Morning shirt"));
        assertEquals(euros(42.3), ((TextView) shop.findViewById(R.id.total)).getText().toString());
    }
}
