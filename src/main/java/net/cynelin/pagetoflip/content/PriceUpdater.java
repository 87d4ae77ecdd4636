/*
 * Gathers pairs of document id and store SKU through add during a sync. update then snapshots and
 * clears them, asks the store inventory for those SKUs asynchronously, and writes each price it
 * finds into that document's row. The pending map is static and shared across threads, and both
 * methods lock on the class.
 */
package net.cynelin.pagetoflip.content;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

import net.cynelin.billing.utils.IabHelper;
import net.cynelin.billing.utils.IabResult;
import net.cynelin.billing.utils.Inventory;
import net.cynelin.billing.utils.InventoryListener;
import net.cynelin.billing.utils.SkuDetails;

/**
 * Collects the store products of paid documents during a sync and then writes their store prices
 * into the documents' price column.
 */
public class PriceUpdater {
    /**
     * The map is keyed by document id, so a second add for the same document replaces its earlier
     * SKU. Two documents may still share one SKU.
     */
    private static final Map<Long, String> sProducts = new HashMap<Long, String>();

    public static synchronized void add(Context context, long documentId, String sku) {
        sProducts.put(documentId, sku);
    }

    public static synchronized void update(Context context) {
        // With nothing pending, no store query is made.
        if (sProducts.isEmpty()) {
            return;
        }
        // The map is copied and then cleared, so adds that arrive while the async query runs wait
        // for the next update and are not read by the listener at the same time.
        final Map<Long, String> products = new HashMap<Long, String>(sProducts);
        sProducts.clear();
        final Context appContext = context.getApplicationContext();
        IabHelper.queryInventoryAsync(appContext, new InventoryListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                // When no inventory comes back, nothing is written and the snapshot is dropped;
                // those products are not queued again until they are added anew.
                if (inventory == null) {
                    return;
                }
                for (Map.Entry<Long, String> product : products.entrySet()) {
                    SkuDetails details = inventory.getSkuDetails(product.getValue());
                    // A SKU that the inventory has no details for leaves that document's stored
                    // price as it was.
                    if (details != null) {
                        ContentValues values = new ContentValues();
                        values.put(DocumentsProvider.KEY_PRICE, details.getPrice());
                        Uri uri = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                                .authority(appContext.getPackageName() + ".documents")
                                .appendPath(DocumentsProvider.DOCUMENTS_TABLE)
                                .appendPath(String.valueOf(product.getKey())).build();
                        appContext.getContentResolver().update(uri, values, null, null);
                    }
                }
            }
        }, products.values().toArray(new String[products.size()]));
    }
}
