package com.lorrador.whiskyfeed.widgets;

import android.content.Context;

import java.util.List;

/**
 * List adapter for the country lists, showing each country's title-cased name.
 */
public class CountriesArrayAdapter extends BalvenieSpinnerArrayAdapter {

	public CountriesArrayAdapter(Context context, int resource, int textViewResourceId, List<BalvenieSpinnerSourceItem> objects) {
		super(context, resource, resource, textViewResourceId, objects, false);
	}
}
