package com.dravonia.duobao;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.dravonia.duobao.meinv";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "duobao_100120";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0";
}
