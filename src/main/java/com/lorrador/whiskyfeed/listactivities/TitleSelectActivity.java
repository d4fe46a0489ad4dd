/*
 * Shows the entries of Title.getTitlesList in a list and returns the chosen title's text to the
 * calling activity. The activity finishes after one tap.
 */
package com.lorrador.whiskyfeed.listactivities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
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

public class TitleSelectActivity extends ActionBarActivity {

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.listview_activity);
		
		SpannableString s = new SpannableString("Title");
        s.setSpan(new TypefaceSpan("serif"), 0, s.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        setTitle(s);
        getSupportActionBar().setIcon(R.color.transparent);
		
		ListView lv = (ListView)findViewById(R.id.listView1);
		lv.setAdapter(new DefaultArrayAdapter(this, R.layout.list_item_black, R.id.textView1, Title.getTitlesList()));
        lv.setOnItemClickListener(new OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The list is fetched again here and indexed by position, which relies on
				// getTitlesList returning the same order as the list shown. The result is the
				// title string, not an index.
				setResult(Activity.RESULT_OK, new Intent().putExtra("title", Title.getTitlesList().get(position).getTitle()));
				finish();
				
			}
		});
	}

}
