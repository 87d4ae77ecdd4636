package net.cynelin.billing.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import net.cynelin.pagetoflip.TestServer;
import net.cynelin.pagetoflip.content.Document;
import net.cynelin.pagetoflip.network.zip.DocumentDownloadManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
// The plain Application: TestServer.sync runs the app's start steps itself, and a second start
// sync from CommagApplication would run beside it.
@Config(application = android.app.Application.class)
public class IabHelperTest {
    private static final String SKU = "commag_issue_104";

    @After
    public void release() {
        IabHelper.release();
    }

    @Test
    public void standInSellsNothingButNamesPrices() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TestServer.billing(false);
        TestServer.sync(context);
        TestServer.waitFor(() -> "0,99 \u20ac".equals(Document.get(context, 104).getPrice()));
        assertFalse(IabHelper.hasPurchaseSync(SKU));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        IabHelper.launchPurchaseFlow(activity, SKU, 104);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertNull(Document.get(context, 101).getPrice());
    }

    @Test
    public void ownedProductDownloadsPaidIssue() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TestServer.billing(true);
        TestServer.OWNED.add(SKU);
        TestServer.sync(context);
        final Inventory[] inventory = {null};
        IabHelper.queryInventoryAsync(context, (result, inv) -> inventory[0] = inv, SKU);
        TestServer.waitFor(() -> inventory[0] != null);
        assertTrue(IabHelper.hasPurchaseSync(SKU));

        Document.get(context, 104).download(context, null);
        TestServer.waitFor(() -> DocumentDownloadManager.find(104) == null);
        Cursor c = context.getContentResolver().query(Uri.parse("content://net.cynelin.pagetoflip.commag.documents/documents/104"),
                new String[]{"downloaded", "purchase_id"}, null, null, null);
        c.moveToFirst();
        assertEquals(1, c.getInt(0));
        assertEquals(SKU, c.getString(1));
        c.close();
    }
}
