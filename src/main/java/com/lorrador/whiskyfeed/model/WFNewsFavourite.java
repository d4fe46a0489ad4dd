/*
 * Marks a news article as a favourite along with its full text. toMap stores the article by id and
 * the flag as an integer, 1 or 0.
 */
package com.lorrador.whiskyfeed.model;

import android.content.ContentValues;

public class WFNewsFavourite {
    public String fullText;
    public WFNewsArticle article;
    public int id;
    public boolean isFavourite;

    public ContentValues toMap() {
        ContentValues cv = new ContentValues();
        cv.put("article_id", article.id);
        cv.put("full_text", fullText);
        cv.put("is_favourite", isFavourite ? 1 : 0);
        cv.put("id", id);
        return cv;
    }
}
