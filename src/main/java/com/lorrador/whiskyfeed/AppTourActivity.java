package com.lorrador.whiskyfeed;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TypefaceSpan;
import android.view.View;

import com.google.analytics.tracking.android.EasyTracker;
import com.lorrador.whiskyfeed.http.WFTrackingProxy;

/**
 * The app tour page. AppTourFragment selects News before opening it, so closing it shows News.
 */
public class AppTourActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_tour);

		SpannableString s = new SpannableString(getTitle());
		s.setSpan(new TypefaceSpan("serif"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		setTitle(s);
		getSupportActionBar().setIcon(R.color.transparent);

		findViewById(R.id.buttonDone).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WFTrackingProxy.signalEvent(AppTourActivity.this, "App Tour", "Done tapped.", null, 0);
				finish();
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
		WFTrackingProxy.signalScreenViewed(this, "App Tour");
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
}
