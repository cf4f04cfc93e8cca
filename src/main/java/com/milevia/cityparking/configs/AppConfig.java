package com.milevia.cityparking.configs;

public class AppConfig {

    /** Set by the page before each WeChat call */
    public static String WX_APP_ID = "";

}
