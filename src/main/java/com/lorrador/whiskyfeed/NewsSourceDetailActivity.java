/*
 * Shows one news source, found by the integer id in the "source" intent extra: its name as the
 * headline, its bio as the body, and a button that opens its website URL in WebViewActivity. The
 * title is redrawn in a serif font, and start and stop are reported to analytics.
 */
package com.lorrador.whiskyfeed;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TypefaceSpan;
import android.view.View;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.lorrador.whiskyfeed.http.WFTrackingProxy;
import com.lorrador.whiskyfeed.model.Model;
import com.lorrador.whiskyfeed.model.WFNewsSource;

public class NewsSourceDetailActivity extends ActionBarActivity {

	private WFNewsSource mSource;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_source_detail);

    	CharSequence title = this.getTitle();
    	SpannableString s = new SpannableString(title);
        // The span covers the whole title, from 0 to its length.
        s.setSpan(new TypefaceSpan("serif"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		this.setTitle(s);
		getSupportActionBar().setIcon(R.color.transparent);

        // A missing extra gives -1, which is passed to getNewsSource as is; the fields read below
        // assume a source came back.
        this.mSource = Model.getInstance(this).getNewsSource(getIntent().getIntExtra("source", -1));
    	((TextView)findViewById(R.id.textViewHeadline)).setText(this.mSource.name);
    	((TextView)findViewById(R.id.textViewSource)).setText(this.mSource.bio);
    	findViewById(R.id.buttonReadFull).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		    	// The event label joins the source name and country code, e.g. "Name (GB)".
		    	WFTrackingProxy.signalEvent(NewsSourceDetailActivity.this, "News - Source", "Visit Website tapped.", String.format("%s (%s)", NewsSourceDetailActivity.this.mSource.name, NewsSourceDetailActivity.this.mSource.countryCode), 0L);
	            startActivity(new Intent(NewsSourceDetailActivity.this, WebViewActivity.class).putExtra("url", NewsSourceDetailActivity.this.mSource.url));
			}
		});
    }
    
	@Override
	public void onStart() {
		super.onStart();
		// Paired with activityStop in onStop so the tracker sees each visible session.
		EasyTracker.getInstance(this).activityStart(this); 
		WFTrackingProxy.signalScreenViewed(this, "News - Source");
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this); 
	}

}
