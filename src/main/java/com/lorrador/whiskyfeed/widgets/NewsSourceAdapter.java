/*
 * Lists news sources as rows with an on/off switch, the source name and its country's name looked
 * up through Model. When a switch changes, the adapter turns that source on or off in Model. Each
 * inflated row gets one change listener, which finds its item through the position that every bind
 * stores in the switch's tag.
 */
package com.lorrador.whiskyfeed.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.lorrador.whiskyfeed.R;
import com.lorrador.whiskyfeed.http.WFTrackingProxy;
import com.lorrador.whiskyfeed.model.Model;
import com.lorrador.whiskyfeed.model.WFNewsSource;

import java.util.ArrayList;

import org.jraf.android.backport.switchwidget.Switch;

public class NewsSourceAdapter extends BaseAdapter {

    private ArrayList<WFNewsSource> data;
    private LayoutInflater layoutInflater;
    private Context mContext;

    public NewsSourceAdapter(Context c, ArrayList<WFNewsSource> d) {
        data = d;
        layoutInflater = LayoutInflater.from(c);
        mContext = c;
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

    private static class ViewHolder {
        Switch checkBoxFav;
        TextView textViewSource;
        TextView textViewTitle;
        int tag;
    }

    /**
     * Replaces the list reference and redraws the visible rows from it.
     */
    public void setData(ArrayList<WFNewsSource> newData) {
        data = newData;
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewHolder holder;
        if (v == null) {
            v = layoutInflater.inflate(R.layout.news_source_row, null);
            holder = new ViewHolder();
            holder.checkBoxFav = (Switch) v.findViewById(R.id.checkBox1);
            holder.checkBoxFav.setOnCheckedChangeListener((new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The tag holds the position from the latest bind, and getView sets it before
                    // calling setChecked, so the listener resolves the row's current item.
                    WFNewsSource source = data.get((Integer) buttonView.getTag());
                    // Acting only when the switch state differs from source.isEnabled makes
                    // binding harmless: setChecked(item.isEnabled) can fire this listener, but
                    // then isChecked equals isEnabled and neither branch runs. A user toggle from
                    // off to on takes the first branch, updates Model and the item, and logs an
                    // event labelled like "Name (GB)".
                    if (isChecked && !source.isEnabled) {
                        Model.getInstance(mContext).setNewsSourceOn(source.id);
                        source.isEnabled = true;
                        WFTrackingProxy.signalEvent(mContext, "News Sources", "Source turned on." , String.format("%s (%s)", source.name, source.countryCode), 0);
                    }
                    else if (!isChecked && source.isEnabled) {
                        Model.getInstance(mContext).setNewsSourceOff(source.id);
                        source.isEnabled = false;
                        WFTrackingProxy.signalEvent(mContext, "News Sources", "Source turned off." , String.format("%s (%s)", source.name, source.countryCode), 0);
                    }
                }
            }));

            holder.textViewSource = (TextView) v.findViewById(R.id.textViewSource);
            holder.textViewTitle = (TextView) v.findViewById(R.id.textViewTitle);
            v.setTag(holder);
        } else {
            holder = (ViewHolder)v.getTag();
        }

        holder.tag = position;
        // Must stay before setChecked below, or a recycled row's switch still carries the old
        // position when binding fires the listener.
        holder.checkBoxFav.setTag(position);
        WFNewsSource item = data.get(position);
        holder.checkBoxFav.setChecked(item.isEnabled);
        // The second text line shows the country name that Model resolves from the source's
        // country code, not the code itself.
        holder.textViewSource.setText(Model.getInstance(mContext).getCountry(item.countryCode).name);
        holder.textViewTitle.setText(item.name);
        return v;
    }
}
