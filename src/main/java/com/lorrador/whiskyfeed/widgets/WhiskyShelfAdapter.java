/*
 * Supplies rows for a list of whisky expression results, inflating one of two row layouts
 * depending on whether the expression is featured. Inflated rows are reused through a holder kept
 * in the row's tag. Each bind starts an image load through the shared image loader, shows a
 * placeholder when there is no URL or the load fails, and fills in the distillery, the name, the
 * variant and the rating. setData swaps the whole list and asks the list to redraw.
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
import com.lorrador.whiskyfeed.model.WFExpressionFilterResult;

import java.util.ArrayList;
import java.util.Locale;

public class WhiskyShelfAdapter extends BaseAdapter {
	
	/**
	 * The list framework uses view type values as indices, so they must stay between 0 and
	 * getViewTypeCount() minus 1.
	 */
	private static final int TYPE_NORMAL = 0;
	private static final int TYPE_FEATURED = 1;

	private ArrayList<WFExpressionFilterResult> data;
	private LayoutInflater layoutInflater;

	public WhiskyShelfAdapter(Context context, ArrayList<WFExpressionFilterResult> data) {
		super();
		this.data = data;
		this.layoutInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions, so after setData an id can belong to a different expression.
		return position;
	}
	
	@Override
	public int getViewTypeCount() {
		// Must equal the number of distinct values getItemViewType can return, which is two here.
		return 2;
	}
	
	@Override
	public int getItemViewType(int position) {
		WFExpressionFilterResult expressionData = data.get(position);
		return expressionData.expression.isFeatured ? TYPE_FEATURED : TYPE_NORMAL;
	}
	
	public void setData(ArrayList<WFExpressionFilterResult> data){
		this.data = data;
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		View v = convertView;
		
		// The framework only passes back a recycled row of the same view type, so the holder read
		// from its tag matches the layout it was built for.
		if (v == null) {
			switch(getItemViewType(position)){
			case TYPE_NORMAL:
				v = layoutInflater.inflate(R.layout.whisky_shelf_row, null);
				break;
			case TYPE_FEATURED:
				v = layoutInflater.inflate(R.layout.whisky_shelf_row_featured, null);
				break;
			default:break;	
			}
			
			// Looking up the child views once per inflated row avoids calling findViewById on
			// every bind.
			holder = new ViewHolder();
			holder.imageView1 = (ImageView) v.findViewById(R.id.imageView1);
			holder.textViewDistillery = (TextView) v.findViewById(R.id.textViewDistillery);
			holder.textViewName = (TextView) v.findViewById(R.id.textViewName);
			holder.textViewRange = (TextView) v.findViewById(R.id.textViewRange);
			holder.ratingBar1 = (RatingBar) v.findViewById(R.id.ratingBar1);
			
			v.setTag(holder);
		} else {		
			holder = (ViewHolder) v.getTag();
		}
		
		holder.tag = position;
		WFExpressionFilterResult preview = data.get(position);
		// onLoadingFailed reads this to pick the placeholder that fits the row.
		holder.imageView1.setTag(preview.expression.isFeatured);
		
		// A URL given as the literal string "null" counts as no image
		if(preview.expression.isFeatured){
			if (preview.expression.featuredImageUrl != null && !preview.expression.featuredImageUrl.equals("null")) {
				ImageLoader.getInstance().displayImage(WFHttpClient.getImageUrl(preview.expression.featuredImageUrl), holder.imageView1, imageLoadingListener);
			} else {
				// A recycled row may still have a load pending for its previous position;
				// cancelling it keeps that image from replacing the placeholder later.
				ImageLoader.getInstance().cancelDisplayTask(holder.imageView1);
				holder.imageView1.setImageResource(R.drawable.whisky_placeholder_featured);
			}
		}else{
			if (preview.expression.thumbnailUrl != null && !preview.expression.thumbnailUrl.equals("null")) {
				ImageLoader.getInstance().displayImage(WFHttpClient.getImageUrl(preview.expression.thumbnailUrl), holder.imageView1, imageLoadingListener);
			} else {
				ImageLoader.getInstance().cancelDisplayTask(holder.imageView1);
				holder.imageView1.setImageResource(R.drawable.whisky_placeholder_thumb);
			}
		}
		
		// Without a distillery name the expression id is shown instead, so id 42 displays "42".
		// Upper-casing with a fixed locale keeps the result the same whatever the device language
		// is.
		holder.textViewDistillery.setText((preview.expression.distillery != null && preview.expression.distillery.name != null) ? preview.expression.distillery.name.toUpperCase(Locale.UK) : "" + preview.expression.id);
		holder.textViewRange.setText(preview.expression.name);
		holder.textViewName.setText(preview.expression.variant);
		// The rating is cast to float because setRating takes a float.
		holder.ratingBar1.setRating((float) preview.expression.rating);

		return v;
	}
	
	/**
	 * All rows share one listener, and it reacts only to failures; the view it receives is the
	 * row's ImageView.
	 */
	private ImageLoadingListener imageLoadingListener = new ImageLoadingListener() {
		
		@Override
		public void onLoadingStarted(String imageUri, View view) {
			
		}
		
		@Override
		public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			if (view != null) {
				((ImageView)view).setImageResource(Boolean.TRUE.equals(view.getTag()) ? R.drawable.whisky_placeholder_featured : R.drawable.whisky_placeholder_thumb);
			}
		}
		
		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			
		}
		
		@Override
		public void onLoadingCancelled(String imageUri, View view) {
			
		}
	};
	
	/**
	 * Holds the child views found when a row is inflated, so recycled rows can be rebound without
	 * looking them up again.
	 */
	private static class ViewHolder {
		int tag;
		ImageView imageView1;
		TextView textViewDistillery;
		TextView textViewRange;
		TextView textViewName;
		RatingBar ratingBar1;
	}

}
