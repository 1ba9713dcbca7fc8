/*
 * Holds the SDK's shared constants: banner module codes, auto-reload bounds, version strings,
 * mediation names, timeouts, reporting endpoints and keys, and a self-counting error page. A few
 * values are built from others, such as the numeric version and the landing page delay and HTML.
 * The class only holds static members and cannot be instantiated.
 */
package com.smaato.soma.bannerutilities.constant;

public final class Values {

    //Banner modules
    public static final int MESSAGE_EXPAND = 101;
    /**
     * The module codes run from 101 to 108 and each is distinct, so a receiver can tell them apart
     * by value alone. A new code must not reuse one of them.
     */
    public static final int MESSAGE_CLOSE = 102;
    public static final int MESSAGE_RESIZE = 103;
    public static final int MESSAGE_GP_RUNNING = 104;
    public static final int MESSAGE_OPEN = 105;
    public static final int MESSAGE_SET_ORIENTATION_PROPERTIES = 106;
    public static final int MESSAGE_USE_CUSTOM_CLOSE = 107;
    public static final int MESSAGE_FIRE_ERROR_EVENT = 108;
    /**
     * The default of 60 lies between the minimum of 10 and the maximum of 600.
     */
    public static final int MAX_AUTO_RELOAD = 600;
    public static final int MIN_AUTO_RELOAD = 10;
    public static final int DEFAULT_AUTO_RELOAD = 60;
    /**
     * Multiplier from seconds to milliseconds; for example, 3 * 1000 gives the 3000 used for the
     * landing page delay.
     */
    public static final int SECONDS_TO_MILLSECONDS = 1000;

    //SDK Version
    public static final String SDK_VERSION_CODE = "9-1-3";
    /**
     * Removes the dashes and parses the digits that remain: "9-1-3" becomes "913", then the int
     * 913 widened to long. This runs during class initialization, so a version string with
     * characters other than digits and dashes would throw there.
     */
    public static final long SDK_VERSION_CODE_INT = Integer.parseInt(SDK_VERSION_CODE.replaceAll("-", ""));
    /**
     * Evaluates to "sdkandroid_9-1-3".
     */
    public static final String SOMA_SDK_VERSION = "sdkandroid_" + SDK_VERSION_CODE;
    // Mediation network
    public static final String MEDIATION_VERSION = "2";
    public static final String MEDIATION_AGENT = "Smaato";
    public static final String MEDIATION_FB = "Facebook_CSM";
    public static final String MEDIATION_ADMOB = "AdMob_CSM";
    public static final String MEDIATION_MOPUB = "MoPub_CSM";
    public static final String MEDIATION_MILLENIAL = "MillennialMedia_CSM";
    public static final String MEDIATION_IAD = "iAd_CSM";
    public static final String MEDIATION_WIDTH = "CUSTOM_WIDTH";
    public static final String MEDIATION_HEIGHT = "CUSTOM_HEIGHT";


    //Reporting endpoints
    public static String AVR_URL = "https://reports.adnetwork.example/report2?";
    /**
     * These two endpoints are not final, so code anywhere can reassign them at runtime, and
     * readers see the current value.
     */
    public static String PINGBACK_REPORTING_URL = "https://pingback.adnetwork.example/pingback.php";

    public static final int BANNER_TIMEOUT_DELAY = 7500;
    public static final int INTERSTITIAL_TIMEOUT_DELAY = 9000;
    public static final int NETWORK_TIMEOUT = 15000;
    public static final String EMPTY = "";
    public static final int DP_50 = 50;

    public static final int MAX_RELOAD_ATTEMPT = 10;
    //default SOMA API version
    public static final int SOMA_API_VER = 600;

    public static final String LANGUAGE = "en";
    public static final String COUNTRY = "US";
    //Platform name
    public static final String ANDROID_PLATFORM_NAME = "android";
    //Reporting ad
    public static final String REPORTING_MAIL = "reports@adnetwork.example";
    public static final String REPORTING_SUBJECT = "Ad Report";
    public static final String REPORTING_TEXT = "I'm reporting this ad for the following reason: @REASON. Thanks for taking care. \nPlease find all info below : \n";
    public static final String VAST_VERSION = "4";
    public static final String NATIVE_VERSION = "1";

    //Video reward
    public static final String VIDEO_TYPE_REWARDED = "rewarded";
    public static final String VIDEO_TYPE_INTERSTITIAL = "interstitial";

    // Landing Page Error
    public static final int LANDING_PAGE_ERROR_AUTO_CLOSE_DELAY_IN_MS = 3 * SECONDS_TO_MILLSECONDS;
    /**
     * The delay is turned back into whole seconds with integer division, 3000 / 1000 = 3, for both
     * the visible span and the script counter. The script lowers the counter once every 1000 ms
     * and stops updating the span at 0.
     */
    public static final String LANDING_PAGE_ERROR_HTML = "<html><head><title>Page not available</title></head>" +
            "<body bgcolor='#FFFFFF' style='height:100%;width:100%'>" +
            "<h2>Page not available</h2>" +
            "Closing in <span id='seconds'>" + (LANDING_PAGE_ERROR_AUTO_CLOSE_DELAY_IN_MS / SECONDS_TO_MILLSECONDS) + "</span> seconds..." +
            "<script>var timeout = " + (LANDING_PAGE_ERROR_AUTO_CLOSE_DELAY_IN_MS / SECONDS_TO_MILLSECONDS) + ";" +
            "setInterval(function(){" +
            "if (timeout > 0){" +
            "document.getElementById('seconds').innerText = '' + (--timeout);" +
            "}" +
            "}, " + (SECONDS_TO_MILLSECONDS) + ");" +
            "</script>" +
            "</body></html>";

    //Marker for videos that failed to cache
    public static final String VID_CACHE_FAIL = "SOMAAdViolationVideoCacheFailed";

    // Avr key parameter for violation parametes
    public static final String API_KEY = "apikey";
    public static final String API_VER = "apiversion";
    public static final String BUNDLE_ID = "bundleid";
    public static final String TS = "timestamp";
    public static final String ORIGINAL_URL = "originalurl";
    public static final String VIOLATED_URL = "violatedurl";
    public static final String TYPE = "type";
    public static final String SESSION_ID = "sessionid";
    public static final String ADSPACE = "adspace";
    public static final String PUB = "publisher";
    public static final String SDK_VER = "sdkversion";
    public static final String PLATFORM = "platform";
    public static final String SCI = "sci";

    // MOAT Tracking
    public static final String MOAT_PARTNER_ID_VIDEO = "MOAT_VIDEO_PARTNER_ID";
    public static final String MOAT_PARTNER_ID = "MOAT_DISPLAY_PARTNER_ID";

    /**
     * Private so that the class cannot be instantiated.
     */
    private Values() {

    }

}
