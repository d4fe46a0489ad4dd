package com.lorrador.whiskyfeed.model;

import android.content.ContentValues;

import java.util.Date;

/**
 * Holds one news source and writes it to a ContentValues row with snake_case column names.
 */
public class WFNewsSource {
    public String bio;
    public String countryCode;
    public Date createdAt;
    public int id;
    public boolean isEnabled;
    public String name;
    public String url;

    public ContentValues toMap() {
        ContentValues cv = new ContentValues();
        cv.put("bio", bio);
        cv.put("country_code", countryCode);
        // createdAt must be set, and it is stored as whole epoch seconds. is_enabled goes in as a
        // Boolean, not as 1 or 0.
        cv.put("created_at", createdAt.getTime() / 1000);
        cv.put("is_enabled", isEnabled);
        cv.put("name", name);
        cv.put("url", url);
        cv.put("id", id);
        return cv;
    }
}
