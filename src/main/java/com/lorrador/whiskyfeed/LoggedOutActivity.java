package com.lorrador.whiskyfeed;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TypefaceSpan;
import android.view.View;

import com.google.analytics.tracking.android.EasyTracker;
import com.lorrador.whiskyfeed.http.WFTrackingProxy;

/**
 * The logged-out account screen as an activity, started for a result by screens that need a
 * user. It finishes with RESULT_OK once an account is created or a login succeeds.
 */
public class LoggedOutActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_account_logged_out);

		SpannableString s = new SpannableString(getTitle());
		s.setSpan(new TypefaceSpan("serif"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		setTitle(s);
		getSupportActionBar().setIcon(R.color.transparent);

		findViewById(R.id.buttonCreateAccount).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(LoggedOutActivity.this, CreateAccountActivity.class), MainActivity.ACTIVITY_RESULT_CREATE_ACCOUNT);
			}
		});
		findViewById(R.id.buttonLogin).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(LoggedOutActivity.this, LoginActivity.class), MainActivity.ACTIVITY_RESULT_LOGIN);
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
		WFTrackingProxy.signalScreenViewed(this, "My Account");
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
}
