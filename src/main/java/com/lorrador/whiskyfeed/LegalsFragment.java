package com.lorrador.whiskyfeed;

/**
 * Shows the app's legal content page, in the same way as FAQFragment.
 */
public class LegalsFragment extends FAQFragment {

	@Override
	protected String getPageName() {
		return "legals";
	}

	@Override
	protected String getScreenName() {
		return "Legals";
	}
}
