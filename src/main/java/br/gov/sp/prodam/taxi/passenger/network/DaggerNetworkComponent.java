/*
 * Wires the app's network dependencies. Every provider is a NetworkModule factory, and the member
 * injectors are built on top of those providers once, in initialize. Callers get an instance
 * through builder() or create(), then call an inject overload to fill fields of MainActivity,
 * LoginActivity or NetworkService. Both activity injectors share one LoginInterface provider.
 * Because these factories call the module on each get, each injection asks the module again rather
 * than reusing an earlier value.
 */
package br.gov.sp.prodam.taxi.passenger.network;

import android.app.Application;

import br.gov.sp.prodam.taxi.passenger.activity.LoginActivity;
import br.gov.sp.prodam.taxi.passenger.activity.LoginActivity_MembersInjector;
import br.gov.sp.prodam.taxi.passenger.activity.MainActivity;
import br.gov.sp.prodam.taxi.passenger.activity.MainActivity_MembersInjector;
import br.gov.sp.prodam.taxi.passenger.rest.LoginInterface;
import br.gov.sp.prodam.taxi.passenger.services.NetworkService;
import br.gov.sp.prodam.taxi.passenger.services.NetworkService_MembersInjector;

import dagger.MembersInjector;
import dagger.internal.MembersInjectors;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

public final class DaggerNetworkComponent implements NetworkComponent {
  private Provider<LoginInterface> loginInterfaceProvider;

  private MembersInjector<MainActivity> mainActivityMembersInjector;

  private MembersInjector<LoginActivity> loginActivityMembersInjector;

  private Provider<Retrofit> retrofitProvider;

  private Provider<OkHttpClient.Builder> httpClientProvider;

  private Provider<Retrofit.Builder> builderRetrofitProvider;

  private MembersInjector<NetworkService> networkServiceMembersInjector;

  private DaggerNetworkComponent(Builder builder) {
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  public static NetworkComponent create() {
    return new Builder().build();
  }

  /**
   * Order matters here: providers must exist before the injectors that capture them, so
   * loginInterfaceProvider comes before both activity injectors and the three NetworkService
   * providers come before its injector.
   */
  @SuppressWarnings("unchecked")
  private void initialize(final Builder builder) {

    this.loginInterfaceProvider =
        NetworkModule_LoginInterfaceFactory.create(builder.networkModule);

    this.mainActivityMembersInjector =
        MainActivity_MembersInjector.create(loginInterfaceProvider);

    this.loginActivityMembersInjector =
        LoginActivity_MembersInjector.create(loginInterfaceProvider);

    this.retrofitProvider =
        NetworkModule_RetrofitFactory.create(builder.networkModule);

    this.httpClientProvider =
        NetworkModule_HttpClientFactory.create(builder.networkModule);

    this.builderRetrofitProvider =
        NetworkModule_BuilderRetrofitFactory.create(builder.networkModule);

    this.networkServiceMembersInjector =
        NetworkService_MembersInjector.create(
            retrofitProvider, httpClientProvider, builderRetrofitProvider);
  }

  @Override
  public void inject(Application app) {
    // Uses Dagger's no-op injector, so the Application instance is left unchanged.
    MembersInjectors.<Application>noOp().injectMembers(app);
  }

  @Override
  public void inject(MainActivity activity) {
    mainActivityMembersInjector.injectMembers(activity);
  }

  @Override
  public void inject(LoginActivity activity) {
    loginActivityMembersInjector.injectMembers(activity);
  }

  @Override
  public void inject(NetworkService service) {
    networkServiceMembersInjector.injectMembers(service);
  }

  public static final class Builder {
    private NetworkModule networkModule;

    private Builder() {}

    public NetworkComponent build() {
      // With no module set, a default NetworkModule is made here, so create() and
      // builder().build() behave the same.
      if (networkModule == null) {
        this.networkModule = new NetworkModule();
      }
      return new DaggerNetworkComponent(this);
    }

    public Builder networkModule(NetworkModule networkModule) {
      // Null is rejected at once by checkNotNull, so build does not silently replace it with a
      // default module.
      this.networkModule = Preconditions.checkNotNull(networkModule);
      return this;
    }
  }
}
