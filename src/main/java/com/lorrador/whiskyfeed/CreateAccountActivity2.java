/*
 * Runs the second step of sign-up. It reads email, password and two checkboxes, adds the step-one
 * values from the launching intent, and posts them all to "account.json" through WFHttpClient. On
 * a status "OK" reply it clears the user_account table and stores a WFUserAccount built from the
 * reply's user object, or from the local inputs if the reply has none. It then returns RESULT_OK
 * and finishes, which CreateAccountActivity passes on. Any other status or an HTTP failure shows a
 * toast and leaves the form open for another try, and a progress dialog covers the request.
 */
package com.lorrador.whiskyfeed;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TypefaceSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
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

import java.util.Calendar;
import java.util.Locale;

import org.apache.http.Header;
import org.json.JSONObject;

public class CreateAccountActivity2 extends ActionBarActivity {

	/**
	 * Non-null only between showProgressDialog and dismissProgressDialog; both check for null, so
	 * repeated calls do nothing extra.
	 */
	private ProgressDialog mProgressDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_account_2);
		
		CharSequence title = getTitle(); // get current title
	    SpannableString s = new SpannableString(title);
	    s.setSpan(new TypefaceSpan("serif"), 0, s.length(),
	            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	    setTitle(s);
	    getSupportActionBar().setIcon(R.color.transparent);
	    
	    TextView tv = (TextView)findViewById(R.id.OpenSansTextView02);
		// The underline marks this text as a link; tapping it opens the terms screen.
		tv.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
		
		tv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				WFTrackingProxy.signalEvent(CreateAccountActivity2.this, "Authentication - Create Account (Step 2)", "Terms & Conditions link tapped.", null, 0);
				Intent intent = new Intent(CreateAccountActivity2.this, TermsActivity.class);
				startActivity(intent);
			}
		});
		
		findViewById(R.id.buttonLogin).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The checks run in order: terms accepted, email not empty, both password fields
				// equal, password long enough. The first failure logs an event naming the reason
				// and shows a toast. The email is only checked for being non-empty here.
				if (((CheckBox)findViewById(R.id.checkBoxTCs)).isChecked()) {
					if (((EditText)findViewById(R.id.editTextEmail)).getText().length() > 0) {
						if (((EditText)findViewById(R.id.editTextPassword)).getText().toString().equals(((EditText)findViewById(R.id.editTextPassword2)).getText().toString())) {
							// More than 5 means at least six characters, so "abcde" is rejected
							// and "abcdef" passes.
							if (((EditText)findViewById(R.id.editTextPassword)).getText().length() > 5) {
								// The dialog is cancelable, but nothing ties it to the request, so
								// the callbacks below still run after the user cancels it.
								showProgressDialog();
								
								Intent i = getIntent();
								RequestParams params = new RequestParams();
								params.put("title", i.getStringExtra("title"));
								params.put("firstname", i.getStringExtra("firstname"));
								// The server field "surname" takes the step-one "lastname" extra.
								params.put("surname", i.getStringExtra("lastname"));
								params.put("country", i.getStringExtra("country"));
								// Builds yyyy-MM-dd with zero padding; for example, year 1980,
								// month 3, day 7 gives "1980-03-07". Missing extras default to 0.
								params.put("dob", String.format(Locale.UK, "%04d-%02d-%02d",
										i.getIntExtra("dobYear", 0), i.getIntExtra("dobMonth", 0), i.getIntExtra("dobDay", 0)));
								params.put("email", ((EditText)findViewById(R.id.editTextEmail)).getText().toString());
								params.put("password", ((EditText)findViewById(R.id.editTextPassword)).getText().toString());
								params.put("subscribedLatestNews", (((CheckBox)findViewById(R.id.checkBoxMarketing)).isChecked() ? "yes" : "no"));
								params.put("facebookUserID", "");
								
								// The handler's callbacks dismiss the dialog on every outcome:
								// success, an error status, or HTTP failure.
								WFHttpClient.getInstance(CreateAccountActivity2.this).post("account.json", params, new JsonHttpResponseHandler() {
									@Override
									public void onSuccess(JSONObject responseObject) {
										
										// The status is compared ignoring case; a missing status
										// makes optString return a non-"OK" value, which takes the
										// error branch.
										if ("OK".equalsIgnoreCase(responseObject.optString("status"))) {
											
											// user_account is emptied before the new account is
											// added.
											Model.getInstance(CreateAccountActivity2.this).emptyTable(CreateAccountActivity2.this, "user_account", null, null);
											
											WFUserAccount newUserAccount = new WFUserAccount();
											
											// Uses the server's copy of the user when the reply
											// has one; otherwise it rebuilds the account from the
											// intent extras and the email field.
											JSONObject user = responseObject.optJSONObject("user"); 
											if (user != null) {
												newUserAccount.email = user.optString("email");
												newUserAccount.title = user.optString("title");
												newUserAccount.firstname = user.optString("firstname");
												newUserAccount.lastname = user.optString("surname");
												newUserAccount.dob = WFHttpClient.APIFormatToDate(user.optString("dob"));
												newUserAccount.country = user.optString("country");
											} else {
												Intent i = getIntent();
												newUserAccount.email = ((EditText)findViewById(R.id.editTextEmail)).getText().toString();
												newUserAccount.title = i.getStringExtra("title");
												newUserAccount.firstname = i.getStringExtra("firstname");
												newUserAccount.lastname = i.getStringExtra("lastname");
												// Calendar.getInstance starts at the current moment
												// and only year, month and day are set, so the time
												// of day stays the current time. A month extra of 3
												// becomes MONTH 2, which is March.
												Calendar dateCal = Calendar.getInstance();
												dateCal.set(Calendar.YEAR, i.getIntExtra("dobYear", 0));
												// the entered month is 1-based, Calendar months are 0-based
												dateCal.set(Calendar.MONTH, i.getIntExtra("dobMonth", 0) - 1);
												dateCal.set(Calendar.DAY_OF_MONTH, i.getIntExtra("dobDay", 0));
												newUserAccount.dob = dateCal.getTime();
												newUserAccount.country = i.getStringExtra("country");
											}
											
											Model.getInstance(CreateAccountActivity2.this).addUserAccount(CreateAccountActivity2.this, newUserAccount);
											
											dismissProgressDialog();
											
											InputMethodManager inputManager = (InputMethodManager)
								            getSystemService(Context.INPUT_METHOD_SERVICE); 
											inputManager.hideSoftInputFromWindow((null == getCurrentFocus()) ? null :
								                                 getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
											// CreateAccountActivity receives this under
											// ACTIVITY_RESULT_CREATE_2 and finishes too.
											setResult(RESULT_OK);
											WFTrackingProxy.signalEvent(CreateAccountActivity2.this, "Authentication - Create Account (Step 2)", "Register tapped. Account created. Login successful.", null, 0);
											finish();
										} else {
											// Shows the server's "msg" text; the form stays open
											// for a retry.
											Toast.makeText(CreateAccountActivity2.this, "" + responseObject.optString("msg"), Toast.LENGTH_LONG).show();
											WFTrackingProxy.signalEvent(CreateAccountActivity2.this, "Authentication - Create Account (Step 2)", "Register tapped. Server-side validation failed or server error.", null, 0);
											dismissProgressDialog();
										}
									}

									@Override
									public void onFailure(int statusCode,
											Header[] headers,
											String responseText,
											Throwable throwable) {
										// Fires on HTTP-level failure, with one fixed message
										// whatever the status code.
										Toast.makeText(CreateAccountActivity2.this, "Error: please check your email address and try again", Toast.LENGTH_LONG).show();
										WFTrackingProxy.signalEvent(CreateAccountActivity2.this, "Authentication - Create Account (Step 2)", "Register tapped. Server-side validation failed or server error.", null, 0);
										dismissProgressDialog();
									}
								});
								
							} else {
								WFTrackingProxy.signalEvent(CreateAccountActivity2.this, "Authentication - Create Account (Step 2)", "Register tapped. Client-side validation failed. Password too short.", null, 0);
								Toast.makeText(CreateAccountActivity2.this, "New password must be at least 6 characters long", Toast.LENGTH_LONG).show();
							}
						} else {
							WFTrackingProxy.signalEvent(CreateAccountActivity2.this, "Authentication - Create Account (Step 2)", "Register tapped. Client-side validation failed. Confirm password do not match", null, 0);
							Toast.makeText(CreateAccountActivity2.this, "Passwords do not match!", Toast.LENGTH_LONG).show();
						}
					} else {
						WFTrackingProxy.signalEvent(CreateAccountActivity2.this, "Authentication - Create Account (Step 2)", "Register tapped. Client-side validation failed. Email invalid.", null, 0);
						Toast.makeText(CreateAccountActivity2.this, "Email address must be entered", Toast.LENGTH_LONG).show();
					}
				} else {
					WFTrackingProxy.signalEvent(CreateAccountActivity2.this, "Authentication - Create Account (Step 2)", "Register tapped. Client-side validation failed. Accept terms not checked.", null, 0);
					Toast.makeText(CreateAccountActivity2.this, "You must read and accept our Terms & Conditions before proceeding", Toast.LENGTH_LONG).show();
				}
			}
		});
	}
	
	private void showProgressDialog() {
		if (mProgressDialog == null) {
			// Shown with an empty title and only the message.
			mProgressDialog = ProgressDialog.show(this, "", "Signing up...");
			mProgressDialog.setCancelable(true);
		}
	}

	private void dismissProgressDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
	    // activityStart here is paired with activityStop in onStop for analytics screen tracking.
	    EasyTracker.getInstance(this).activityStart(this);
	    
	    WFTrackingProxy.signalScreenViewed(this, "Authentication - Create Account (Step 2)");
	}
	
	@Override
	public void onStop() {
		super.onStop();
	    EasyTracker.getInstance(this).activityStop(this);
	}
}
