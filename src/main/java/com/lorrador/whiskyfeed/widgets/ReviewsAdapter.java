/*
 * Displays a list of WFReview items, filling each row with the reviewer's name, description text,
 * location and star rating. Rows are recycled but have no view holder, so each bind looks up every
 * child view again with findViewById.
 */
package com.lorrador.whiskyfeed.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import com.lorrador.whiskyfeed.R;
import com.lorrador.whiskyfeed.model.WFReview;

import java.util.ArrayList;

public class ReviewsAdapter extends BaseAdapter {

    private ArrayList<WFReview> data;
    private LayoutInflater layoutInflater;

    public ReviewsAdapter(Context c, ArrayList<WFReview> d) {
        super();
        data = d;
        layoutInflater = LayoutInflater.from(c);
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
        return position;
    }

    /**
     * Swaps in a new list and redraws the visible rows.
     */
    public void setData(ArrayList<WFReview> newData) {
        data = newData;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            v = layoutInflater.inflate(R.layout.review_row, null);
        }
        WFReview r = data.get(position);
        ((TextView)v.findViewById(R.id.textViewName)).setText(r.username);
        ((TextView)v.findViewById(R.id.textViewRange)).setText(r.descriptionText);
        // locationName must not be null, since its length is read; an empty name hides the pin
        // icon.
        if (r.locationName.length() > 0) {
            v.findViewById(R.id.imageViewLocationPoint).setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the icon's space, so the location text stays in the
            // same place on every row.
            v.findViewById(R.id.imageViewLocationPoint).setVisibility(View.INVISIBLE);
        }
        ((TextView)v.findViewById(R.id.textViewLocation)).setText(r.locationName);
        ((RatingBar)v.findViewById(R.id.ratingBar1)).setRating((float) r.rating);
        return v;
    }
}
