package net.cynelin.billing.utils;

/**
 * Hears on the main thread how a product query ended; the inventory is null when it failed.
 */
public interface InventoryListener {
    void onQueryInventoryFinished(IabResult result, Inventory inventory);
}
