package br.gov.sp.prodam.taxi.passenger.network;

import br.gov.sp.prodam.taxi.passenger.rest.RacesInterface;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * A {@link Factory} for creating instances of a method annotated with {@code @Provides}
 * on the module's instance.
 */
public final class NetworkModule_RacesInterfaceFactory implements Factory<RacesInterface> {
  private final NetworkModule module;

  public NetworkModule_RacesInterfaceFactory(NetworkModule module) {
    this.module = module;
  }

  @Override
  public RacesInterface get() {
    // The module method runs on every get(), so each caller gets a fresh result; nothing is
    // cached.
    RacesInterface provided = module.racesInterface();
    // A null from the module throws here instead of reaching an injected field.
    return Preconditions.checkNotNull(provided, "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<RacesInterface> create(NetworkModule module) {
    return new NetworkModule_RacesInterfaceFactory(module);
  }
}
