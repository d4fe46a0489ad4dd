package com.lorrador.whiskyfeed;

import java.util.Locale;

public class Utils {

	/**
	 * Capitalises each word and lower-cases the rest, e.g. "UNITED KINGDOM" gives "United Kingdom".
	 * Words are split on spaces, which are kept as they are.
	 */
	public static String titleCaseString(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder result = new StringBuilder(text.length());
		boolean startOfWord = true;
		for (char c : text.toLowerCase(Locale.UK).toCharArray()) {
			result.append(startOfWord ? Character.toUpperCase(c) : c);
			startOfWord = (c == ' ');
		}
		return result.toString();
	}
}
