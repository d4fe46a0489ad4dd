/*
 * Gives the app one shared asynchronous HTTP client with persistent cookies, and builds every API
 * URL from a base address plus a version segment. getInstance must run once with a Context before
 * the instance methods are used, because the constructor attaches the cookie store to the static
 * client. The static date helpers convert between Date and the API's timestamp text.
 */
package com.lorrador.whiskyfeed.http;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class WFHttpClient {
  /**
   * The client is static, so every caller shares the same connection settings and cookie store.
   */
  private static final AsyncHttpClient mClient = new AsyncHttpClient();
  private static PersistentCookieStore mCookieStore;
  // The system property points runs and tests at another server, such as the stand-in in stubs/.
  private static final String BASE_URL = System.getProperty("whiskyfeed.baseUrl", "https://api-service.example/");
  private static final String API_VERSION = "v1/";
  private static WFHttpClient mInstance;

  /**
   * The instance is created lazily from the first Context passed in. Later Contexts are ignored.
   */
  public static WFHttpClient getInstance(Context c) {
  	if(mInstance == null) {
  		mInstance = new WFHttpClient(c);
  	}
  	return mInstance;
  }
  
  private WFHttpClient(Context c) {
  	// Cookies persist across app restarts, so a logged-in session survives until clearCookies is
  	// called.
  	mCookieStore = new PersistentCookieStore(c);
  	mClient.setCookieStore(mCookieStore);
  }
  
  /**
   * For example, "expressions" becomes BASE_URL + "v1/expressions".
   */
  private static String getAbsoluteUrl(String relativeUrl) {
    return BASE_URL + API_VERSION + relativeUrl;
  }

  /**
   * Image paths are joined to the base address without the "v1/" version segment.
   */
  public static String getImageUrl(String imageUrl) {
	    return BASE_URL + imageUrl;
	  }
  
  public void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
    mClient.get(getAbsoluteUrl(url), params, responseHandler);
  }

  public void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
    mClient.post(getAbsoluteUrl(url), params, responseHandler);
  }
  
  public void put(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
	    mClient.put(getAbsoluteUrl(url), params, responseHandler);
	  }
  
  public void delete(String url, AsyncHttpResponseHandler responseHandler) {
	    mClient.delete(getAbsoluteUrl(url), responseHandler);
	  }
  
  public static Date APIFormatToDate(String dateString) {
    	// The "Z" pattern reads and writes an RFC 822 offset such as +0100.
    	SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZ", Locale.UK);
    	try {
    		return format.parse(dateString);
    	} catch (ParseException e) {
    		// A string that cannot be parsed yields the current time instead of null, so callers
    		// never get null but cannot tell a bad value from now.
    		Date date = new Date();
    		e.printStackTrace();
    		return date;
    	}
    }
  
  public static String dateToAPIFormat(Date date) {
  	SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZ", Locale.UK);
  	return format.format(date);
  }
  
  public void clearCookies() {
  	mCookieStore.clear();
  }
}
