/*
 * Collects client identity values once per process into public static fields, so other code can
 * read them directly: phone identifiers, screen size, a channel value from a bundled properties
 * asset, the package version, and the last chosen city from a private preferences file. init must
 * run first with a Context, and later calls do nothing because mHasInited is set before the work
 * starts. setClientCity and clearClientCity write to the same preferences file and open it
 * themselves if init never ran. Until init runs, the fields keep their defaults, such as the
 * placeholder identifiers and the 480*800 screen size.
 */
package android.koubei;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class Build {

	/**
	 * Default channel, replaced only when the asset loads and holds a CLIENT_SOURCE key.
	 */
	public static String CLIENT_SOURCE = "taoAddictive";
    /**
     * Built when the class loads, e.g. android_19 on SDK level 19. For CLIENT_MODEL, MODEL and
     * RELEASE are joined with no separator.
     */
    public static String CLIENT_OS = "android_" + android.os.Build.VERSION.SDK_INT;
    public static String CLIENT_MODEL = android.os.Build.MODEL + android.os.Build.VERSION.RELEASE;
    public static String CLIENT_VERSION = "1.0";
    public static String CLIENT_IMEI = "000000000000000";
    public static String CLIENT_IMSI = "000000000000000";
    public static String CLIENT_SCREEN_SIZE = "480*800";
    public static String CLIENT_APP_NAME;
    /**
     * The city fields stay null until a stored value is read or setClientCity is called.
     */
    public static String CLIENT_CITY_ID = null;
    public static String CLIENT_CITY_NAME = null;
    public static String CLIENT_CITY_CODE = null;
    /**
     * POS_INVAILD_VALUE means no stored location. X holds longitude and Y holds latitude.
     */
    public static int CLIENT_CITY_LOCATION_X = Build.POS_INVAILD_VALUE; //经度 
    public static int CLIENT_CITY_LOCATION_Y = Build.POS_INVAILD_VALUE; //纬度 
    
    /**
     * The flag is set before the init steps run, so if a step throws, later init calls still skip
     * all the work.
     */
    private static boolean mHasInited = false;
    /**
     * Pixel sizes of the default display, 0 until init reads them.
     */
    public static int CLIENT_SCREEN_W;
    public static int CLIENT_SCREEN_H;
    
    public static final String CITY_INFO_PREFERENCES = "KBPrefsFile";	//客户端持久化文件名
    
    /**
     * Shared by init, setClientCity and clearClientCity. The latter two open it lazily while it is
     * still null.
     */
    private static SharedPreferences prefs;
    private static final String KEY_CITYID = "client_cityId";
    private static final String KEY_CITYNAME = "client_cityName";
    private static final String KEY_CITYCODE = "client_cityCode";
    private static final String KEY_CITY_POSX = "client_city_posx";
    private static final String KEY_CITY_POSY = "client_city_posy";
    
    /**
     * Sentinel for the stored position keys, used both as the field default and as the getInt
     * fallback, so a missing key reads as no location.
     */
    static final int POS_INVAILD_VALUE = 181000000;
    
    private static final String assetFileName = "config.properties";
    
    
    public static void init(Context c){
    	// prefs is opened before the other steps because getClientCity reads from it.
    	if(!mHasInited){
    		mHasInited = true;
    		prefs = c.getSharedPreferences(CITY_INFO_PREFERENCES, Context.MODE_PRIVATE);
    		getIMEI(c);
    		getScreenSize(c);
    		getClientSource(assetFileName, c);
    		getClientCity(prefs);
    		getPackVersion(c);
    	}
    }
    /**
     * 获取整包版本名称
     */
    private static void getPackVersion(Context c){
        PackageManager pm = c.getPackageManager();
        try{
            // If NameNotFoundException is thrown here, CLIENT_VERSION keeps its earlier value and
            // CLIENT_APP_NAME stays null.
            CLIENT_VERSION = pm.getPackageInfo(c.getPackageName(), 0).versionName;
            CLIENT_APP_NAME = c.getPackageName();
        }catch(PackageManager.NameNotFoundException e){
            e.printStackTrace();
        }
    }
    
    /**
     * 获取IMEI/IMSI
     */
    private static void getIMEI(Context c){
        TelephonyManager telephonyManager = (TelephonyManager)c.getSystemService(Context.TELEPHONY_SERVICE);
        CLIENT_IMEI = telephonyManager.getDeviceId();
        CLIENT_IMSI = telephonyManager.getSubscriberId();
    }   
    
    /**
     * 获取渠道信息
     * @param fileName 渠道配置文件名称
     * @param context  应用context
     */
    private static void getClientSource(String fileName,Context context){
        AssetManager am = context.getAssets();
        InputStream is = null;
        try {
            Properties props = new Properties();
            is = am.open(fileName);
            props.load(is);
            // Only an explicit key overrides the default. A missing asset or a read failure is
            // swallowed and keeps the current value.
            if(props.containsKey("CLIENT_SOURCE")){
            	CLIENT_SOURCE = props.getProperty("CLIENT_SOURCE");
            }
            is.close();
        }catch (IOException e) {
        }
    }
    
    /**
     * 获取屏幕尺寸
     */
    private static void getScreenSize(Context c){
    	WindowManager wm = (WindowManager)c.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        if(c != null){
    	    Display display = wm.getDefaultDisplay();
    	    if(display != null){
    	    	display.getMetrics(dm);
    	    	CLIENT_SCREEN_W = dm.widthPixels;
    	    	CLIENT_SCREEN_H = dm.heightPixels;
    	    	// Formatted as width*height, e.g. 720*1280.
    	    	CLIENT_SCREEN_SIZE = CLIENT_SCREEN_W + "*" + CLIENT_SCREEN_H ;
    	    }
        }
    }
    
    /**
     * 获取上一次用户选择的城市
     */
    private static void getClientCity(SharedPreferences prefs){
    	if(prefs != null){
    		CLIENT_CITY_ID = prefs.getString(KEY_CITYID, null);
        	CLIENT_CITY_NAME = prefs.getString(KEY_CITYNAME, null);
        	CLIENT_CITY_CODE = prefs.getString(KEY_CITYCODE, null);
        	// Absent keys fall back to null strings and the sentinel position, so an empty file
        	// restores the defaults.
        	CLIENT_CITY_LOCATION_X = prefs.getInt(KEY_CITY_POSX, POS_INVAILD_VALUE);
        	CLIENT_CITY_LOCATION_Y = prefs.getInt(KEY_CITY_POSY, POS_INVAILD_VALUE);
    	}
    }
    /**
     * 设置用户选择的城市信息，进行持久化存储。
     */
    public static void setClientCity(Context context, String cityId,String cityName,int lat,int lon){
    	// A null or empty name ignores the whole call, and neither the fields nor the storage
    	// change. cityId may be null, and the city code is not touched.
    	if(!TextUtils.isEmpty(cityName)){
    		CLIENT_CITY_ID = cityId;
    		CLIENT_CITY_NAME = cityName;
    		// lon goes to X and lat goes to Y, matching the POSX and POSY keys written below.
    		CLIENT_CITY_LOCATION_X = lon;
    		CLIENT_CITY_LOCATION_Y = lat;
    		if(prefs == null)
    			prefs = context.getSharedPreferences(CITY_INFO_PREFERENCES, Context.MODE_PRIVATE);
    		SharedPreferences.Editor editor = prefs.edit();
            editor.putString(KEY_CITYID,cityId);
            editor.putString(KEY_CITYNAME,cityName);
            editor.putInt(KEY_CITY_POSX, lon);
            editor.putInt(KEY_CITY_POSY, lat);
            // commit writes to disk before returning.
            editor.commit();
    	}
    }
    
    public static void clearClientCity(Context context){
    	if(prefs == null)
			prefs =  context.getSharedPreferences(CITY_INFO_PREFERENCES, Context.MODE_PRIVATE);
		// Removes every key in the file, not just the city keys. The static CLIENT_CITY_* fields
		// keep their current values.
		SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.commit();
    }

}
