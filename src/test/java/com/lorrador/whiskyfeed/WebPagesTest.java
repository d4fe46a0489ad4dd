package com.lorrador.whiskyfeed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class WebPagesTest extends AppTestBase {
	private static final String MAILTO = "mailto:info@example.com&subject=Hello%20there";

	@Test
	public void drawerPagesLoadTheirUrlsAndFollowLinks() {
		MainActivity main = startMain();
		shadowOf(main).getNextStartedActivity(); // the tour after the age gate
		String base = System.getProperty("whiskyfeed.baseUrl");
		String site = "http://127.0.0.1:" + port();
		String[] urls = { base + "v1/content?page=faq&lang=GB", site + "/the-balvenie/?mobileapp=t",
				site + "/our-range/?mobileapp=t", base + "v1/content?page=legals&lang=GB" };
		for (int i = 0; i < urls.length; i++) {
			WebView page = openPage(main, 4 + i);
			assertEquals(urls[i], shadowOf(page).getLastLoadedUrl());
			Intent browser = follow(main, page, base + "pages/more");
			assertEquals(WebViewActivity.class.getName(), browser.getComponent().getClassName());
			assertEquals(base + "pages/more", browser.getStringExtra("url"));
		}

		Intent email = follow(main, openPage(main, 4), MAILTO); // the FAQ page's own mail link
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertArrayEquals(new String[] { "info@example.com" }, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Hello there", email.getStringExtra(Intent.EXTRA_SUBJECT));

		// The in-app browser shows the followed link; its back button, or back, closes it.
		Intent link = follow(main, openPage(main, 6), base + "pages/more");
		WebViewActivity browser = Robolectric.buildActivity(WebViewActivity.class, link).setup().get();
		assertEquals(base + "pages/more", shadowOf((WebView) browser.findViewById(R.id.webView1)).getLastLoadedUrl());
		browser.findViewById(R.id.imageButtonWebBack).performClick();
		assertTrue(browser.isFinishing());
		browser = Robolectric.buildActivity(WebViewActivity.class, link).setup().get();
		browser.onBackPressed();
		assertTrue(browser.isFinishing());
	}

	/** Mail links carry cc, bcc, subject and body, each cut at the next key and unescaped. */
	@Test
	public void mailLinksFillEveryEmailField() {
		MainActivity main = startMain();
		shadowOf(main).getNextStartedActivity();
		String mailto = "mailto:info@example.com&cc=cc@example.com&bcc=bcc@example.com&subject=Tasting%20notes&body=Line%20one%0ALine%20two";
		Intent link = new Intent(main, WebViewActivity.class).putExtra("url", "http://127.0.0.1:" + port() + "/our-range/");
		WebViewActivity browser = Robolectric.buildActivity(WebViewActivity.class, link).setup().get();
		WebView[] pages = { openPage(main, 4), openPage(main, 5), openPage(main, 6), (WebView) browser.findViewById(R.id.webView1) };
		for (WebView page : pages) {
			Intent email = follow(main, page, mailto);
			assertEquals("message/rfc822", email.getType());
			assertArrayEquals(new String[] { "info@example.com" }, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
			assertArrayEquals(new String[] { "cc@example.com" }, email.getStringArrayExtra(Intent.EXTRA_CC));
			assertArrayEquals(new String[] { "bcc@example.com" }, email.getStringArrayExtra(Intent.EXTRA_BCC));
			assertEquals("Tasting notes", email.getStringExtra(Intent.EXTRA_SUBJECT));
			assertEquals("Line one\nLine two", email.getStringExtra(Intent.EXTRA_TEXT));
		}
	}

	private static WebView openPage(MainActivity main, int position) {
		tapDrawerItem(main, position);
		return (WebView) main.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView().findViewById(R.id.webView1);
	}

	/** Follows a link on the page, as the WebView asks its client; returns the activity started. */
	private static Intent follow(MainActivity main, WebView page, String url) {
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url));
		return shadowOf(main).getNextStartedActivity();
	}
}
