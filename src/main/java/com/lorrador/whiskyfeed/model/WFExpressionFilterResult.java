package com.lorrador.whiskyfeed.model;

import android.content.ContentValues;

/**
 * One row of an expression search result: index is its place in the result list.
 */
public class WFExpressionFilterResult {
    public int id;
    public int index;
    public WFExpression expression;

    /**
     * expression must be set, since only its id is stored.
     */
    public ContentValues toMap() {
        ContentValues cv = new ContentValues();
        cv.put("id", id);
        cv.put("order_index", index);
        cv.put("expression_id", expression.id);
        return cv;
    }
}
