/*
 * List adapter for wishlist favourites whose rows offer edit and remove actions. On every getView,
 * each row's buttons get the row position as a tag, and the click handlers read it back to find
 * the item. Editing opens AddNotesDialogFragment with the current comment and remembers the item
 * in mEditingFav. The dialog then calls onFinishEditDialog, which updates the item, the local
 * Model and the server. Removing asks for confirmation, then sends a delete request, updates the
 * Model and drops the item from the list.
 */
package com.lorrador.whiskyfeed.widgets;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.lorrador.whiskyfeed.R;
import com.lorrador.whiskyfeed.http.WFHttpClient;
import com.lorrador.whiskyfeed.model.Model;
import com.lorrador.whiskyfeed.model.WFWhiskyFavourite;

import java.util.ArrayList;
import java.util.Locale;

public class MyWishlistAdapter extends BaseAdapter implements AddNotesDialogFragment.AddNotesDialogListener {
	private FragmentActivity mContext;
	private LayoutInflater layoutInflater;
	private ArrayList<WFWhiskyFavourite> data;
	/**
	 * Holds the item whose notes dialog is open. It is set on an edit click and read in
	 * onFinishEditDialog, so only one edit is tracked at a time.
	 */
	private WFWhiskyFavourite mEditingFav;

	public MyWishlistAdapter(FragmentActivity c, ArrayList<WFWhiskyFavourite> data) {
		this.data = data;
		this.mContext = c;
		this.layoutInflater = LayoutInflater.from(c);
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
		return 1;
	}
	
	/**
	 * On a failed thumbnail load the placeholder image is shown instead.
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
    
    public void setData(ArrayList<WFWhiskyFavourite> newData) {
    	data = newData;
    	notifyDataSetChanged();
    }
    
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;

		if (v == null) {
			v = layoutInflater.inflate(R.layout.my_wishlist_row, null);
			// Listeners are attached only when a row is inflated. They stay with the view through
			// recycling and find the current item through the button's tag.
			v.findViewById(R.id.buttonWishlistEdit).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					
					// The tag is the position written by the latest getView for this row.
					mEditingFav = (WFWhiskyFavourite) getItem((Integer)v.getTag());
					FragmentManager fm = mContext.getSupportFragmentManager();
					AddNotesDialogFragment f = new AddNotesDialogFragment();
				    f.show(fm, "fragment_edit");
				    // This runs after show(), when the dialog's view may not exist yet;
				    // setEditText then defers the text to onCreateView.
				    f.setEditText(mEditingFav.comment);
				    f.setDialogListener(MyWishlistAdapter.this);
				}
			});
			v.findViewById(R.id.buttonWishListRemove).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					new AlertDialog.Builder(mContext)
				    .setTitle("Remove from wishlist?")
				    .setMessage("Sure you would like to delete this and attached comments from your wishlist?")
				    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int which) { 
				            // The expression id goes in the path, e.g. id 42 gives
				            // account/wishlist/42.json. No callbacks are overridden on the
				            // handler, so the local removal below runs without waiting for the
				            // reply.
				            WFHttpClient.getInstance(mContext).delete("account/wishlist/" + ((WFWhiskyFavourite)getItem((Integer) v.getTag())).expression.id + ".json", new JsonHttpResponseHandler() {

				    		});
				            Model.getInstance(mContext).removeFavouriteForExpression(mContext, ((WFWhiskyFavourite)getItem((Integer)v.getTag())).expression);
				            // Calling intValue() selects remove(int), which removes by index,
				            // rather than remove(Object), which a boxed Integer would select.
				            data.remove(((Integer)v.getTag()).intValue());
				            notifyDataSetChanged();
				        }
				     })
				    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int which) {
				            
				        }
				     })
				    .create().show();
				}
			});
		}
		
		WFWhiskyFavourite item = data.get(position);
		
		ImageView iv = (ImageView) v.findViewById(R.id.imageView1);
		
		// Tags are refreshed on every bind so recycled buttons point to the position now shown.
		v.findViewById(R.id.buttonWishlistEdit).setTag(position);
		v.findViewById(R.id.buttonWishListRemove).setTag(position);
		
		// Same thumbnail rule as elsewhere: a null or "null" URL gets the placeholder, and any
		// pending load for the view is cancelled first.
		if (item.expression.thumbnailUrl == null || item.expression.thumbnailUrl.equals("null")) {
			ImageLoader.getInstance().cancelDisplayTask(iv);
			iv.setImageResource(R.drawable.whisky_placeholder_thumb);
		} else {
			ImageLoader.getInstance().displayImage(WFHttpClient.getImageUrl(item.expression.thumbnailUrl), iv, imageLoadingListener);
		}
		
		if (item.expression != null) {
			// The distillery text is set only when both the distillery and its name exist, and it
			// is upper-cased with the UK locale.
			if (item.expression.distillery != null && item.expression.distillery.name != null) {
				((TextView) v.findViewById(R.id.textViewDistillery)).setText(item.expression.distillery.name.toUpperCase(Locale.UK));
			}
			((TextView) v.findViewById(R.id.textViewRange)).setText(item.expression.name);
			((TextView) v.findViewById(R.id.textViewName)).setText(item.expression.variant);
			((RatingBar) v.findViewById(R.id.ratingBar1)).setRating((float) item.expression.rating);
		}
		// The notes view is written only when the favourite has a comment.
		if (item.comment != null) {
			((TextView) v.findViewById(R.id.textViewNotes)).setText(item.comment);
		}
		
		return v;
	}

	@Override
	public void onFinishEditDialog(boolean didSkip, String inputText) {
		// Cancel (didSkip true) changes nothing. On save, the comment is updated in memory, the
		// Model entry is replaced by a remove followed by an add, the list redraws, and the notes
		// are posted as the "notes" parameter.
		if (!didSkip) {
			RequestParams params = new RequestParams();
            params.add("notes", inputText);
			mEditingFav.comment = inputText;
			Model.getInstance(mContext).removeFavouriteForExpression(mContext, mEditingFav.expression);
			Model.getInstance(mContext).addWishlistItem(null, mEditingFav);
			notifyDataSetChanged();
			// Same path scheme as the delete, e.g. account/wishlist/42.json. The handler overrides
			// nothing, so local state is already updated before any reply.
			WFHttpClient.getInstance(mContext).post("account/wishlist/" + mEditingFav.expression.id + ".json", params, new JsonHttpResponseHandler() {

    		});
		}
	}

}
