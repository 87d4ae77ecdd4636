package net.cynelin.pagetoflip.dagger;

import net.cynelin.pagetoflip.BrowserComponentProvider;

/**
 * What a browser module provides; Application.getBrowserComponentProviderModule returns one.
 */
public interface BrowserComponentProviderModuleInterface {
    BrowserComponentProvider provideBrowserComponentProvider();
}
