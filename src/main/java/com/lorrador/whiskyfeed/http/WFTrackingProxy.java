/*
 * Sends analytics hits through the EasyTracker singleton. Screen views first set the screen name
 * on the tracker, and events are sent with their category, action, label and value.
 */
package com.lorrador.whiskyfeed.http;

import android.content.Context;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

public class WFTrackingProxy {
	
	public static void signalScreenViewed(Context context, String screenName) {
		EasyTracker easyTracker = EasyTracker.getInstance(context);
		// "&cd" sets the screen name on the tracker, and it stays set for later hits.
		easyTracker.set("&cd", screenName);
		easyTracker.send(MapBuilder.createAppView().build());
	}
	
	public static void signalEvent(Context context, String category, String action, String label, long value) {
		EasyTracker easyTracker = EasyTracker.getInstance(context);
		easyTracker.send(MapBuilder.createEvent(category, action, label, value).build());
	}

}
