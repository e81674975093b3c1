package br.gov.sp.prodam.taxi.passenger.network;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import okhttp3.OkHttpClient;

/**
 * A {@link Factory} for creating instances of a method annotated with {@code @Provides}
 * on the module's instance.
 */
public final class NetworkModule_HttpClientFactory implements Factory<OkHttpClient.Builder> {
  private final NetworkModule module;

  public NetworkModule_HttpClientFactory(NetworkModule module) {
    this.module = module;
  }

  @Override
  public OkHttpClient.Builder get() {
    // The module method runs on every get(), so each caller gets a fresh result; nothing is
    // cached.
    OkHttpClient.Builder provided = module.httpClient();
    // A null from the module throws here instead of reaching an injected field.
    return Preconditions.checkNotNull(provided, "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<OkHttpClient.Builder> create(NetworkModule module) {
    return new NetworkModule_HttpClientFactory(module);
  }
}
