/*
 * Holds one country record, writes it to a ContentValues row keyed by snake_case column names, and
 * gives spinner widgets a title-cased name through BalvenieSpinnerSourceItem.
 */
package com.lorrador.whiskyfeed.model;

import android.content.ContentValues;

import com.lorrador.whiskyfeed.Utils;
import com.lorrador.whiskyfeed.widgets.BalvenieSpinnerSourceItem;

public class WFCountry implements BalvenieSpinnerSourceItem{
    public int id;
    public String name;
    public String localFqdn;
    public String countryCode;

    public ContentValues toMap() {
        ContentValues cv = new ContentValues();
        cv.put("id", id);
        cv.put("name", name);
        cv.put("local_fqdn", localFqdn);
        cv.put("country_code", countryCode);
        return cv;
    }

    @Override
    public String getTitle() {
        // The title is formatted on each call, and the name field itself is never reassigned.
        return Utils.titleCaseString(name);
    }


}
