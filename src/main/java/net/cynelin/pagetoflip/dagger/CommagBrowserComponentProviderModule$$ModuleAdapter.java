/*
 * Describes CommagBrowserComponentProviderModule to Dagger's object graph at runtime: it names the
 * fragment types the module can inject, creates the module object and registers one binding that
 * supplies BrowserComponentProvider. The nested binding class forwards each lookup to the module's
 * provide method.
 */
package net.cynelin.pagetoflip.dagger;

import dagger.internal.BindingsGroup;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import javax.inject.Provider;

import net.cynelin.pagetoflip.BrowserComponentProvider;

/**
 * A manager of modules and provides a way to create to module objects and their provided values.
 */
public final class CommagBrowserComponentProviderModule$$ModuleAdapter extends ModuleAdapter<net.cynelin.pagetoflip.dagger.CommagBrowserComponentProviderModule> {
  /**
   * Keys prefixed "members/" mark BrowserFragment and SecondFragment as types whose members this
   * module may inject.
   */
  private static final String[] INJECTS = { "members/net.cynelin.pagetoflip.BrowserFragment", "members/net.cynelin.pagetoflip.SecondFragment", };
  private static final Class<?>[] STATIC_INJECTIONS = { };
  private static final Class<?>[] INCLUDES = { };

  public CommagBrowserComponentProviderModule$$ModuleAdapter() {
    // The flags mark the module as not overriding, not complete and not a library, matching
    // complete = false on the module annotation.
    super(net.cynelin.pagetoflip.dagger.CommagBrowserComponentProviderModule.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, false, false);
  }

  @Override public net.cynelin.pagetoflip.dagger.CommagBrowserComponentProviderModule newModule() {
    return new net.cynelin.pagetoflip.dagger.CommagBrowserComponentProviderModule();
  }

  @Override public void getBindings(BindingsGroup map,
      net.cynelin.pagetoflip.dagger.CommagBrowserComponentProviderModule module) {
    // The key is the provided type's fully qualified name, so every injection point for
    // BrowserComponentProvider resolves through this binding.
    map.contributeProvidesBinding("net.cynelin.pagetoflip.BrowserComponentProvider", new ProvideBrowserComponentProviderProvidesAdapter(module));
  }

  /**
   * A provides method binding.
   */
  public static final class ProvideBrowserComponentProviderProvidesAdapter extends ProvidesBinding<net.cynelin.pagetoflip.BrowserComponentProvider> implements Provider<net.cynelin.pagetoflip.BrowserComponentProvider> {
    private final net.cynelin.pagetoflip.dagger.CommagBrowserComponentProviderModule module;

    public ProvideBrowserComponentProviderProvidesAdapter(net.cynelin.pagetoflip.dagger.CommagBrowserComponentProviderModule module) {
      // The false singleton flag means the graph does not cache the result; each get calls the
      // module method, which builds a new provider.
      super("net.cynelin.pagetoflip.BrowserComponentProvider", false, "net.cynelin.pagetoflip.dagger.CommagBrowserComponentProviderModule", "provideBrowserComponentProvider");
      this.module = module;
      setLibrary(false);
    }

    @Override public net.cynelin.pagetoflip.BrowserComponentProvider get() {
      return module.provideBrowserComponentProvider();
    }
  }
}
