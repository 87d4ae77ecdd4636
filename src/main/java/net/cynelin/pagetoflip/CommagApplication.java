/*
 * Application subclass whose only change is to supply a CommagBrowserComponentProviderModule as
 * the browser component provider module.
 */
package net.cynelin.pagetoflip;

import net.cynelin.pagetoflip.dagger.BrowserComponentProviderModuleInterface;
import net.cynelin.pagetoflip.dagger.CommagBrowserComponentProviderModule;

public class CommagApplication extends Application {

	@Override
	protected BrowserComponentProviderModuleInterface getBrowserComponentProviderModule() {
		return new CommagBrowserComponentProviderModule();
	}
}
