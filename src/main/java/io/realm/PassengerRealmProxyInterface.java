/*
 * Declares accessors for a Realm-backed passenger record keyed by an int id, linking to the
 * current Race and the associated PaymentMethod.
 */
package io.realm;

import br.gov.sp.prodam.taxi.passenger.model.PaymentMethod;
import br.gov.sp.prodam.taxi.passenger.model.Race;

public interface PassengerRealmProxyInterface {
    public int realmGet$id();
    public void realmSet$id(int id);
    public Race realmGet$currentRace();
    public void realmSet$currentRace(Race currentRace);
    public PaymentMethod realmGet$associatedPaymentMethod();
    public void realmSet$associatedPaymentMethod(PaymentMethod associatedPaymentMethod);
}
