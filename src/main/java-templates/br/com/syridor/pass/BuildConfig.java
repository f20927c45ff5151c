package br.com.syridor.pass;

public final class BuildConfig {
    public static final String APPLICATION_ID = "br.com.syridor.pass";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String PANEL_ORIGIN = "${pass.origin}";
    public static final int VERSION_CODE = 7;
    public static final String VERSION_NAME = "1.2.4";
}
