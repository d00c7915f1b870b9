/*
 * Holds process-wide settings for the SDK: a log tag and debug flag, feature switches, server
 * endpoints for policy, ad info and install tracking, and default JSON specs and ad lists for push
 * notifications, splash windows and hot apps. Nearly everything is a compile-time constant. Only
 * DEBUG and sLOCAL change at runtime, through setDebugMode and setTestLocal, and they are plain
 * static fields with no synchronization. Production and local endpoints sit side by side as
 * separate constants, and this class does not itself choose between them.
 */
package com.dalvevan.beluga;

import com.dalvevan.beluga.util.LogHelper;

public class SDKPlatform {
    // log
    public static final String  GLOBAL_TAG      = "Beluga Boost";
    /**
     * Not final, unlike the flags below, so setDebugMode can change it while the app runs.
     */
    public static boolean DEBUG = false;

    /**
     * These static final booleans are compile-time constants, so Java inlines their values into
     * every class that reads them, and changing one means recompiling those readers too.
     */
    public static final boolean USE_LOCAL_ADINFO = false;
    public static final boolean ENABLE_GA_TRACK = true;
    /**
     * Pairs with LOCAL_SPEC below, a JSON array of three policy objects that each carry ad_type,
     * times, mode and day.
     */
    public static final boolean USE_LOCAL_SPEC   = false;
    /**
     * Defaults to false and changes only through setTestLocal.
     */
    public static boolean sLOCAL = false;

    // policy
    public static final String  LOCAL_SPEC       = "[{\"ad_type\": 1, \"times\": 0, \"mode\": 1, \"day\": 0}, " +
            "{\"push_times\": 0, \"ad_type\": 2, \"times\": 1, \"mode\": 1, \"day\": 1}, " +
            "{\"ad_type\": 4, \"times\": 0, \"mode\": 1, \"day\": 0}]";

    /**
     * BRAND, VERSION and VERSION_TAG are independent constants, and nothing here keeps the int
     * VERSION and the VERSION_TAG string in step.
     */
    public static final String BRAND = "BELUGA_BOOST";
    public static final int VERSION = 3;
    public static final String VERSION_TAG = "nrt1.0.2";

    // get strategy
    public static final String SERVERURL_GET_STRATEGY = "http://ad.adplatform.example/api/1/policy/get_policy.json";

    /**
     * Same API path as SERVERURL_GET_STRATEGY on a different host.
     */
    public static final String SERVERURL_GET_STRATEGY_LOCAL = "http://172.16.8.111/api/1/policy/get_policy.json";

    // get ads info
    public static final String SERVERURL_GET_ADSINFOS = "http://ad.adplatform.example/api/1/ads/get_ads.json";

    /**
     * Same API path as SERVERURL_GET_ADSINFOS on a different host.
     */
    public static final String SERVERURL_GET_ADSINFOS_LOCAL = "http://172.16.8.111/api/1/ads/get_ads.json";

    // push notification
    public static final String DEFAULT_PUSHNOTIFICATION_SPEC = "{\"ad_type\":2,\"enabled\":1,\"day\":1,\"times\":10,\"pid\":\"publisher id\",\"app_id\":\"appid\",\"mode\":1}";

    /**
     * JSON array of two ad entries, each with id, package name, icon, title, description, click
     * target, weight and priority, kept as a string for callers to parse.
     */
    public static final String DEFAULT_PUSHNOTIFICATION_ADINFO =
            "[{\"id\":\"123461\",\"pn\":\"com.promote.packagename\",\"icon_url\":\"https://androidtools.blob.core.windows.net/policyimage/image_62993ace-4f28-4053-ac84-730e34bf09bf.jpg\",\"title\":\"title1\",\"desp\":\"description 1\",\"camp_id\":\"cid1\",\"creativeid\":\"creativeid1\",\"source\":\"cource1\",\"click_url\":\"market://search?q=pname:com.laws.usweirdlaws\",\"weight\":2,\"priority\":1}," +
                    "{\"id\":\"123462\",\"pn\":\"com.promote.packagename\",\"title\":\"title2\",\"desp\":\"description 2\",\"camp_id\":\"cid2\",\"creat_id\":\"creativeid2\",\"source\":\"cource2\",\"icon_url\":\"https://androidtools.blob.core.windows.net/policyimage/image_62993ace-4f28-4053-ac84-730e34bf09bf.jpg\",\"click_url\":\"market://search?q=pname:com.laws.usweirdlaws\",\"weight\":1,\"priority\":2}]";

    // splash window
    public static final String DEFAULT_SPLASHWINDOW_SPEC = "{\"ad_type\":1,\"enabled\":1,\"day\":1,\"times\":2000,\"pid\":\"publisher id\",\"app_id\":\"appid\",\"mode\":3}";

    /**
     * JSON array of two entries carrying display time, layout type, image, skip image, click
     * target, weight and priority.
     */
    public static final String DEFAULT_SPLASHWINDOW_ADINFO =
            "[{\"id\":\"123451\",\"pn\":\"com.promote.packagename\",\"desp_time\":10000,\"layout_type\":0,\"img_url\":\"http://www.vikymusic.com/pics/vplayer-half-window.png\",\"img_type\":1,\"can_skip\":true,\"skip_img_url\":\"https://androidtools.blob.core.windows.net/policyimage/image_0a56e92d-4eb4-419d-9cc4-a3ea16732abc.jpg\",\"click_url\":\"market://search?q=pname:com.laws.usweirdlaws\",\"weight\":2,\"priority\":3},"
                    + "{\"id\":\"123452\",\"pn\":\"com.promote.packagename\",\"desp_time\":10000,\"layout_type\":1,\"img_url\":\"https://androidtools.blob.core.windows.net/policyimage/image_62993ace-4f28-4053-ac84-730e34bf09bf.jpg\",\"img_type\":1,\"can_skip\":true,\"skip_img_url\":\"https://androidtools.blob.core.windows.net/policyimage/image_0a56e92d-4eb4-419d-9cc4-a3ea16732abc.jpg\",\"click_url\":\"market://search?q=pname:com.laws.usweirdlaws\",\"weight\":4,\"priority\":2}]";

    // hot apps
    public static final String DEFAULT_HOTAPPS_SPEC = "{\"ad_type\":4,\"enabled\":1,\"day\":1,\"times\":200,\"pid\":\"publisher id\",\"appid\":\"app_id\",\"mode\":1,\"type\":2,\"url\":\"http://www.google.com.hk\",\"api\":\"\"}";
    /**
     * JSON array of six entries, all with weight 2 and priority 1.
     */
    public static final String DEFAULT_HOTAPPS_ADINFO =
            "[{\"id\":\"123471\",\"pn\":\"com.promote.packagename\",\"icon_url\":"
                    + "\"http://www.adiumxtras.com/images/thumbs/dango_status_icon_set_7_19047_6248_thumb.png\""
                    + ",\"title\":\"title1\",\"desp\":\"description 1\",\"camp_id\":\"cid1\",\"creat_id\":\"creativeid1\",\"source\":\"cource1\",\"click_url\":\"market://search?q=pname:com.laws.usweirdlaws\",\"weight\":2,\"priority\":1},"
                    + "{\"id\":\"123472\",\"pn\":\"com.promote.packagename\",\"icon_url\":"
                    + "\"http://zh.opensuse.org/images/thumb/d/d0/Icon-distribution.png/48px-Icon-distribution.png\""
                    + ",\"title\":\"title2\",\"desp\":\"description 2\",\"camp_id\":\"cid2\",\"creat_id\":\"creativeid2\",\"source\":\"cource2\",\"click_url\":\"market://search?q=pname:com.laws.usweirdlaws\",\"weight\":2,\"priority\":1},"
                    + "{\"id\":\"123473\",\"pn\":\"com.promote.packagename\",\"icon_url\":\"http://www.konqueror.org/pics/web_icon.png\",\"title\":\"title3\",\"desp\":\"description 3\",\"camp_id\":\"cid3\",\"creat_id\":\"creativeid3\",\"source\":\"cource3\",\"click_url\":\"market://search?q=pname:com.laws.usweirdlaws\",\"weight\":2,\"priority\":1},"
                    + "{\"id\":\"123474\",\"pn\":\"com.promote.packagename\",\"icon_url\":\"http://www.adiumxtras.com/images/thumbs/dango_status_icon_set_7_19047_6248_thumb.png\",\"title\":\"title4\",\"desp\":\"description 4\",\"camp_id\":\"cid4\",\"creat_id\":\"creativeid4\",\"source\":\"cource4\",\"click_url\":\"market://search?q=pname:com.laws.usweirdlaws\",\"weight\":2,\"priority\":1},"
                    + "{\"id\":\"123475\",\"pn\":\"com.promote.packagename\",\"icon_url\":\"http://zh.opensuse.org/images/thumb/d/d0/Icon-distribution.png/48px-Icon-distribution.png\",\"title\":\"title5\",\"desp\":\"description 5\",\"camp_id\":\"cid5\",\"creat_id\":\"creativeid5\",\"source\":\"cource5\",\"click_url\":\"market://search?q=pname:com.laws.usweirdlaws\",\"weight\":2,\"priority\":1},"
                    + "{\"id\":\"123476\",\"pn\":\"com.promote.packagename\",\"icon_url\":\"http://www.konqueror.org/pics/web_icon.png\",\"title\":\"title6\",\"desp\":\"description 6\",\"camp_id\":\"cid6\",\"creat_id\":\"creativeid6\",\"source\":\"cource6\",\"click_url\":\"market://search?q=pname:com.laws.usweirdlaws\",\"weight\":2,\"priority\":1}]";
    public static final String DEFAULT_HOTAPPS_URL = "http://www.apps-portal.example/apps/aphone.htm";

    /**
     * Written as a bare host with no scheme, unlike DEFAULT_HOTAPPS_URL above.
     */
    public final static String HOTAPPS_URL = "www.google.com";


    //tracker
    public final static String TRACK_INSTALL_API           = "http://track.adplatform.example/stats/install";

    /**
     * Same path as TRACK_INSTALL_API on a different host.
     */
    public final static String TRACK_INSTALL_API_LOCAL     = "http://172.16.8.25/stats/install";

    /**
     * Assigns the flag and then logs the same message whichever value is passed.
     */
    public static void setDebugMode(boolean debug) {
        DEBUG = debug;
        LogHelper.d("debug mode .");
    }

    /**
     * Only stores the flag; it takes effect only where other code reads sLOCAL.
     */
    public static void setTestLocal(boolean local) {
        sLOCAL = local;
    }
}
