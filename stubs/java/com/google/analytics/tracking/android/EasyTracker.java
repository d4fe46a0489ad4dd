// Stand-in for the Google Analytics v3 EasyTracker (an analytics service this build cannot have):
// it accepts what the app sets and sends, and sends nothing.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

import java.util.Map;

public class EasyTracker {
	private static EasyTracker sInstance;

	/**
	 * Ignores the context, from which the real tracker reads its settings.
	 */
	public static EasyTracker getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new EasyTracker();
		}
		return sInstance;
	}

	public void activityStart(Activity activity) {
	}

	public void activityStop(Activity activity) {
	}

	public void set(String key, String value) {
	}

	public void send(Map<String, String> params) {
	}
}
