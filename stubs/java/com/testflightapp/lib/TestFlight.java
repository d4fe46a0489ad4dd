// Stand-in for the TestFlight beta-testing SDK (a service this build cannot have): taking off only
// records the token it was given.
package com.testflightapp.lib;

import android.app.Application;

public class TestFlight {
	private static String sToken;

	public static void takeOff(Application application, String applicationToken) {
		sToken = applicationToken;
	}
}
