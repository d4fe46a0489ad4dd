/*
 * Lets a signed-in user change their password. The button handler checks that the two new entries
 * match and that both old and new passwords have at least six characters. It then posts both to
 * account/update-password.json through WFHttpClient while a progress dialog is shown. An OK status
 * finishes the activity; any other result dismisses the dialog and shows a toast. A 403 also
 * clears the user_account table. onStart and onStop report the screen to analytics.
 */
package com.lorrador.whiskyfeed;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TypefaceSpan;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.lorrador.whiskyfeed.http.WFHttpClient;
import com.lorrador.whiskyfeed.http.WFTrackingProxy;
import com.lorrador.whiskyfeed.model.Model;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class PasswordChangeActivity extends ActionBarActivity {
    /**
     * Non-null only between showProgressDialog and dismissProgressDialog, so at most one dialog
     * exists at a time.
     */
    private ProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_password_change);
		
		CharSequence title = getTitle();
		SpannableString s = new SpannableString(title);
		// The span covers index 0 to the title length, so the whole title uses the serif typeface.
		s.setSpan(new TypefaceSpan("serif"), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		setTitle(s);
		
		// A transparent colour resource set as the icon leaves the action bar icon invisible.
		getSupportActionBar().setIcon(R.color.transparent);
		
        findViewById(R.id.buttonLoginGo).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	String pOld = ((EditText)findViewById(R.id.editTextOldPassword)).getText().toString();
            	String p1 = ((EditText)findViewById(R.id.editTextPassword)).getText().toString();
                String p2 = ((EditText)findViewById(R.id.editTextPassword2)).getText().toString();
                // Matching is checked first, so mismatched entries report that error even when
                // they are also too short.
                if (p1.equals(p2)) {
                	// "> 5" means at least six characters: "abcdef" passes and "abcde" fails, and
                	// the old password must meet the same length.
                	if (p1.length() > 5 && pOld.length() > 5) {                        		
                		// Open a progress dialog
                		showProgressDialog();
                		
        	    		RequestParams params = new RequestParams();
        	    		params.put("currentPassword", pOld);
        	    		params.put("newPassword", p1);
        	    		// The post is asynchronous, so the dialog stays up until one of the
        	    		// handler callbacks below decides the outcome.
        	    		WFHttpClient.getInstance(PasswordChangeActivity.this).post("account/update-password.json", params, new JsonHttpResponseHandler() {
        	    			public void onSuccess(JSONObject response) {
        	    				// Only a status field equal to OK counts as success; any other
        	    				// JSON body is reported as a wrong current password.
        	    				if ("OK".equals(response.optString("status"))) {
        	    					Toast.makeText(PasswordChangeActivity.this, "Password changed", Toast.LENGTH_LONG).show();
        	    					// Hide the keyboard
        	    		            InputMethodManager inputManager = (InputMethodManager)PasswordChangeActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
        	    		        	// getCurrentFocus() may be null, and then null is passed as
        	    		        	// the window token.
        	    		        	inputManager.hideSoftInputFromWindow((null == PasswordChangeActivity.this.getCurrentFocus()) ? null :
        	    		                PasswordChangeActivity.this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        	    					finish();
        	    				} else {
        	    					Toast.makeText(PasswordChangeActivity.this, "error: incorrect password", Toast.LENGTH_LONG).show();
        	    					dismissProgressDialog();
        	    				}
        	    			}
        	    			// Used when the error body is plain text; a toast appears only if
        	    			// there is a body, otherwise the dialog simply closes.
        	    			public void onFailure(int statusCode, Header[] headers, String responseString, java.lang.Throwable throwable) {
        	    				if (statusCode == 403) {
        	    					// Forbidden: the session is no longer valid, so log the user out.
        	    					Model.getInstance(PasswordChangeActivity.this).emptyTable(PasswordChangeActivity.this, "user_account", null, null);
        	    					Toast.makeText(PasswordChangeActivity.this, "Auth error: you have been logged out. Please log in again.", Toast.LENGTH_LONG).show();
        	    				} else {
        	    					if (responseString != null) {
        	    						Toast.makeText(PasswordChangeActivity.this, "Validation error. Please check and try again.", Toast.LENGTH_LONG).show();
        	    					}
        	    				}
        	    				dismissProgressDialog();
       	    		        }
        	    			// The JSON object and JSON array overloads behave alike: they log the
        	    			// status and show a toast whatever the body holds.
        	    			public void onFailure(int statusCode, Header[] headers, java.lang.Throwable throwable, JSONObject errorResponse) {
        	    				Log.e("BALVENIE", "onFailure called for status code "+statusCode);
        	    				if (statusCode == 403) {
        	    					// Forbidden: the session is no longer valid, so log the user out.
        	    					Model.getInstance(PasswordChangeActivity.this).emptyTable(PasswordChangeActivity.this, "user_account", null, null);
        	    					Toast.makeText(PasswordChangeActivity.this, "Auth error: you have been logged out. Please log in again.", Toast.LENGTH_LONG).show();
        	    				} else {
        	    					Toast.makeText(PasswordChangeActivity.this, "Validation error. Please check and try again.", Toast.LENGTH_LONG).show();
        	    				}
        	    				dismissProgressDialog();
        	    			}
        	    			public void onFailure(int statusCode, Header[] headers, java.lang.Throwable throwable, JSONArray errorResponse) {
        	    				Log.e("BALVENIE", "onFailure called for status code "+statusCode);
        	    				if (statusCode == 403) {
        	    					// Forbidden: the session is no longer valid, so log the user out.
        	    					Model.getInstance(PasswordChangeActivity.this).emptyTable(PasswordChangeActivity.this, "user_account", null, null);
        	    					Toast.makeText(PasswordChangeActivity.this, "Auth error: you have been logged out. Please log in again.", Toast.LENGTH_LONG).show();
        	    				} else {
        	    					Toast.makeText(PasswordChangeActivity.this, "Validation error. Please check and try again.", Toast.LENGTH_LONG).show();
        	    				}
        	    				dismissProgressDialog();
        	    			}
        	            });
                	} else {
                		Toast.makeText(PasswordChangeActivity.this, "Error: password must be 6 characters long", Toast.LENGTH_LONG).show();
                	}
                } else {
                	Toast.makeText(PasswordChangeActivity.this, "Error: new passwords do not match", Toast.LENGTH_LONG).show();
                }
            }
        });
	}
    
    /**
     * Guarded so a second tap while a request runs opens no second dialog; the dialog can be
     * cancelled, which only hides it and does not stop the request.
     */
    private void showProgressDialog() {
    	if(mProgressDialog == null) {
    		mProgressDialog = ProgressDialog.show(this, "", "Changing password...");
    		mProgressDialog.setCancelable(true);
    	}
    }
    
    private void dismissProgressDialog() {
    	if (mProgressDialog != null) {
	    	mProgressDialog.dismiss();
	    	// Cleared so the next showProgressDialog builds a new dialog.
	    	mProgressDialog = null;
    	}
    }

	@Override
	public void onStart() {
		super.onStart();
		// activityStart pairs with activityStop in onStop; the screen view is signalled on every
		// start, including a return from another app.
		EasyTracker.getInstance(this).activityStart(this);
		WFTrackingProxy.signalScreenViewed(this, "My Account - Change Password");
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
}
