package com.lorrador.whiskyfeed;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TypefaceSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.lorrador.whiskyfeed.http.WFHttpClient;
import com.lorrador.whiskyfeed.http.WFTrackingProxy;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Asks the server to send a password reset to the given email address.
 */
public class ForgotPasswordActivity extends ActionBarActivity {
	private ProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forgot_password);

		SpannableString s = new SpannableString(getTitle());
		s.setSpan(new TypefaceSpan("serif"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		setTitle(s);
		getSupportActionBar().setIcon(R.color.transparent);

		findViewById(R.id.buttonLoginGo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String email = ((EditText) findViewById(R.id.editTextEmail)).getText().toString();
				if (email.length() > 0) {
					RequestParams params = new RequestParams();
					params.put("email", email);
					showProgressDialog();
					WFHttpClient.getInstance(ForgotPasswordActivity.this).post("auth/forgot-password", params, new JsonHttpResponseHandler() {
						@Override
						public void onSuccess(JSONObject response) {
							dismissProgressDialog();
							if ("OK".equalsIgnoreCase(response.optString("status"))) {
								WFTrackingProxy.signalEvent(ForgotPasswordActivity.this, "Authentication - Forgotten Password", "Reset requested", null, 0);
								Toast.makeText(ForgotPasswordActivity.this, "Please check your email for instructions to reset your password", Toast.LENGTH_LONG).show();
								finish();
							} else {
								Toast.makeText(ForgotPasswordActivity.this, "" + response.optString("msg"), Toast.LENGTH_LONG).show();
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable e) {
							dismissProgressDialog();
							if (responseBody != null) {
								Toast.makeText(ForgotPasswordActivity.this, "Server error. Please check your details are correct and try again.", Toast.LENGTH_LONG).show();
							}
						}
					});
				} else {
					Toast.makeText(ForgotPasswordActivity.this, "Email address must be provided", Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	private void showProgressDialog() {
		if (mProgressDialog == null) {
			mProgressDialog = ProgressDialog.show(this, "", "Sending...");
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
		EasyTracker.getInstance(this).activityStart(this);
		WFTrackingProxy.signalScreenViewed(this, "Authentication - Forgotten Password");
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
}
