package br.gov.sp.prodam.taxi.passenger;

/**
 * The hosts are settings: each reads a system property and falls back to the built-in address.
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "br.gov.sp.prefeitura.sptaxi.passenger";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 19;
  public static final String VERSION_NAME = "1.0.8";
  public static final String ENV = "";
  public static final String GOOGLE_MAPS_API_URL = System.getProperty("sptaxi.maps.url", "https://maps.googleapis.com/");
  public static final String WEB_REGISTER_URL = System.getProperty("sptaxi.web.register.url", "https://web.rides.example/passageiro/cadastro/?app=passageiro");
  public static final String WEB_FORGOT_PASSWORD_URL = System.getProperty("sptaxi.web.forgot.url", "https://web.rides.example/passageiro/recuperar-senha/?app=passageiro");
  public static final String WEB_SP_156 = System.getProperty("sptaxi.web.help.url", "https://help.rides.example");
  public static final String SERVER_URL = System.getProperty("sptaxi.server.url", "https://api.rides.example");
  public static final String WS_URL = System.getProperty("sptaxi.ws.url", "https://ws.rides.example");
}
