package net.cynelin.pagetoflip.dagger;

import net.cynelin.pagetoflip.ShopHandler;

/**
 * What a shop module provides; Application.getShopHandlerModule returns one.
 */
public interface ShopHandlerModuleInterface {
    ShopHandler provideShopHandler();
}
