/*
 * Holds the signed-in user's account details and writes them to a ContentValues row with matching
 * column names.
 */
package com.lorrador.whiskyfeed.model;

import android.content.ContentValues;

import java.util.Date;

public class WFUserAccount {
    public String country;
    public Date dob;
    public String email;
    public String firstname;
    public int id;
    public String lastname;
    public String title;

    public ContentValues toMap() {
        ContentValues cv = new ContentValues();
        cv.put("id", id);
        cv.put("title", title);
        cv.put("lastname", lastname);
        cv.put("firstname", firstname);
        cv.put("email", email);
        // dob must be set. It is stored as whole epoch seconds, so birth dates before 1970 give
        // negative values.
        cv.put("dob", dob.getTime() / 1000);
        cv.put("country", country);
        return cv;
    }
}
