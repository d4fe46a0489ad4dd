// Stand-in for the Google Analytics v3 EasyTracker (an analytics service this build cannot have).
// It keeps the fields that are set and the hits that are sent, in memory, and sends nothing.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EasyTracker {
	private static EasyTracker sInstance;

	private final Map<String, String> mFields = new HashMap<String, String>();
	private final List<Map<String, String>> mHits = new ArrayList<Map<String, String>>();
	private int mActivitiesStarted;

	public static EasyTracker getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new EasyTracker();
		}
		return sInstance;
	}

	public void activityStart(Activity activity) {
		mActivitiesStarted++;
	}

	public void activityStop(Activity activity) {
		mActivitiesStarted--;
	}

	public void set(String key, String value) {
		mFields.put(key, value);
	}

	/** Each hit carries the fields set so far, as the real tracker sends them. */
	public void send(Map<String, String> params) {
		Map<String, String> hit = new HashMap<String, String>(mFields);
		hit.putAll(params);
		mHits.add(hit);
	}
}
