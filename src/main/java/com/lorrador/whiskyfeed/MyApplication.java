/*
 * Starts the TestFlight library once, when the application process is created and before any
 * activity runs.
 */
package com.lorrador.whiskyfeed;

import android.app.Application;

import com.testflightapp.lib.TestFlight;

public class MyApplication extends Application {

 @Override
 public void onCreate() {
   super.onCreate();
   TestFlight.takeOff(this, "YOUR_TESTFLIGHT_APP_TOKEN");
 }
}
