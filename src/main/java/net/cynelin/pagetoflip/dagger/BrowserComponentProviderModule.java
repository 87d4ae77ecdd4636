package net.cynelin.pagetoflip.dagger;

import dagger.Provides;

import net.cynelin.pagetoflip.BrowserComponentProvider;
import net.cynelin.pagetoflip.BrowserFragment;
import net.cynelin.pagetoflip.SecondFragment;

/**
 * The default browser module. SecondFragment is listed too, so the split home of the Commag
 * menu also works with this module.
 */
@dagger.Module(
        complete = false,
        injects = {
                BrowserFragment.class,
                SecondFragment.class,
        }
)
public class BrowserComponentProviderModule implements BrowserComponentProviderModuleInterface {
    @Override
    @Provides
    public BrowserComponentProvider provideBrowserComponentProvider() {
        return new BrowserComponentProvider();
    }
}
