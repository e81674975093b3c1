/*
 * Fills the loginInterface field of a MainActivity from a Provider. DaggerNetworkComponent builds
 * it through create with the same LoginInterface provider it gives the LoginActivity injector.
 */
package br.gov.sp.prodam.taxi.passenger.activity;

import br.gov.sp.prodam.taxi.passenger.rest.LoginInterface;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class MainActivity_MembersInjector implements MembersInjector<MainActivity> {
  private final Provider<LoginInterface> loginInterfaceProvider;

  public MainActivity_MembersInjector(Provider<LoginInterface> loginInterfaceProvider) {
    this.loginInterfaceProvider = loginInterfaceProvider;
  }

  public static MembersInjector<MainActivity> create(
      Provider<LoginInterface> loginInterfaceProvider) {
    return new MainActivity_MembersInjector(loginInterfaceProvider);
  }

  @Override
  public void injectMembers(MainActivity instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Each call takes a fresh get from the provider, so the field is set again on every injection.
    instance.loginInterface = loginInterfaceProvider.get();
  }
}
