// Stand-in for the TestFlight beta-testing SDK (a service this build cannot have): taking off does
// nothing.
package com.testflightapp.lib;

import android.app.Application;

public class TestFlight {

	public static void takeOff(Application application, String applicationToken) {
	}
}
