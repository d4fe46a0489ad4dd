/*
 * List adapter that shows rated shelf items as rows with a thumbnail, distillery, range name,
 * variant and rating. Rows are reused from convertView. The thumbnail is loaded through the shared
 * ImageLoader instance, or replaced by a placeholder when there is no URL or a load fails. setData
 * swaps the backing list and triggers a redraw.
 */
package com.lorrador.whiskyfeed.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.lorrador.whiskyfeed.R;
import com.lorrador.whiskyfeed.http.WFHttpClient;
import com.lorrador.whiskyfeed.model.WFMyShelfItem;

import java.util.ArrayList;
import java.util.Locale;

public class MyRatedAdapter extends BaseAdapter {
	private Context mContext;
	private LayoutInflater layoutInflater;
	private ArrayList<WFMyShelfItem> data;

	public MyRatedAdapter(Context c, ArrayList<WFMyShelfItem> data) {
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
	
	@Override
	public int getViewTypeCount() {
		// There is one row layout for every position, so any recycled view can serve any item.
		return 1;
	}
	
	/**
	 * Only failure is handled: the target view gets the placeholder thumbnail, so a failed load
	 * doesn't leave an empty image.
	 */
	private ImageLoadingListener imageLoadingListener = new ImageLoadingListener() {

		@Override
		public void onLoadingCancelled(String imageUri, View view) {
			
		}

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

		}

		@Override
		public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			if (view != null) {
	            ((ImageView) view).setImageResource(R.drawable.whisky_placeholder_thumb);
	        }
		}

		@Override
		public void onLoadingStarted(String arg0, View arg1) {
		}
    };
    
    /**
     * Replaces the reference rather than copying the list, then asks attached views to rebind.
     */
    public void setData(ArrayList<WFMyShelfItem> newData) {
    	data = newData;
    	notifyDataSetChanged();
    }
    
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;

		if (v == null) {
			v = layoutInflater.inflate(R.layout.whisky_shelf_row, null);
		}
		
		WFMyShelfItem item = data.get(position);
		
		ImageView iv = (ImageView) v.findViewById(R.id.imageView1);
		
		// A URL equal to the text "null" is treated as missing. Cancelling any pending load stops
		// a recycled row from later showing the previous item's image over the placeholder.
		if (item.expression.thumbnailUrl == null || item.expression.thumbnailUrl.equals("null")) {
			ImageLoader.getInstance().cancelDisplayTask(iv);
			iv.setImageResource(R.drawable.whisky_placeholder_thumb);
		} else {
			// The stored path is turned into a full URL by WFHttpClient.getImageUrl before
			// loading.
			ImageLoader.getInstance().displayImage(WFHttpClient.getImageUrl(item.expression.thumbnailUrl), iv, imageLoadingListener);
		}
		
		// The distillery name is upper-cased with the UK locale, so the result doesn't depend on
		// the device locale.
		if (item.expression != null && item.expression.distillery != null) {
			((TextView) v.findViewById(R.id.textViewDistillery)).setText(item.expression.distillery.name.toUpperCase(Locale.UK));
			((TextView) v.findViewById(R.id.textViewRange)).setText(item.expression.name);
			((TextView) v.findViewById(R.id.textViewName)).setText(item.expression.variant);
			((RatingBar) v.findViewById(R.id.ratingBar1)).setRating((float) item.expression.rating);
		}
		
		return v;
	}

}
