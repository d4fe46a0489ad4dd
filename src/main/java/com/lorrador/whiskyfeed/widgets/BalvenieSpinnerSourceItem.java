/*
 * Supplies the title text shown for each spinner row.
 */
package com.lorrador.whiskyfeed.widgets;

public interface BalvenieSpinnerSourceItem {
	String getTitle();
}
