/*
 * Registers BrowserComponentProviderModule with Dagger's object graph. It names the two fragment
 * types whose members the module may inject and creates the module object. It also adds one
 * binding that answers every request for BrowserComponentProvider by calling the module's
 * provideBrowserComponentProvider.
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
public final class BrowserComponentProviderModule$$ModuleAdapter extends ModuleAdapter<net.cynelin.pagetoflip.dagger.BrowserComponentProviderModule> {
  /**
   * The "members/" keys name the types whose injected fields the graph fills, so BrowserFragment
   * and SecondFragment can be injected with this module.
   */
  private static final String[] INJECTS = { "members/net.cynelin.pagetoflip.BrowserFragment", "members/net.cynelin.pagetoflip.SecondFragment", };
  /**
   * This module needs no static injections and includes no other modules.
   */
  private static final Class<?>[] STATIC_INJECTIONS = { };
  private static final Class<?>[] INCLUDES = { };

  public BrowserComponentProviderModule$$ModuleAdapter() {
    super(net.cynelin.pagetoflip.dagger.BrowserComponentProviderModule.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, false, false);
  }

  @Override public net.cynelin.pagetoflip.dagger.BrowserComponentProviderModule newModule() {
    return new net.cynelin.pagetoflip.dagger.BrowserComponentProviderModule();
  }

  @Override public void getBindings(BindingsGroup map,
      net.cynelin.pagetoflip.dagger.BrowserComponentProviderModule module) {
    // The binding key is the fully qualified class name, so it serves only fields and parameters
    // declared with exactly that type.
    map.contributeProvidesBinding("net.cynelin.pagetoflip.BrowserComponentProvider", new ProvideBrowserComponentProviderProvidesAdapter(module));
  }

  /**
   * A provides method binding.
   */
  public static final class ProvideBrowserComponentProviderProvidesAdapter extends ProvidesBinding<net.cynelin.pagetoflip.BrowserComponentProvider> implements Provider<net.cynelin.pagetoflip.BrowserComponentProvider> {
    private final net.cynelin.pagetoflip.dagger.BrowserComponentProviderModule module;

    public ProvideBrowserComponentProviderProvidesAdapter(net.cynelin.pagetoflip.dagger.BrowserComponentProviderModule module) {
      // The false second argument makes the binding not a singleton, so each get() calls the
      // provide method anew.
      super("net.cynelin.pagetoflip.BrowserComponentProvider", false, "net.cynelin.pagetoflip.dagger.BrowserComponentProviderModule", "provideBrowserComponentProvider");
      this.module = module;
      setLibrary(false);
    }

    @Override public net.cynelin.pagetoflip.BrowserComponentProvider get() {
      return module.provideBrowserComponentProvider();
    }
  }
}
