/*
 * Holds a favourite expression with a comment, builds numbered debug favourites, and writes itself
 * to a ContentValues row with the expression kept as an id.
 */
package com.lorrador.whiskyfeed.model;

import android.content.ContentValues;

import java.util.Date;

public class WFWhiskyFavourite {
    public String comment;
    public Date createdAt;
    public WFExpression expression;
    public int id;

    public static WFWhiskyFavourite getDebugFavourite(int itemNum) {
        // Debug favourites get only a numbered comment. createdAt and expression stay null, and id
        // stays 0.
        WFWhiskyFavourite d = new WFWhiskyFavourite();
        d.comment = "Here is a test comment with number " + itemNum;
        return d;
    }

    public ContentValues toMap() {
        ContentValues cv = new ContentValues();
        cv.put("comment", comment);
        // Both createdAt and expression must be set before calling toMap, because each is read
        // here.
        cv.put("created_at", createdAt.getTime() / 1000);
        cv.put("expression_id", expression.id);
        cv.put("id", id);
        return cv;
    }
}
