/*
 * Holds the app's API identifiers, preference keys, resource-backed mapping keys, base URLs and a
 * few mutable status flags as static fields. The final constants are usable at once, but the
 * non-final String fields stay null until init runs with a Context. init fills the mapping keys
 * and URLs from string resources, loads the flags from shared preferences through
 * SharedPreferenceHelper, and then calls Build.init. Any code that reads these fields must
 * therefore run after init.
 */
package com.taobao.mobile.taoaddictive.util;

import android.content.Context;
import android.koubei.Build;

import com.taobao.mobile.taoaddictive.R;

public class Constants {
    final public static String API_VERSION = "1.0";
    
    final public static String APP_KEY = "YOUR_APP_KEY";
    final public static String APP_SECRET = "YOUR_APP_SECRET";
    
    final public static String MAPPING_KEY_SHOW_TEXT_ACTION = "sp_show_text_res_id";
    final public static String MAPPING_KEY_CATEGORYS = "top_categorys";
    final public static String MAPPING_KEY_LATI = "int_poi_latitude";
    final public static String MAPPING_KEY_LONGI = "int_poi_longitude";
    final public static String MAPPING_KEY_POI_NAME = "string_poi_name";
    
    /**
     * Set from string resources by initCommonKeys; each is null before that call.
     */
    public static String MAPPING_KEY_BUYER_NAME ;
    public static String MAPPING_KEY_TNAME ;
    public static String MAPPING_KEY_TCATEGORY ;
    public static String MAPPING_KEY_TPRICE ;
    public static String MAPPING_KEY_TDISTANCE ;
    public static String MAPPING_KEY_TITEM_ID;
    public static String MAPPING_KEY_LOCATION;
    public static String MAPPING_KEY_SHARE_PREF;
    
    /**
     * Keys for values in shared preferences; initStatus reads only the two SP_KEY_TIP entries.
     */
    final public static String SP_KEY_TOP_CATE_ID = "top_cat_id";
    final public static String SP_KEY_MAIN_CATE_ID = "main_cat_id";
    final public static String SP_KEY_TOP_CATE_NAME = "top_cat_name";
    final public static String SP_KEY_MAIN_CATE_NAME = "main_cat_name";
    
    final public static String SP_KEY_INTEREST_SETTED = "sp_interest_setted";
    final public static String SP_KEY_PREVIEW_SHOW = "preview_show";  

    final public static String SP_KEY_TIP_MAIN_SHOWN = "sp_tip_main_shown";
    final public static String SP_KEY_TIP_LIST_SHOWN = "sp_tip_list_shown";
    
    public static long HUNDRED_METER_E6 = 545;
    /**
     * Mutable global flags. initStatus overwrites limitData from preferences, while searchRecent
     * is never assigned in this class.
     */
    public static boolean limitData = false;
    public static boolean searchRecent = false;
   

    final public static String TTID = "212200@taoAddictive_android_1.0.1";
    
    /**
     * Base URLs; each is null until initStrings reads it from resources.
     */
    public static String apiBaseUrl;
    public static String feedbackUrl;
    public static String upgradeUrl;
    public static String mtopApiBaseUrl;
    
    public static String cityInSight;
    
    public static final int VIEW_MODE_MAP = 0;
    public static final int VIEW_MODE_LIST = 1;
    
    /**
     * In-memory copies of the tip-shown preferences, loaded by initStatus; they are false when the
     * key has never been stored.
     */
    public static boolean tipMainShowed = false;
    public static boolean tipListShowed = false;
    
    /**
     * Must run before any resource-backed field is read, because the order here fills keys and
     * URLs first, then flags, then Build.
     */
    public static void init(Context ctx) {
        initCommonKeys(ctx);
        initStrings(ctx);
        
        initStatus(ctx);
        
        Build.init(ctx);
    }
    
    /**
     * The keys come from string resources rather than literals, so they can differ per resource
     * configuration. Calling this again reloads them.
     */
    public static void initCommonKeys(Context ctx) {
        Constants.MAPPING_KEY_BUYER_NAME = ctx.getResources().getString(R.string.buyer_name_key);
        Constants.MAPPING_KEY_TNAME = ctx.getResources().getString(R.string.treasure_name_key);
        Constants.MAPPING_KEY_TCATEGORY = ctx.getResources().getString(R.string.treasure_category_key);
        Constants.MAPPING_KEY_TPRICE = ctx.getResources().getString(R.string.treasure_price_key);
        Constants.MAPPING_KEY_TDISTANCE = ctx.getResources().getString(R.string.treasure_distance_key);
        Constants.MAPPING_KEY_TITEM_ID = ctx.getResources().getString(R.string.treasure_itemid_key);
        Constants.MAPPING_KEY_LOCATION = ctx.getResources().getString(R.string.location_key);
        Constants.MAPPING_KEY_SHARE_PREF = ctx.getResources().getString(R.string.share_preference_key);
    }
    
    public static void initStrings(Context ctx) {
        Constants.mtopApiBaseUrl = ctx.getResources().getString(R.string.url_mtop_api_base);
        Constants.apiBaseUrl = ctx.getResources().getString(R.string.mapquery_api_base);
        Constants.feedbackUrl = ctx.getResources().getString(R.string.feedback_api_base);
        Constants.upgradeUrl = ctx.getResources().getString(R.string.upgrade_api_base);
    }
    
    /**
     * Each of the three booleans defaults to false when its key is absent. The key for limitData
     * is a string resource, not one of the constants above.
     */
    public static void initStatus(Context context) {
        SharedPreferenceHelper helper = SharedPreferenceHelper.getInstance(context);
        tipMainShowed = helper.getBoolean(Constants.SP_KEY_TIP_MAIN_SHOWN, false);
        tipListShowed = helper.getBoolean(Constants.SP_KEY_TIP_LIST_SHOWN, false);
        limitData = helper.getBoolean(context.getString(R.string.config_key_limit_data), false);
    }
}
