// Stand-in for the Google Analytics v3 MapBuilder: the hits it builds are never sent, so it keeps
// no parameters.
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {

	public static MapBuilder createAppView() {
		return new MapBuilder();
	}

	/**
	 * Drops its arguments, which the real one stores.
	 */
	public static MapBuilder createEvent(String category, String action, String label, Long value) {
		return new MapBuilder();
	}

	public Map<String, String> build() {
		return new HashMap<String, String>();
	}
}
