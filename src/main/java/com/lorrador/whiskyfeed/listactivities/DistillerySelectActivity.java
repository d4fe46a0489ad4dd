/*
 * Lists every distillery from the Model singleton and returns the id of the one tapped to the
 * calling activity. The activity finishes right after the tap, so each launch yields at most one
 * result.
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
import com.lorrador.whiskyfeed.model.Model;
import com.lorrador.whiskyfeed.model.WFDistillery;
import com.lorrador.whiskyfeed.widgets.DefaultArrayAdapter;

public class DistillerySelectActivity extends ActionBarActivity {

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.listview_activity);

		SpannableString s = new SpannableString("Distillery");
        s.setSpan(new TypefaceSpan("serif"), 0, s.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        setTitle(s);
        getSupportActionBar().setIcon(R.color.transparent);
        
        ListView lv = (ListView)findViewById(R.id.listView1);
		// getAllDistilleries is called with null, and the list is loaded once, in onCreate.
		lv.setAdapter(new DefaultArrayAdapter(this, R.layout.list_item_black, R.id.textView1, Model.getInstance(this).getAllDistilleries(null)));
        lv.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The id comes from the adapter item at the tapped position, not from the position
				// itself. This means the result stays correct even if the adapter's order is not
				// the one the caller expects. The cast assumes the adapter holds WFDistillery
				// items.
				setResult(Activity.RESULT_OK, new Intent().putExtra("distillery", ((WFDistillery)parent.getAdapter().getItem(position)).id));
				finish();
				
			}
			
		});
		
	}

}
