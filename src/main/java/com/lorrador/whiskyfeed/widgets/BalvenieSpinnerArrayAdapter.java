/*
 * Spinner adapter over BalvenieSpinnerSourceItem titles that treats position 0 as a placeholder.
 * The closed spinner shows every item and, if grayPlaceholder is set, colours the placeholder
 * medium gray and the others light gray. The drop-down list hides the placeholder's text view.
 * Both views reuse recycled rows and take their text from getTitle().
 */
package com.lorrador.whiskyfeed.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lorrador.whiskyfeed.R;

import java.util.List;

public class BalvenieSpinnerArrayAdapter extends ArrayAdapter<BalvenieSpinnerSourceItem> {

	/**
	 * Layout for the closed spinner view, while mDropdownResource is used for open list rows. Both
	 * layouts must contain the view with mTextViewResourceId.
	 */
	private int mResource;
	private int mTextViewResourceId;
	private int mDropdownResource;
	private boolean grayPlaceholder;

	public BalvenieSpinnerArrayAdapter(Context context, int resource, int dropdownResource, int textViewResourceId, List<BalvenieSpinnerSourceItem> objects, boolean grayPlaceholder) {
		super(context, resource, textViewResourceId, objects);
		mResource = resource;
		mDropdownResource = dropdownResource;
    	mTextViewResourceId = textViewResourceId;
		this.grayPlaceholder = grayPlaceholder;
	}

    public View getDropDownView(int position, View convertView, ViewGroup parent) {
    	View v = convertView;
    	
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(mDropdownResource, null);
        }
        
        TextView tv = (TextView) v.findViewById(mTextViewResourceId);
        
        // Hides the placeholder's text in the open list. The VISIBLE branch is needed because a
        // recycled row may come from position 0.
        if (position == 0) {
        	tv.setVisibility(View.GONE);
        } else {
        	tv.setVisibility(View.VISIBLE);
        }
        
        tv.setText(getItem(position).getTitle());
        
    	// Turns off the list's vertical scrollbar each time a row is built.
    	parent.setVerticalScrollBarEnabled(false);
        
        return v;
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;

        if (v == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(mResource, null);
        }

        TextView tv = (TextView) v.findViewById(mTextViewResourceId);
        tv.setText(getItem(position).getTitle());
        
        // When false, the layout's own colour is kept. When true, both branches set a colour, so a
        // recycled view never keeps the wrong one.
        if (grayPlaceholder) {
        	if (position == 0) {
        		tv.setTextColor(getContext().getResources().getColor(R.color.wfMediumGray));
        	} else {
        		tv.setTextColor(getContext().getResources().getColor(R.color.wfLightGray));
        	}
        }
        
    	parent.setVerticalScrollBarEnabled(false);
        
        return v;
	}
    
}
