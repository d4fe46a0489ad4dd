package com.lorrador.whiskyfeed.widgets;

import android.content.Context;

import java.util.List;

/**
 * List adapter showing each item's getTitle() in textViewResourceId of resource.
 */
public class DefaultArrayAdapter extends BalvenieSpinnerArrayAdapter {

	public DefaultArrayAdapter(Context context, int resource, int textViewResourceId, List<BalvenieSpinnerSourceItem> objects) {
		super(context, resource, resource, textViewResourceId, objects, false);
	}
}
