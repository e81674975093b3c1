package br.gov.sp.prodam.taxi.passenger.network;

import br.gov.sp.prodam.taxi.passenger.rest.LoginInterface;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * A {@link Factory} for creating instances of a method annotated with {@code @Provides}
 * on the module's instance.
 */
public final class NetworkModule_LoginInterfaceFactory implements Factory<LoginInterface> {
  private final NetworkModule module;

  public NetworkModule_LoginInterfaceFactory(NetworkModule module) {
    this.module = module;
  }

  @Override
  public LoginInterface get() {
    // The module method runs on every get(), so each caller gets a fresh result; nothing is
    // cached.
    LoginInterface provided = module.loginInterface();
    // A null from the module throws here instead of reaching an injected activity field.
    return Preconditions.checkNotNull(provided, "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<LoginInterface> create(NetworkModule module) {
    return new NetworkModule_LoginInterfaceFactory(module);
  }
}
