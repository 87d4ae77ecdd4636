/*
 * Gives each request for a ShopHandler in ArticlesFragment a new instance; complete = false lets
 * other modules supply bindings it lacks.
 */
package net.cynelin.pagetoflip.dagger;

import dagger.Provides;

import net.cynelin.pagetoflip.ArticlesFragment;
import net.cynelin.pagetoflip.ShopHandler;

/**
 * Provides the shop cart's checkout to ArticlesFragment.
 */
@dagger.Module(
        complete = false,
        injects = {
                ArticlesFragment.class,
        }
)
public class ShopHandlerModule implements ShopHandlerModuleInterface {
    @Override
    @Provides
    public ShopHandler provideShopHandler() {
        return new ShopHandler();
    }
}
