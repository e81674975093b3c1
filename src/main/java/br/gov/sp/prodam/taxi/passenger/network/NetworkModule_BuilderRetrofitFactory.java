package br.gov.sp.prodam.taxi.passenger.network;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import retrofit2.Retrofit;

/**
 * A {@link Factory} for creating instances of a method annotated with {@code @Provides}
 * on the module's instance.
 */
public final class NetworkModule_BuilderRetrofitFactory implements Factory<Retrofit.Builder> {
  private final NetworkModule module;

  public NetworkModule_BuilderRetrofitFactory(NetworkModule module) {
    this.module = module;
  }

  @Override
  public Retrofit.Builder get() {
    // The module method runs on every get(), so each caller gets a fresh result; nothing is
    // cached.
    Retrofit.Builder provided = module.builderRetrofit();
    // A null from the module throws here instead of reaching an injected field.
    return Preconditions.checkNotNull(provided, "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<Retrofit.Builder> create(NetworkModule module) {
    return new NetworkModule_BuilderRetrofitFactory(module);
  }
}
