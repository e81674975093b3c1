package br.gov.sp.prodam.taxi.passenger;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "br.gov.sp.prefeitura.sptaxi.passenger";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 19;
  public static final String VERSION_NAME = "1.0.8";
  public static final String ENV = "";
  public static final String GOOGLE_MAPS_API_URL = "https://maps.googleapis.com/";
  public static final String WEB_REGISTER_URL = "https://web.rides.example/passageiro/cadastro/?app=passageiro";
  public static final String WEB_FORGOT_PASSWORD_URL = "https://web.rides.example/passageiro/recuperar-senha/?app=passageiro";
  public static final String WEB_SP_156 = "https://help.rides.example";
  public static final String SERVER_URL = "https://api.rides.example";
  public static final String WS_URL = "https://ws.rides.example";
}
