/*
 * Shared constants: the log tag, developer and package identifiers, ids passed to the Mobile Ads
 * SDK, integer message and function codes, and the request code MainActivity uses when asking for
 * the camera permission.
 */
package com.dalvomex.magnifier.microscope.telescope;

/************************************************************************************
 * Fancy Parameter
 *
 * Description: A class which deals with the system parameters.
 *
 ***********************************************************************************/
public class FancyParam {
    /**
     * Log tag used by ApplicationMain for ad load failures and menu ad teardown.
     */
    public static final String TAG = "DalvoMex";
    public static final String DEVELOPER_ID = "DalvoMex";
    public static final String PACKAGE_NAME = "com.dalvomex.network.speed";
    public static final String EMAIL_ADDRESS = "developer@mail.example";
    /**
     * Application id passed to MobileAds.initialize in ApplicationMain.onCreate.
     */
    public static final String DALVOMEX_APP_ID = "YOUR_ADMOB_APP_ID";

    /**
     * These are ad unit ids. ApplicationMain loads the exit slot from DALVOMEX_EXIT1 and the menu
     * slot from DALVOMEX_ICON1.
     */
    public static final String DALVOMEX_EXIT1 = "YOUR_EXIT_AD_UNIT_ID_1";
    public static final String DALVOMEX_EXIT2 = "YOUR_EXIT_AD_UNIT_ID_2";
    public static final String DALVOMEX_ICON1 = "YOUR_ICON_AD_UNIT_ID_1";
    public static final String DALVOMEX_ICON2 = "YOUR_ICON_AD_UNIT_ID_2";
    public static final String DALVOMEX_BANNER1 = "YOUR_BANNER_AD_UNIT_ID_1";
    public static final String DALVOMEX_BANNER2= "YOUR_BANNER_AD_UNIT_ID_2";
    public static final String DALVOMEX_BANNER3 = "YOUR_BANNER_AD_UNIT_ID_3";
    public static final String TAG_FRAGMENT = "TAG_FRAGMENT";

    /**
     * Message codes sit in separate ranges so their values do not collide: 8000x for banner loads,
     * 8200x for hiding, 8800x for camera open results and 89000 for restarting the menu ad.
     */
    public static final int MESSAGE_LOAD_BANNER1 = 80000;
    public static final int MESSAGE_LOAD_BANNER2 = 80001;
    public static final int MESSAGE_LOAD_BANNER3 = 80002;

    public static final int MESSAGE_HIDE_BANNER_RESOLUTION = 82000;
    public static final int MESSAGE_HIDE_BANNER_UI = 82001;

    public static final int MESSAGE_DECODER_CAMERA_OPEN_SUCCESS = 88000;
    public static final int MESSAGE_DECODER_CAMERA_OPEN_FAIL = 88001;

    public static final int MESSAGE_ADVANCE_MENU_MAIN_RESTART = 89000;

    public static final int FUNCTION_MICROSCOPE = 100;
    public static final int FUNCTION_SEARCH = 200;

    /* May request the cameras */
    public static final int REQUEST_CAMERA	= 6000;
}
