/*
 * Runs the login screen: it checks the email and password fields locally, posts them to
 * auth/login, and, when the reply is a JSON object holding a "user" object, replaces the stored
 * user_account data with that account before returning RESULT_OK and finishing. The Go button's
 * handler drives everything else: it shows the shared progress dialog, and the response callbacks
 * later record analytics events, show toasts and dismiss the dialog depending on which overload
 * the HTTP library calls. A separate link opens ForgotPasswordActivity, and onStart/onStop report
 * the screen to analytics.
 */
package com.lorrador.whiskyfeed;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TypefaceSpan;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.lorrador.whiskyfeed.http.WFHttpClient;
import com.lorrador.whiskyfeed.http.WFTrackingProxy;
import com.lorrador.whiskyfeed.model.Model;
import com.lorrador.whiskyfeed.model.WFUserAccount;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class LoginActivity extends ActionBarActivity {	
	/**
	 * Null whenever no dialog is showing; showProgressDialog creates one only while it is null,
	 * and dismissProgressDialog sets it back to null so the next attempt can show a fresh dialog.
	 */
	private ProgressDialog mProgressDialog; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		
		// Set the title in a serif typeface
		CharSequence title = getTitle();
		SpannableString spannableTitle = new SpannableString(title);
		// The span covers the whole title, from 0 to its length; EXCLUSIVE_EXCLUSIVE keeps text
		// inserted at either edge unstyled.
		spannableTitle.setSpan(new TypefaceSpan("serif"), 0, spannableTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		setTitle( spannableTitle );
		
		getSupportActionBar().setIcon(R.color.transparent);
		
		TextView textView = (TextView) findViewById(R.id.textViewForgotPassword);
        // The flags are replaced with just the underline flag rather than added to, so the text
        // draws underlined.
        textView.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);		
		
		findViewById(R.id.buttonLoginGo).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				WFTrackingProxy.signalEvent( LoginActivity.this, "Authentication - Login", "Go tapped", null, 0);
				
				// The email only has to be non-empty; even "a" passes this check.
				if (((EditText)findViewById(R.id.editTextEmail)).getText().toString().length() > 0) {
					// "Greater than 5" means at least 6 characters: "abcde" falls through to the
					// toast, while "abcdef" is sent.
					if (((EditText)findViewById(R.id.editTextPassword)).getText().toString().length() > 5) {
						RequestParams params = new RequestParams();
						params.put("email",((EditText)findViewById(R.id.editTextEmail)).getText().toString());
						params.put("password",((EditText)findViewById(R.id.editTextPassword)).getText().toString());
						
						// The dialog is shown before the request starts because the callbacks
						// below run later, after onClick has already returned.
						LoginActivity.this.showProgressDialog();
					
				        // Which overload runs depends on the outcome and the body type: object,
				        // array or string for success, and string or JSON body for failure.
				        WFHttpClient.getInstance(LoginActivity.this).post("auth/login", params, new JsonHttpResponseHandler() {
				        	@Override
				        	public void onSuccess(JSONObject response)
				        	{
				        		// The table is emptied before "user" is checked, so a reply
				        		// without a user object also leaves no stored account.
				        		Model.getInstance(LoginActivity.this).emptyTable(LoginActivity.this, "user_account", null, null);
				        		WFUserAccount newUserAccount = new WFUserAccount();
				        		JSONObject userObject = response.optJSONObject("user");			// returns null if not present
				        		if (userObject != null) {
					        		newUserAccount.email = userObject.optString("email");
					        		newUserAccount.title = userObject.optString("title");
					        		newUserAccount.firstname = userObject.optString("firstname");
					        		// The API's "surname" field is stored as lastname.
					        		newUserAccount.lastname = userObject.optString("surname");
					        		// optString yields an empty string when "dob" is absent, and
					        		// that string is still passed to the converter.
					        		newUserAccount.dob = WFHttpClient.APIFormatToDate(userObject.optString("dob"));
					        		newUserAccount.country = userObject.optString("country");
					        		
					        		// The account is saved only after emptyTable has run above.
					        		Model.getInstance(LoginActivity.this).addUserAccount(LoginActivity.this, newUserAccount);
					        		
					        		LoginActivity.this.dismissProgressDialog();
					        		
					        		// Hide the keyboard
					        		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					        		// getCurrentFocus can be null, and in that case a null token
					        		// is passed instead of calling getWindowToken on null.
					        		inputManager.hideSoftInputFromWindow((null == getCurrentFocus()) ? null : getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

					        		WFTrackingProxy.signalEvent( LoginActivity.this, "Authentication - Login", "Login successful", null, 0);
				        			// RESULT_OK is what the caller checks;
				        			// MyAccountLoggedOutFragment starts this screen with
				        			// MainActivity.ACTIVITY_RESULT_LOGIN.
				        			LoginActivity.this.setResult(Activity.RESULT_OK);
				        			LoginActivity.this.finish();
				        		}
				        		else {
				        			// A JSON object without "user" is reported as bad credentials.
				        			Toast.makeText(LoginActivity.this, "Auth error: please check username and password", Toast.LENGTH_LONG).show();
				        			WFTrackingProxy.signalEvent( LoginActivity.this, "Authentication - Login", "Login failed", null, 0);
				        			LoginActivity.this.dismissProgressDialog();
				        		}
				        	}
				        	@Override
				        	public void onSuccess(JSONArray response) {
				        		// An array body is tracked as a failed login and logged under the
				        		// BALVENIE tag.
				        		WFTrackingProxy.signalEvent( LoginActivity.this, "Authentication - Login", "Login failed", null, 0);
				        		Log.e("BALVENIE", "auth/login returning an array, which shouldn't happen... " + response.toString());
				        	}
				        	@Override
				        	public void onSuccess(String response) {
				        		WFTrackingProxy.signalEvent( LoginActivity.this, "Authentication - Login", "Login failed", null, 0);
				        		Log.e("BALVENIE", "auth/login returning a string, which shouldn't happen... " + response.toString());
				        	}
				        	@Override
				        	public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable e) {
				        		WFTrackingProxy.signalEvent( LoginActivity.this, "Authentication - Login", "Login failed", null, 0);
				        		// A 403 also clears the stored account. Any other status shows the
				        		// generic toast only when a body came back; with a null body no
				        		// toast appears.
				        		if (403 == statusCode) {
				        			Model.getInstance(LoginActivity.this).emptyTable(LoginActivity.this, "user_account", null, null);
				        			Toast.makeText(LoginActivity.this, "Auth error: you have been logged out. Please log in again.", Toast.LENGTH_LONG).show();
				        		}
				        		else if (null != responseBody) {
				        			Toast.makeText(LoginActivity.this, "Server error. Please check your details are correct and try again.", Toast.LENGTH_LONG).show();
				        		}
				        		// Runs after every branch of this overload, so the dialog closes
				        		// whatever the status was.
				        		LoginActivity.this.dismissProgressDialog();
				        	}
				        	@Override
				        	public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				        		// The failure overloads with JSON error bodies only track the
				        		// failure and log the status code.
				        		WFTrackingProxy.signalEvent( LoginActivity.this, "Authentication - Login", "Login failed", null, 0);
				        		Log.e("BALVENIE", "onFailure called for status code " + statusCode);
				            }
				        	@Override
				            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
						            	WFTrackingProxy.signalEvent( LoginActivity.this, "Authentication - Login", "Login failed", null, 0);
				            	        Log.e("BALVENIE", "onFailure called for status code " + statusCode);
				            }
				        }); 
					}
					else { 
						Toast.makeText(LoginActivity.this, "Password must be 6 characters or greater", Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(LoginActivity.this, "Email address must be provided", Toast.LENGTH_LONG).show();
				}
			}
		});
		
		findViewById(R.id.textViewForgotPassword).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				WFTrackingProxy.signalEvent( LoginActivity.this, "Authentication - Login", "Forgotten Your Password tapped", null, 0);
				// Started without a result, so this login screen stays underneath and is shown
				// again when the user comes back.
				Intent intent = new Intent(LoginActivity.this, ForgotPasswordActivity.class);
				startActivity(intent);
			}
		});
	}

	private void showProgressDialog() {
		if (null == mProgressDialog) {		
	        // The title is empty and only the message is shown; setCancelable lets the back key
	        // close the dialog.
	        mProgressDialog = ProgressDialog.show(LoginActivity.this, "", "Logging in...");
	        mProgressDialog.setCancelable(true);
		}
	}
	private void dismissProgressDialog() {
		if (null != mProgressDialog) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	@Override
	 public void onStart() {
	   super.onStart();
	   // The activityStart and activityStop calls in onStart and onStop are paired so the
	   // analytics tracker sees when this activity is visible.
	   EasyTracker.getInstance(this).activityStart(this);
	   
	   // Because this runs on every onStart, returning from ForgotPasswordActivity records another
	   // screen view.
	   WFTrackingProxy.signalScreenViewed(this, "Authentication - Login");
	 }
	 @Override
	 public void onStop() {
	   super.onStop();
	   EasyTracker.getInstance(this).activityStop(this);
	 }
}
