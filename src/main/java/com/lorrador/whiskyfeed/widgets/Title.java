/*
 * Holds one display string and builds two fixed lists of such items: five personal titles and nine
 * age bands. Each list is returned as a new ArrayList typed as BalvenieSpinnerSourceItem, with its
 * entries in the order shown.
 */
package com.lorrador.whiskyfeed.widgets;

import java.util.ArrayList;

public class Title implements BalvenieSpinnerSourceItem{

    private String mTitle;

    public String getTitle(){
        return mTitle;
    }

    public Title(String pTitle){
        mTitle = pTitle;
    }

    /**
     * A new list is built on every call, so a caller may change the returned list without
     * affecting other callers.
     */
    public static ArrayList<BalvenieSpinnerSourceItem> getTitlesList(){
        ArrayList<BalvenieSpinnerSourceItem> titles = new ArrayList<BalvenieSpinnerSourceItem>();

        titles.add(new Title("Mr"));
        titles.add(new Title("Mrs"));
        titles.add(new Title("Miss"));
        titles.add(new Title("Ms"));
        titles.add(new Title("Dr"));

        return titles;
    }

    /**
     * "All ages" comes first, followed by eight age bands from youngest to oldest.
     */
    public static ArrayList<BalvenieSpinnerSourceItem> getAgesList(){
        ArrayList<BalvenieSpinnerSourceItem> titles = new ArrayList<BalvenieSpinnerSourceItem>();

        titles.add(new Title("All ages"));
        titles.add(new Title("Up to 4 years"));
        titles.add(new Title("5 to 9 years"));
        titles.add(new Title("10 to 14 years"));
        titles.add(new Title("15 to 19 years"));
        titles.add(new Title("20 to 29 years"));
        titles.add(new Title("30 to 39 years"));
        titles.add(new Title("40 to 49 years"));
        titles.add(new Title("50 or more years"));

        return titles;
    }
}
