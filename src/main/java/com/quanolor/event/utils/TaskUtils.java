/*
 * Static helpers that inspect the frontmost task through ActivityManager and switch the app's
 * background work on or off. The three query methods each read only the single top
 * RunningTaskInfo. startServices and stopServices mirror each other: they start or end the Flurry
 * session, send SchedulerService the schedule or cancel refresh action, and start or cancel
 * UpdatePostresService.
 */
package com.quanolor.event.utils;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;

import com.flurry.android.FlurryAgent;
import com.quanolor.event.GlomperLogger;
import com.quanolor.event.SchedulerService;
import com.quanolor.event.UpdatePostresService;
import com.quanolor.event.flurry.FlurryUtils;

public class TaskUtils {

	private static final GlomperLogger log = GlomperLogger.getLogger();

	public static boolean isThisTaskCurrent(ActivityManager activityManager, String packageName) {
		
        // Only one task is requested, the frontmost; an empty list makes get(0) throw
        // IndexOutOfBoundsException.
        ActivityManager.RunningTaskInfo topActivity = activityManager.getRunningTasks(1).get(0);
        
		log.d("TaskUtils: topActivity.getPackageName()=%s packageName=%s", topActivity.topActivity.getPackageName(), packageName);
        
        return topActivity.topActivity.getPackageName().equals(packageName);
	}

	public static boolean isThisActivityCurrent(ActivityManager activityManager, ComponentName activity) {
		
        ActivityManager.RunningTaskInfo topActivity = activityManager.getRunningTasks(1).get(0);
        
		log.d("TaskUtils: topActivity=%s activity=%s", topActivity.topActivity, activity);
        
        return topActivity.topActivity.equals(activity);
	}
	
	public static int getActivitiesNumber(ActivityManager activityManager, String packageName) {
		
        ActivityManager.RunningTaskInfo topActivity = activityManager.getRunningTasks(1).get(0);
        
        // The base (root) activity is tested here, not the top one, so the count covers the whole
        // top task whenever that task was started from this package; any other root gives 0.
        if (topActivity.baseActivity.getPackageName().equals(packageName)) {
        	return topActivity.numActivities;
        }
        
        return 0;
	}
	
	public static void stopServices(Context context) {
		log.d("TaskUtils: stopServices()");
		
		FlurryAgent.onEndSession(context);
		SchedulerService.start(context, SchedulerService.ACTION_CANCEL_REFRESH, null);
		UpdatePostresService.cancel(context);
	}
	
	public static void startServices(Context context) {
		log.d("TaskUtils: startServices()");
		
		FlurryAgent.onStartSession(context, FlurryUtils.API_KEY); 
		SchedulerService.start(context, SchedulerService.ACTION_SCHEDULE_REFRESH, null);
		UpdatePostresService.start(context);
	}
}
