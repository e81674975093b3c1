/*
 * Holds one permission name string, under the application's package, as a constant.
 */
package br.gov.sp.prodam.taxi.passenger;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="br.gov.sp.prefeitura.sptaxi.passenger.permission.C2D_MESSAGE";
    }
}
