package com.cyberel.socialapp.utils;

/**
 * App-wide settings. The ad flags are set from the app settings when the app starts.
 * SERVER_URL is the one server every request goes to (this machine unless the system property
 * "socialapp.server" names another).
 */
public class Config {
    public static String SERVER_URL = System.getProperty("socialapp.server", "http://localhost:8080/");

    public static boolean ENABLE_ADS, TURN_ADS_ON_FEED, TURN_ADS_ON_POST, TURN_ADS_ON_PROFILE;
    public static int SHOW_ADS_ON_FEED;
    public static char[] additionalSymbolsHashtags = {'_'};

    /**
     * The API call of a URL as the code writes it (the part after "main.php/"), on SERVER_URL.
     */
    public static String toServer(String url) {
        return SERVER_URL + "api/v2/main.php/" + url.substring(url.indexOf("main.php/") + 9);
    }
}
