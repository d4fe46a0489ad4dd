/*
 * Shows the caller's list of WFNewsFavourite entries as rows with a ticked checkbox, title,
 * description and source name, and lets the user remove a bookmark after an OK/Cancel dialog.
 * getView inflates each row once and wires its listeners. On every bind it stores the row position
 * as the tag of the checkbox and the delete button, so the listeners find the current item. A
 * confirmed removal updates Model, deletes the entry from the shared list and calls
 * notifyDataSetChanged. The delete button is visible only when isInEditMode is true at bind time.
 */
package com.lorrador.whiskyfeed.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lorrador.whiskyfeed.R;
import com.lorrador.whiskyfeed.http.WFTrackingProxy;
import com.lorrador.whiskyfeed.model.Model;
import com.lorrador.whiskyfeed.model.WFNewsArticle;
import com.lorrador.whiskyfeed.model.WFNewsFavourite;

import java.util.ArrayList;

public class NewsBookmarksAdapter extends BaseAdapter {

    private ArrayList<WFNewsFavourite> data;
    private LayoutInflater layoutInflater;
    private Context mContext;
    /**
     * Read only inside getView, so after changing it the caller must trigger a rebind, for example
     * with notifyDataSetChanged, before the delete buttons appear or disappear.
     */
    public boolean isInEditMode;

    public NewsBookmarksAdapter(Context c, ArrayList<WFNewsFavourite> data) {
        super();
        mContext = c;
        // The list is kept by reference, so confirmed removals below also shrink the caller's
        // list.
        this.data = data;
        this.layoutInflater = LayoutInflater.from(c);
    }

    @Override
    public int getCount() {
        return this.data.size();
    }

    @Override
    public Object getItem(int position) {
        return this.data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so after a removal each later row's id drops by one.
        return position;
    }

    /**
     * Caches the row's child views on the row's tag so recycled rows skip the findViewById
     * lookups.
     */
    private static class ViewHolder {
        CheckBox checkBoxFav;
        TextView textViewBody;
        TextView textViewSource;
        TextView textViewTitle;
        ImageButton buttonDelete;
        int tag;
    }

    /**
     * Replaces the list reference and redraws every visible row from it.
     */
    public void setData(ArrayList<WFNewsFavourite> newData) {
        this.data = newData;
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewHolder holder;
        // A null convertView means a fresh row: inflate it, look up its views and attach its
        // listeners once; recycled rows reuse them through the holder.
        if (v == null) {
            v = layoutInflater.inflate(R.layout.news_row, null);
            holder = new ViewHolder();
            holder.checkBoxFav = (CheckBox) v.findViewById(R.id.checkBox1);
            holder.textViewBody = (TextView) v.findViewById(R.id.textViewBody);
            holder.textViewSource = (TextView) v.findViewById(R.id.textViewSource);
            holder.textViewTitle = (TextView) v.findViewById(R.id.textViewTitle);

            holder.checkBoxFav.setEnabled(false);

            holder.buttonDelete = (ImageButton) v.findViewById(R.id.buttonBookmarkDelete);
            holder.buttonDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position written to the button's tag by the most recent bind, captured
                    // when the dialog opens.
                    final int dialogTag = (Integer) view.getTag();
                    AlertDialog dialog = new AlertDialog.Builder(mContext)
                            .setTitle("Remove bookmark")
                            .setMessage("Delete this item from your favourites?")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Model receives the favourite entry's own id, not the article
                                    // id.
                                    Model.getInstance(mContext).setArticleIsNotFavourite(data.get(dialogTag).id);
                                    // dialogTag is a primitive int, so this calls ArrayList's
                                    // remove-by-index overload rather than remove(Object).
                                    data.remove(dialogTag);
                                    notifyDataSetChanged();
                                }
                            })
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    notifyDataSetChanged();
                                    dialog.dismiss();
                                }
                            }).create();
                    dialog.show();


                }
            });

            holder.checkBoxFav.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CompoundButton checkbox = (CompoundButton)view;
                    // isChecked is read after the click has toggled the box, so true means the
                    // user just ticked it.
                    boolean isChecked = checkbox.isChecked();
                    if (isChecked) {
                        WFNewsArticle article = data.get((Integer) view.getTag()).article;
                        // The id that Model returns is stored on the article as its favouriteId.
                        article.favouriteId = Model.getInstance(mContext).setArticleIsFavourite(mContext, article.id);
                        article.isFavourite = true;
                    } else {
                        final int dialogTag = (Integer) view.getTag();
                        AlertDialog dialog = new AlertDialog.Builder(mContext)
                                .setTitle("Remove bookmark")
                                .setMessage("Delete this item from your favourites?")
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        WFNewsFavourite removed = data.get(dialogTag);
                                        Model.getInstance(mContext).setArticleIsNotFavourite(removed.id);
                                        data.remove(dialogTag);
                                        // The tracking label is built from the source's name and
                                        // country code, giving text like "Name (GB) - Title", so
                                        // the event is sent only when a source exists.
                                        if (removed.article.source != null) WFTrackingProxy.signalEvent(mContext, "News (Bookmarked)", "Delete button tapped." , String.format("%s (%s) - %s", removed.article.source.name,  removed.article.source.countryCode, removed.article.title), 0);
                                        notifyDataSetChanged();
                                    }
                                })
                                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Binding always re-ticks the checkbox, so refreshing here
                                        // undoes the untick the user made before cancelling.
                                        notifyDataSetChanged();
                                        dialog.dismiss();
                                    }
                                }).create();
                        dialog.show();
                    }
                }
            });
            v.setTag(holder);
        } else {
            holder = (ViewHolder)v.getTag();
        }

        // Visibility is set on every bind because a recycled row keeps whatever state its previous
        // item left.
        if (isInEditMode){
            holder.buttonDelete.setVisibility(View.VISIBLE);
        } else {
            holder.buttonDelete.setVisibility(View.GONE);
        }

        holder.tag = position;
        // Tags are reset on every bind: a row view first bound at position 5 and reused for
        // position 0 would otherwise act on item 5 when tapped.
        holder.checkBoxFav.setTag(position);
        holder.buttonDelete.setTag(position);

        WFNewsFavourite item = data.get(position);
        //If it's in the list it is a favourite!

        holder.checkBoxFav.setChecked(true);
        holder.checkBoxFav.setChecked(true);

        holder.textViewBody.setText(item.article.descriptionText);
        // Source may be null; a recycled row then loses the source text it showed before.
        if (item.article.source != null) {
            holder.textViewSource.setText(item.article.source.name);
        } else {
            holder.textViewSource.setText("");
        }
        holder.textViewTitle.setText(item.article.title);
        return v;
    }
}
