/*
 * Asks ActivityManager about the app's running state. It gives the top activity of the most recent
 * task, and whether any process named after the package is in the foreground. A null context or an
 * unavailable service gives null from the first method and true from the second.
 */
package com.taobao.statistic.util;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;

import java.util.List;

public class ActivityUtils {
	public static ComponentName getTopActivity(Context context)
    {
        if(context != null)
        {
            ActivityManager activityManager = (ActivityManager)context.getSystemService("activity");
            if(activityManager != null) {
            	 // Asking for one task returns at most the most recent one, so entry 0 holds the
            	 // activity in front.
            	 List list = activityManager.getRunningTasks(1);
                 if(list != null && list.size() > 0) {
                	 return ((android.app.ActivityManager.RunningTaskInfo)list.get(0)).topActivity;
                 }
            }
        }
            
        return null;
    }
	
	public static boolean isAppInBackground(Context context)
    {
        // The result starts as true, so any failed lookup or a missing match reports background.
        boolean result = true;
        String packageName;
        if(context == null)
            return true;
        packageName = context.getPackageName();
        ActivityManager activityManager = (ActivityManager)context.getSystemService("activity");
        if(activityManager == null)
            return true;
        List runningApps = activityManager.getRunningAppProcesses();
        if(runningApps == null)
            return true;
        
        for (Object runningApp : runningApps) {
        	ActivityManager.RunningAppProcessInfo appProcess = (ActivityManager.RunningAppProcessInfo)runningApp;
        	// Only a process whose name equals the package name counts, and its importance must be
        	// exactly IMPORTANCE_FOREGROUND. Any other importance still reports background.
        	if(appProcess.processName.equals(packageName) && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
        		result = false;
        		break;
        	}
		}
        return result;
    }
}
