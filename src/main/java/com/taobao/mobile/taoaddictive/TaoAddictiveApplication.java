/*
 * Subclasses Application so that, at process start, it stores itself in a static field and hands
 * the application context to the API request manager, Constants and Build for setup, and so that a
 * static accessor can later return the base context.
 */
package com.taobao.mobile.taoaddictive;

import android.app.Application;
import android.content.Context;
import android.koubei.Build;
import android.os.Environment;
import android.taobao.apirequest.ApiRequestMgr;

import com.taobao.mobile.taoaddictive.util.Constants;
import com.taobao.mobile.taoaddictive.util.Log;

public class TaoAddictiveApplication extends Application {
    public void onCreate() {
        super.onCreate();
        instance = this;
        ApiRequestMgr.getInstance().init(getApplicationContext());
        Constants.init(getApplicationContext());
        
        Build.init(getApplicationContext());
    };
    
    private static Application instance;
    /**
     * Throws NullPointerException if called before onCreate has set instance.
     */
    public static Context getStaticApplicationContext() {
        return instance.getBaseContext();
    }
    
    /**
     * Logs the data directory, external storage state and external storage directory under one
     * tag.
     */
    void test(){
        Log.d("TaoAddictive App", ">>> data:" + Environment.getDataDirectory());
        Log.d("TaoAddictive App", ">>> data:" + Environment.getExternalStorageState());
        Log.d("TaoAddictive App", ">>> data:" + Environment.getExternalStorageDirectory());
    }
    
}
