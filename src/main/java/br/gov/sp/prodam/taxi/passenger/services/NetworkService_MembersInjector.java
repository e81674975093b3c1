/*
 * Sets the retrofit, httpClient and builderRetrofit fields of a NetworkService from three
 * providers, passed in that order to both the constructor and create. DaggerNetworkComponent
 * supplies its NetworkModule factories, so each injectMembers call asks the module again for every
 * value.
 */
package br.gov.sp.prodam.taxi.passenger.services;

import dagger.MembersInjector;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

public final class NetworkService_MembersInjector implements MembersInjector<NetworkService> {
  private final Provider<Retrofit> retrofitProvider;

  private final Provider<OkHttpClient.Builder> httpClientProvider;

  private final Provider<Retrofit.Builder> builderRetrofitProvider;

  public NetworkService_MembersInjector(
      Provider<Retrofit> retrofitProvider,
      Provider<OkHttpClient.Builder> httpClientProvider,
      Provider<Retrofit.Builder> builderRetrofitProvider) {
    this.retrofitProvider = retrofitProvider;
    this.httpClientProvider = httpClientProvider;
    this.builderRetrofitProvider = builderRetrofitProvider;
  }

  public static MembersInjector<NetworkService> create(
      Provider<Retrofit> retrofitProvider,
      Provider<OkHttpClient.Builder> httpClientProvider,
      Provider<Retrofit.Builder> builderRetrofitProvider) {
    return new NetworkService_MembersInjector(
        retrofitProvider, httpClientProvider, builderRetrofitProvider);
  }

  @Override
  public void injectMembers(NetworkService instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Fields are assigned one after another. If a provider throws, as when the module returns
    // null, the earlier fields stay set and the later ones are left untouched.
    instance.retrofit = retrofitProvider.get();
    instance.httpClient = httpClientProvider.get();
    instance.builderRetrofit = builderRetrofitProvider.get();
  }
}
