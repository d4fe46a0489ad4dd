/*
 * Exercises the app's WebView pages under Robolectric: the drawer's web pages of MainActivity and
 * three activities that each hold a WebView with id webView1. A link is followed by calling the
 * page's WebViewClient.shouldOverrideUrlLoading directly, as the WebView would, and the result is
 * read as the next Intent the main activity started. JavaScript confirms and geolocation prompts
 * go straight to the page's WebChromeClient. Started intents queue on the main activity's shadow,
 * so each test pops or clears the one started at launch before following links; otherwise follow
 * would return that one instead.
 */
package com.lorrador.whiskyfeed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.lorrador.whiskyfeed.model.Model;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class WebPagesTest extends AppTestBase {
	/**
	 * Uses the site's form, where the fields follow the address after '&' instead of '?'; the
	 * subject's %20 is expected back as a space.
	 */
	private static final String MAILTO = "mailto:info@example.com&subject=Hello%20there";

	@Test
	public void drawerPagesLoadTheirUrlsAndFollowLinks() {
		MainActivity main = startMain();
		shadowOf(main).getNextStartedActivity(); // the tour after the age gate
		// The paths are joined to base with no slash added, so the property must end in '/'.
		String base = System.getProperty("whiskyfeed.baseUrl");
		String site = "http://127.0.0.1:" + port();
		// Listed in drawer order and matched to positions 4 to 7 by openPage(main, 4 + i): the two
		// content pages come from the API with lang=GB, and the two site pages come from the local
		// server with mobileapp=t.
		String[] urls = { base + "v1/content?page=faq&lang=GB", site + "/the-balvenie/?mobileapp=t",
				site + "/our-range/?mobileapp=t", base + "v1/content?page=legals&lang=GB" };
		for (int i = 0; i < urls.length; i++) {
			WebView page = openPage(main, 4 + i);
			assertEquals(urls[i], shadowOf(page).getLastLoadedUrl());
			// Any other http link, here one under base, is expected to open in the in-app
			// WebViewActivity with the address in its url extra.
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
		// Robolectric only records the started intent, so the browser is built from it here.
		WebViewActivity browser = Robolectric.buildActivity(WebViewActivity.class, link).setup().get();
		assertEquals(base + "pages/more", shadowOf((WebView) browser.findViewById(R.id.webView1)).getLastLoadedUrl());
		browser.findViewById(R.id.imageButtonWebBack).performClick();
		assertTrue(browser.isFinishing());
		browser = Robolectric.buildActivity(WebViewActivity.class, link).setup().get();
		browser.onBackPressed();
		assertTrue(browser.isFinishing());
	}

	/**
	 * Mail links, in the site's form or the standard one with its fields in any order, carry cc,
	 * bcc, subject and body, each cut at the next field and unescaped.
	 */
	@Test
	public void mailLinksFillEveryEmailField() {
		MainActivity main = startMain();
		shadowOf(main).getNextStartedActivity();
		// The same fields in the site's '&' form and in the standard '?' form in reverse order;
		// %0A in the body must come back as a newline.
		String[] mailtos = { "mailto:info@example.com&cc=cc@example.com&bcc=bcc@example.com&subject=Tasting%20notes&body=Line%20one%0ALine%20two",
				"mailto:info@example.com?body=Line%20one%0ALine%20two&subject=Tasting%20notes&bcc=bcc@example.com&cc=cc@example.com" };
		for (WebView page : everyPage(main)) {
			for (String mailto : mailtos) {
				Intent email = follow(main, page, mailto);
				assertEquals("message/rfc822", email.getType());
				assertArrayEquals(new String[] { "info@example.com" }, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
				assertArrayEquals(new String[] { "cc@example.com" }, email.getStringArrayExtra(Intent.EXTRA_CC));
				assertArrayEquals(new String[] { "bcc@example.com" }, email.getStringArrayExtra(Intent.EXTRA_BCC));
				assertEquals("Tasting notes", email.getStringExtra(Intent.EXTRA_SUBJECT));
				assertEquals("Line one\nLine two", email.getStringExtra(Intent.EXTRA_TEXT));
			}
		}
	}

	/** With no app for a store or mail link, the page stays as it is. */
	@Test
	public void linksNoAppTakesLeaveThePage() {
		MainActivity main = startMain();
		WebView[] pages = everyPage(main);
		// Drops the tour and anything started while the pages were built.
		shadowOf(main).clearNextStartedActivities();
		// With this set, startActivity throws ActivityNotFoundException for an intent that no
		// activity resolves, as on a device; the links must still be handled and must leave
		// nothing started.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		for (WebView page : pages) {
			assertNull(follow(main, page, "market://details?id=com.example.app"));
			assertNull(follow(main, page, MAILTO));
		}
	}

	/** A page's questions wait for the user: a dismissed confirm is a Cancel, location needs an Allow. */
	@Test
	public void pageQuestionsWaitForTheUser() {
		MainActivity main = startMain();
		shadowOf(main).getNextStartedActivity();
		for (WebView page : activityPages(main)) {
			assertQuestionsWait(page);
		}
		assertQuestionsWait(openPage(main, 5)); // a drawer page is asked while it shows
		assertQuestionsWait(openPage(main, 6));
	}

	/**
	 * Calls the page's WebChromeClient as the WebView would. Cancelling the confirm dialog without
	 * pressing a button must settle the JsResult as cancelled. The geolocation callback must not
	 * run before a button is pressed, and the negative button must pass allow=false exactly once.
	 */
	private static void assertQuestionsWait(WebView page) {
		WebChromeClient chrome = shadowOf(page).getWebChromeClient();
		JsResult confirm = new JsResult(null);
		chrome.onJsConfirm(page, page.getUrl(), "Leave?", confirm);
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(confirm).wasCancelled());

		ArrayList<Boolean> granted = new ArrayList<>();
		chrome.onGeolocationPermissionsShowPrompt("http://maps.example.com", (origin, allow, retain) -> granted.add(allow));
		assertTrue(granted.isEmpty());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList(false), granted);
	}

	/** Every page with a WebView of its own: the drawer's four and the activities' three. */
	private WebView[] everyPage(MainActivity main) {
		WebView[] activities = activityPages(main);
		// activityPages runs first, so its wait for the news is over before the drawer pages open;
		// the drawer pages are positions 4 to 6, giving six WebViews in all.
		return new WebView[] { openPage(main, 4), openPage(main, 5), openPage(main, 6), activities[0], activities[1], activities[2] };
	}

	/** The in-app browser, the terms and an article. */
	private WebView[] activityPages(MainActivity main) {
		// The article activity is built with id 28, so this first polls until the news table has
		// rows.
		waitFor("the news", () -> model().countRowsInTable(context(), Model.TABLE_NEWS_ARTICLE) > 0);
		Intent link = new Intent(main, WebViewActivity.class).putExtra("url", "http://127.0.0.1:" + port() + "/our-range/");
		Activity[] activities = { Robolectric.buildActivity(WebViewActivity.class, link).setup().get(),
				Robolectric.buildActivity(TermsActivity.class).setup().get(),
				Robolectric.buildActivity(NewsArticleDetailActivity.class, new Intent().putExtra("article", 28)).setup().get() };
		WebView[] pages = new WebView[activities.length];
		for (int i = 0; i < pages.length; i++) {
			pages[i] = (WebView) activities[i].findViewById(R.id.webView1);
		}
		return pages;
	}

	private static WebView openPage(MainActivity main, int position) {
		tapDrawerItem(main, position);
		return (WebView) main.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView().findViewById(R.id.webView1);
	}

	/** Follows a link on the page, as the WebView asks its client; returns the activity started. */
	private static Intent follow(MainActivity main, WebView page, String url) {
		// Fails unless the client handles the link itself; returns null when nothing was started,
		// which linksNoAppTakesLeaveThePage relies on.
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url));
		return shadowOf(main).getNextStartedActivity();
	}
}
