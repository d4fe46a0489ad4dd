/*
 * Shows the age choices from Title.getAgesList in a list and returns the tapped choice to the
 * calling activity as a result. The activity finishes right after a tap, so it picks one value per
 * launch.
 */
package com.lorrador.whiskyfeed.listactivities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TypefaceSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import com.lorrador.whiskyfeed.R;
import com.lorrador.whiskyfeed.widgets.DefaultArrayAdapter;
import com.lorrador.whiskyfeed.widgets.Title;

public class AgeSelectActivity extends ActionBarActivity {

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.listview_activity);
		
		// The serif typeface span only styles the action bar title text.
		SpannableString s = new SpannableString("Age");
        s.setSpan(new TypefaceSpan("serif"), 0, s.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        setTitle(s);
        // A transparent colour used as the icon leaves the action bar icon blank.
        getSupportActionBar().setIcon(R.color.transparent);
		
		ListView lv = (ListView)findViewById(R.id.listView1);
		lv.setAdapter(new DefaultArrayAdapter(this, R.layout.list_item_black, R.id.textView1, Title.getAgesList()));
        lv.setFastScrollEnabled(false);
        // setFastScrollAlwaysVisible needs API 11, so it is guarded by the version check; the
        // NewApi suppression on onCreate covers this call.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        	lv.setFastScrollAlwaysVisible(false);
        lv.setOnItemClickListener(new OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The result is the row position, not an age. The caller must map it back through
				// the same order as Title.getAgesList.
				setResult(Activity.RESULT_OK, new Intent().putExtra("age", position));
				finish();
				
			}
		});
	}

}
