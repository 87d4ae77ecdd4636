/*
 * Lets the Dagger object graph use ShopHandlerModule. The constructor registers what the module
 * declares: it injects ArticlesFragment's members, has no static injections or includes, and is
 * neither overriding, complete nor a library. newModule builds the module. getBindings adds one
 * binding, keyed by the ShopHandler class name, whose get calls the module's provideShopHandler.
 */
package net.cynelin.pagetoflip.dagger;

import dagger.internal.BindingsGroup;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import javax.inject.Provider;

import net.cynelin.pagetoflip.ShopHandler;

/**
 * A manager of modules and provides a way to create to module objects and their provided values.
 */
public final class ShopHandlerModule$$ModuleAdapter extends ModuleAdapter<net.cynelin.pagetoflip.dagger.ShopHandlerModule> {
  /**
   * The "members/" key asks for injection into ArticlesFragment's fields, as the module's injects
   * list names it.
   */
  private static final String[] INJECTS = { "members/net.cynelin.pagetoflip.ArticlesFragment", };
  private static final Class<?>[] STATIC_INJECTIONS = { };
  private static final Class<?>[] INCLUDES = { };

  public ShopHandlerModule$$ModuleAdapter() {
    // The false after STATIC_INJECTIONS is overrides and the two at the end are complete and
    // library; complete matches the module's complete = false.
    super(net.cynelin.pagetoflip.dagger.ShopHandlerModule.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, false, false);
  }

  @Override public net.cynelin.pagetoflip.dagger.ShopHandlerModule newModule() {
    return new net.cynelin.pagetoflip.dagger.ShopHandlerModule();
  }

  @Override public void getBindings(BindingsGroup map,
      net.cynelin.pagetoflip.dagger.ShopHandlerModule module) {
    // The key has no qualifier, so any injected ShopHandler field is served by this binding.
    map.contributeProvidesBinding("net.cynelin.pagetoflip.ShopHandler", new ProvideShopHandlerProvidesAdapter(module));
  }

  /**
   * A provides method binding.
   */
  public static final class ProvideShopHandlerProvidesAdapter extends ProvidesBinding<ShopHandler> implements Provider<ShopHandler> {
    private final net.cynelin.pagetoflip.dagger.ShopHandlerModule module;

    public ProvideShopHandlerProvidesAdapter(net.cynelin.pagetoflip.dagger.ShopHandlerModule module) {
      // The false marks the binding as not a singleton, so each request calls provideShopHandler
      // again.
      super("net.cynelin.pagetoflip.ShopHandler", false, "net.cynelin.pagetoflip.dagger.ShopHandlerModule", "provideShopHandler");
      this.module = module;
      setLibrary(false);
    }

    @Override public ShopHandler get() {
      return module.provideShopHandler();
    }
  }
}
