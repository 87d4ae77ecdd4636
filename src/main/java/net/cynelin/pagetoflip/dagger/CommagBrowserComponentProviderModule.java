/*
 * Supplies BrowserComponentProvider to BrowserFragment and SecondFragment; complete = false leaves
 * their other dependencies to other modules.
 */
package net.cynelin.pagetoflip.dagger;

import dagger.Provides;

import net.cynelin.pagetoflip.BrowserComponentProvider;
import net.cynelin.pagetoflip.BrowserFragment;
import net.cynelin.pagetoflip.SecondFragment;

@dagger.Module(
        complete = false,
        injects = {
                BrowserFragment.class,
                SecondFragment.class,
        }
)
public class CommagBrowserComponentProviderModule implements BrowserComponentProviderModuleInterface {
    @Override
    @Provides
    public BrowserComponentProvider provideBrowserComponentProvider() {
        return new BrowserComponentProvider();
    }
}
