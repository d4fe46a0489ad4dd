/*
 * Holds a distillery and its country, builds numbered placeholder distilleries for debug lists,
 * and writes itself to a ContentValues row that keeps the country only as an id.
 */
package com.lorrador.whiskyfeed.model;

import android.content.ContentValues;

import com.lorrador.whiskyfeed.widgets.BalvenieSpinnerSourceItem;

public class WFDistillery implements BalvenieSpinnerSourceItem {
    public String name;
    public WFCountry country;
    public int id;

    public static WFDistillery getDebugDistillery(int itemNum) {
        WFDistillery d = new WFDistillery();
        // Debug distilleries get only a numbered name, so country stays null and id stays 0.
        d.name = "Test Distillery " + itemNum;
        return d;
    }

    @Override
    public String getTitle() {
        return name;
    }

    public ContentValues toMap() {
        ContentValues cv = new ContentValues();
        cv.put("name", name);
        // The country must be set before calling toMap, because only its id is read here.
        cv.put("country_id", country.id);
        cv.put("id", id);
        return cv;
    }
}
