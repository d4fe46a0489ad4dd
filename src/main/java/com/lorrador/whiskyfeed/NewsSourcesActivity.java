/*
 * Lists news sources from Model in a ListView through NewsSourceAdapter, with a single close item
 * in the action bar that finishes the screen. Like the source detail screen, it shows its title in
 * serif and reports start and stop to analytics.
 */
package com.lorrador.whiskyfeed;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TypefaceSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import com.google.analytics.tracking.android.EasyTracker;
import com.lorrador.whiskyfeed.http.WFTrackingProxy;
import com.lorrador.whiskyfeed.model.Model;
import com.lorrador.whiskyfeed.widgets.NewsSourceAdapter;

public class NewsSourcesActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_sources);

    	CharSequence title = this.getTitle();
    	SpannableString s = new SpannableString(title);
        s.setSpan(new TypefaceSpan("serif"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		this.setTitle(s);
		getSupportActionBar().setIcon(R.color.transparent);

        ((ListView)findViewById(R.id.listView1)).setAdapter(new NewsSourceAdapter(this, Model.getInstance(this).getAllNewsSources(false)));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.news_sources, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
	        // Only the close item is handled, yet every selection returns true, so none reaches
	        // the superclass.
	        case R.id.action_close:
		    	WFTrackingProxy.signalEvent(this, "News Sources", "Done button tapped.", null, 0L);
		        finish();
	            break;
        }
        
        return true;
    }
    
	@Override
	public void onStart() {
		super.onStart();
		// Paired with activityStop in onStop.
		EasyTracker.getInstance(this).activityStart(this); 
		WFTrackingProxy.signalScreenViewed(this, "News Sources");
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this); 
	}
}
