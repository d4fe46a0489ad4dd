/*
 * Links a review to an expression on the user's shelf and flattens the pair into a ContentValues
 * row of their two ids plus a creation time in epoch seconds. createdAt, review and expression
 * must all be set first.
 */
package com.lorrador.whiskyfeed.model;

import android.content.ContentValues;

import java.util.Date;

public class WFMyShelfItem {
    public Date createdAt;
    public int id;
    public WFReview review;
    public WFExpression expression;

    public ContentValues toMap() {
        ContentValues cv = new ContentValues();
        cv.put("created_at", createdAt.getTime() / 1000);
        cv.put("review_id", review.id);
        cv.put("expression_id", expression.id);
        cv.put("id", id);
        return cv;
    }
}
