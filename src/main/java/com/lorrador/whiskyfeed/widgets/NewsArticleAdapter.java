/*
 * List adapter for news articles with a bookmark checkbox on each row. Row views are built once
 * with a ViewHolder that caches the checkbox and text views, and each bind writes the current
 * position into the checkbox tag. Toggling the checkbox marks the article as favourite or not in
 * the Model and updates the article object. It also sends a tracking event when the article has a
 * source.
 */
package com.lorrador.whiskyfeed.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.lorrador.whiskyfeed.R;
import com.lorrador.whiskyfeed.http.WFTrackingProxy;
import com.lorrador.whiskyfeed.model.Model;
import com.lorrador.whiskyfeed.model.WFNewsArticle;

import java.util.ArrayList;

public class NewsArticleAdapter extends BaseAdapter {
	private Context mContext;
	private LayoutInflater layoutInflater;
	private ArrayList<WFNewsArticle> data;

	public NewsArticleAdapter(Context c, ArrayList<WFNewsArticle> data) {
		this.data = data;
		this.layoutInflater = LayoutInflater.from(c);
		mContext = c;
	}

	public int getCount() {
		return data.size();
	}

	public Object getItem(int position) {
		return data.get(position);
	}

	public long getItemId(int position) {
		return position;
	}
    
    public void setData(ArrayList<WFNewsArticle> newData) {
    	data = newData;
    	notifyDataSetChanged();
    }
    
    /**
     * Caches child views so recycled rows skip findViewById lookups; tag records the bound
     * position.
     */
    private static class ViewHolder {
    	int tag;
    	CheckBox checkBoxFav;
    	TextView textViewTitle;
    	TextView textViewSource;
    	TextView textViewBody;
    }
    
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ViewHolder holder;

		if (v == null) {
			v = layoutInflater.inflate(R.layout.news_row, null);
			holder = new ViewHolder();
			holder.checkBoxFav = (CheckBox) v.findViewById(R.id.checkBox1);
			
			// Attached once per inflated row. The position comes from the checkbox tag at click
			// time, so a recycled row acts on the item it now shows.
			holder.checkBoxFav.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					CompoundButton checkbox = (CompoundButton)v;
					// isChecked already reflects the new state when onClick runs, because a
					// CompoundButton toggles before calling its click listener.
					boolean isChecked = checkbox.isChecked();
					
					if (isChecked){
						
						WFNewsArticle article = data.get((Integer)v.getTag());

						// The id returned by the Model is stored because getView shows the box
						// checked only when favouriteId is above zero.
						article.favouriteId = Model.getInstance(mContext).setArticleIsFavourite(mContext, article.id);
						
						// The tracking label joins source name, country code and title, e.g. name
						// Foo, code UK, title Bar gives "Foo (UK) - Bar", with a value of 0.
						article.isFavourite = true;
						
						// TRACK EVENT
						if (article.source != null) WFTrackingProxy.signalEvent(
								mContext,
								"News (All)",
								"Article bookmark turned on.", 
								String.format("%s (%s) - %s", article.source.name, article.source.countryCode, article.title), 
								0l
								);
					} else {
						
						// Only the isFavourite flag is cleared and favouriteId stays as it was.
						// Because getView also requires isFavourite, clearing the flag alone shows
						// the box unchecked.
						Model.getInstance(mContext).setArticleIsNotFavourite(data.get((Integer)v.getTag()).id);
						
						WFNewsArticle article = data.get((Integer)v.getTag());
						
						article.isFavourite = false;
						
						// TRACK EVENT
						if (article.source != null) WFTrackingProxy.signalEvent(
								mContext,
								"News (All)",
								"Article bookmark turned off.", 
								String.format("%s (%s) - %s", article.source.name, article.source.countryCode, article.title), 
								0l
								);
					}
				}
			});
			
			holder.textViewBody = (TextView) v.findViewById(R.id.textViewBody);
			holder.textViewSource = (TextView) v.findViewById(R.id.textViewSource);
			holder.textViewTitle = (TextView) v.findViewById(R.id.textViewTitle);
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}
		
		holder.tag = position;
		// Must be reset on every bind, since the click listener reads the position from this tag.
		holder.checkBoxFav.setTag(position);
		
		WFNewsArticle item = data.get(position);
		
		// Set the checked state of the CHECKBOX
		if (item.favouriteId > 0 && item.isFavourite) {
			// A positive favouriteId and isFavourite are both required, e.g. favouriteId 0 with
			// isFavourite true shows unchecked. Both branches set the state because a recycled row
			// keeps its previous check.
			holder.checkBoxFav.setChecked(true);
		} else {
			holder.checkBoxFav.setChecked(false);
		}
		
		holder.textViewBody.setText(item.descriptionText);
		// Shows a prepared source, country and date string stored on the article.
		holder.textViewSource.setText(item.cacheSourceCountryDate);
		holder.textViewTitle.setText(item.title);
		
		return v;
	}

}
