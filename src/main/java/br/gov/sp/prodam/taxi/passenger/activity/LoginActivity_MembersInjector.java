/*
 * Fills the loginInterface field of a LoginActivity from a Provider. DaggerNetworkComponent builds
 * this injector once through create and calls injectMembers from its LoginActivity inject
 * overload.
 */
package br.gov.sp.prodam.taxi.passenger.activity;

import br.gov.sp.prodam.taxi.passenger.rest.LoginInterface;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class LoginActivity_MembersInjector implements MembersInjector<LoginActivity> {
  private final Provider<LoginInterface> loginInterfaceProvider;

  public LoginActivity_MembersInjector(Provider<LoginInterface> loginInterfaceProvider) {
    this.loginInterfaceProvider = loginInterfaceProvider;
  }

  public static MembersInjector<LoginActivity> create(
      Provider<LoginInterface> loginInterfaceProvider) {
    return new LoginActivity_MembersInjector(loginInterfaceProvider);
  }

  @Override
  public void injectMembers(LoginActivity instance) {
    // A null activity fails fast with its own message, before the provider is asked for anything.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.loginInterface = loginInterfaceProvider.get();
  }
}
