/*
 * Lets the user pick a country from a list and returns that country's id to the calling activity.
 * The boolean extra "onlyDistilleries" chooses between countries that have a distillery and all
 * countries. Both lists come from the Model singleton, and the activity finishes after one tap.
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
import com.lorrador.whiskyfeed.model.WFCountry;
import com.lorrador.whiskyfeed.widgets.CountriesArrayAdapter;

public class CountrySelectActivity extends ActionBarActivity {

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.listview_activity);

		SpannableString s = new SpannableString("Country");
        s.setSpan(new TypefaceSpan("serif"), 0, s.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        setTitle(s);
        getSupportActionBar().setIcon(R.color.transparent);
        
        ListView lv = (ListView)findViewById(R.id.listView1);
        
        // The extra defaults to false, so callers that do not set it get every country. Both model
        // calls receive null as their argument.
        if(getIntent().getBooleanExtra("onlyDistilleries", false))
    		lv.setAdapter(new CountriesArrayAdapter(this, R.layout.list_item_black, R.id.textView1, Model.getInstance(this).getCountriesWithDistillery(null)));
        else
        	lv.setAdapter(new CountriesArrayAdapter(this, R.layout.list_item_black, R.id.textView1, Model.getInstance(this).getAllCountries(null)));
        
        lv.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The id is read from the adapter item at the tapped position, so the result
				// matches whichever list was shown. This cast assumes the adapter holds WFCountry
				// items.
				setResult(Activity.RESULT_OK, new Intent().putExtra("country", ((WFCountry)parent.getAdapter().getItem(position)).id));
				finish();
				
			}
			
		});
	}

}
