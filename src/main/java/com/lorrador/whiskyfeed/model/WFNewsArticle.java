/*
 * Holds one news article with its source and favourite state, builds ten placeholder articles for
 * debug lists, and writes itself to a ContentValues row with the date in epoch seconds and the
 * source reduced to an optional id.
 */
package com.lorrador.whiskyfeed.model;

import android.content.ContentValues;

import java.util.ArrayList;
import java.util.Date;

public class WFNewsArticle {
    public Date date;
    public String descriptionText;
    public int id;
    public WFNewsSource source;
    public String title;
    public String url;
    public int favouriteId;
    public boolean isFavourite;
    public String cacheSourceCountryDate;

    public static ArrayList<WFNewsArticle> getDebugArticles() {
        ArrayList<WFNewsArticle> articles = new ArrayList<>();

        for (int i = 0; i < 10; i++) {
            WFNewsArticle newArticle = new WFNewsArticle();
            newArticle.date = new Date();
            newArticle.descriptionText = "Some description text to go with article " + i + " test test test test test test test test test test test";
            // Ids run from 0 to 9, and each source gets only a numbered name, so its id stays 0.
            newArticle.id = i;
            newArticle.source = new WFNewsSource();
            newArticle.source.name = "news source number " + i;
            newArticle.title = "Title Article " + i;
            newArticle.url = "http://www." + i + ".com";

            articles.add(newArticle);
        }

        return articles;
    }

    public ContentValues toMap() {
        ContentValues cv = new ContentValues();
        cv.put("date", date.getTime() / 1000);
        cv.put("description_text", descriptionText);
        cv.put("title", title);
        cv.put("id", id);
        cv.put("url", url);

        // With no source, source_id is left out of the row instead of being read from null.
        if (source != null) {
            cv.put("source_id", source.id);
        }

        // isFavourite and cacheSourceCountryDate are not written, and favourite_id is 0 when
        // unset.
        cv.put("favourite_id", favouriteId);
        return cv;
    }
}
