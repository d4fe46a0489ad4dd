/*
 * Drives the News screen of MainActivity end to end under Robolectric against the test server. It
 * covers the first page, pull refresh, paging on scroll, bookmarks, the article and source detail
 * screens, and sources being switched off or dropped. Every test starts with openNews, which fills
 * the main and news fields. The view helpers below re-read the fragment's list and adapter on
 * every call, so they always see the current data. Server-backed results are awaited with waitFor
 * polls, and pull and tapRow reproduce what the pull-to-refresh list itself would fire.
 */
package com.lorrador.whiskyfeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lorrador.whiskyfeed.http.WFHttpClient;
import com.lorrador.whiskyfeed.model.Model;
import com.lorrador.whiskyfeed.model.WFNewsArticle;
import com.lorrador.whiskyfeed.model.WFNewsFavourite;
import com.lorrador.whiskyfeed.widgets.TextSizeDialogFragment;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

public class NewsTest extends AppTestBase {
	/**
	 * Set by openNews; every helper below dereferences news, so they work only after it has run.
	 */
	private MainActivity main;
	private NewsFragment news;

	/** startMain() lands on News, which fetches the newest page of the enabled sources. */
	private void openNews() {
		main = startMain();
		news = (NewsFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		// Ten rows is one page, and the closed dialog marks the load as finished; this relies on
		// the start-up load having shown a dialog, since isShowing is called on the latest one
		// unchecked.
		waitFor("the first page", () -> rows().getCount() == 10 && !ShadowDialog.getLatestDialog().isShowing());
	}

	private PullToRefreshListView pullView() {
		return (PullToRefreshListView) news.getView().findViewById(R.id.listView1);
	}

	private ListView list() {
		// The library's view wraps a plain ListView; that inner list is what holds the adapter and
		// reports clicks.
		return pullView().getRefreshableView();
	}

	private ListAdapter rows() {
		// The library adds its own header and footer rows, so the list's adapter is a
		// HeaderViewListAdapter; unwrapping it gives positions where row 0 is the first article.
		return ((HeaderViewListAdapter) list().getAdapter()).getWrappedAdapter();
	}

	private WFNewsArticle article(int row) {
		return (WFNewsArticle) rows().getItem(row);
	}

	private View rowView(int row) {
		// Passes no convertView, so each call builds a fresh row from the adapter's current data,
		// never a recycled view showing stale checkbox or button state.
		return rows().getView(row, null, list());
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void newsListsRefreshesPagesAndBookmarks() {
		openNews();
		// The first page is newest first: ids 28 at row 0 down to 19 at row 9.
		assertEquals(28, article(0).id);
		assertEquals("Spring releases previewed", text(rowView(0), R.id.textViewTitle));
		// The source line joins the source name, its country code in brackets and the article's
		// date.
		assertEquals("The Whisky Chronicle (GB) - 22 Apr 2014", text(rowView(0), R.id.textViewSource));
		assertEquals(19, article(9).id);

		// A pull, as the list fires it, reloads the newest page from the server.
		model().emptyTable(context(), Model.TABLE_NEWS_ARTICLE, null, null);
		// With the stored articles emptied first, ten rows after the pull can only have come from
		// the server.
		pull();
		waitFor("the refresh", () -> !pullView().isRefreshing());
		assertEquals(10, model().countRowsInTable(context(), Model.TABLE_NEWS_ARTICLE));
		assertEquals(28, article(0).id);

		// Scrolling to the end shows the loading footer and loads the page older than the last row.
		list().setSelection(rows().getCount());
		// The idle runs the scroll callbacks of the setSelection above; selecting position count
		// reaches the last article because the header takes position 0, and reaching the end
		// starts the next-page load.
		shadowOf(Looper.getMainLooper()).idle();
		HeaderViewListAdapter adapter = (HeaderViewListAdapter) list().getAdapter();
		// Right below the last row; the pull-to-refresh library's own footer comes after it.
		View footer = adapter.getView(1 + rows().getCount(), null, list());
		// With 10 rows the header is position 0, the articles 1 to 10 and the app's footer 11.
		assertEquals(R.id.relativeLayoutFooterView, footer.getId());
		assertEquals(View.VISIBLE, footer.findViewById(R.id.progressBar1).getVisibility());
		waitFor("the older page", () -> rows().getCount() == 20);
		for (int row = 0; row < 20; row++) {
			// Twenty consecutive ids, 28 down to 9, show the older page starts right after 19 with
			// no gap or duplicate.
			assertEquals(28 - row, article(row).id);
		}

		// Bookmarking a row stores it with the body from the server.
		((CheckBox) rowView(1).findViewById(R.id.checkBox1)).performClick();
		// The bookmark is stored by the checkbox click, and the test polls until the stored body
		// holds the server's text.
		waitFor("the bookmarked body", () -> model().getNewsFavouriteForArticle(27).fullText.contains("full text of article 27"));
		assertTrue(model().getNewsFavouriteForArticle(27).isFavourite);
	}

	@Test
	public void bookmarksTabListsBookmarksAndDeletesOneInEditMode() {
		openNews();
		// Two bookmarks made through the model, not the list, so the bookmarks tab has known
		// contents: articles 28 and 25.
		bookmark(28);
		bookmark(25);
		((RadioButton) news.getView().findViewById(R.id.radio1)).performClick();
		// radio1 switches the list to bookmarks; the idle lets the adapter change run before rows
		// are counted.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, rows().getCount());
		assertEquals("Spring releases previewed", text(rowView(0), R.id.textViewTitle));
		// Outside edit mode the per-row delete button is hidden.
		assertEquals(View.GONE, rowView(0).findViewById(R.id.buttonBookmarkDelete).getVisibility());

		shadowOf(main).clickMenuItem(R.id.action_bookmark_edit);
		shadowOf(Looper.getMainLooper()).idle();
		View delete = rowView(0).findViewById(R.id.buttonBookmarkDelete);
		assertEquals(View.VISIBLE, delete.getVisibility());
		delete.performClick();
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// Deletion happens only after the confirmation dialog's positive button.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(1, rows().getCount());
		assertEquals("Whisky and food pairing evening", text(rowView(0), R.id.textViewTitle));
		assertEquals(1, model().getAllNewsFavourites(false).size());
		// The remaining bookmark is article 25, so the delete removed exactly the tapped row.
		assertEquals(25, model().getAllNewsFavourites(false).get(0).article.id);
	}

	@Test
	public void articleShowsItsBodyAndCarriesTextSizeBookmarkShareAndReadFull() {
		openNews();
		Intent open = tapRow(0);
		// The detail screen is told which article to show by its id in the "article" extra.
		assertEquals(28, open.getIntExtra("article", -1));
		NewsArticleDetailActivity detail = Robolectric.buildActivity(NewsArticleDetailActivity.class, open).setup().get();
		assertEquals("Spring releases previewed", text(detail.getWindow().getDecorView(), R.id.textViewHeadline));
		// The body reaches the WebView through loadDataWithBaseURL, so the test waits until a load
		// is recorded.
		waitFor("the body", () -> shownHtml(detail) != null);
		assertTrue(shownHtml(detail).contains("This is the full text of article 28."));
		// The shown HTML carries a style rule that keeps images within the view's width.
		assertTrue(shownHtml(detail).contains("img { max-width: 100%; height: auto; }"));

		shadowOf(detail).clickMenuItem(R.id.action_text_size);
		shadowOf(Looper.getMainLooper()).idle();
		// The text size chooser is a dialog fragment found by its tag after the menu item and an
		// idle.
		TextSizeDialogFragment sizes = (TextSizeDialogFragment) detail.getSupportFragmentManager().findFragmentByTag("fragment_textsize");
		sizes.getView().findViewById(R.id.imageButtonTextSizeBigger).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// After one tap on bigger, the stored preference is 3 and the WebView's text size is
		// LARGER.
		assertEquals(3, prefs().getInt("text_size", 0));
		assertEquals(WebSettings.TextSize.LARGER, webView(detail).getSettings().getTextSize());
		// Changing the size keeps the article body shown.
		assertTrue(shownHtml(detail).contains("This is the full text of article 28."));

		shadowOf(detail).clickMenuItem(R.id.action_favourite);
		waitFor("the bookmarked body", () -> model().getNewsFavouriteForArticle(28).fullText.contains("article 28."));

		shadowOf(detail).clickMenuItem(R.id.action_share);
		Intent chooser = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The share menu wraps an ACTION_SEND intent in a chooser; the shared text is the
		// article's server URL.
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Spring releases previewed", share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(server.baseUrl() + "articles/28", share.getStringExtra(Intent.EXTRA_TEXT));

		detail.findViewById(R.id.buttonReadFull).performClick();
		Intent web = shadowOf(detail).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
		// Read full opens WebViewActivity on the article's server URL, passed as the "url" extra.
		assertEquals(server.baseUrl() + "articles/28", web.getStringExtra("url"));

		// Bookmarked, it opens from the stored body, in the stored text size, with no server.
		server.stop();
		// From here no request can succeed, so the offline screen's body and size can only come
		// from the stored bookmark and the saved preference.
		server = null;
		// The same intent as before, so the offline screen opens the same article 28.
		NewsArticleDetailActivity offline = Robolectric.buildActivity(NewsArticleDetailActivity.class, open).setup().get();
		assertTrue(shownHtml(offline).contains("This is the full text of article 28."));
		assertEquals(WebSettings.TextSize.LARGER, webView(offline).getSettings().getTextSize());
		shadowOf(offline).clickMenuItem(R.id.action_favourite);
		// Asserted right after the click with no wait, so turning the bookmark off takes effect
		// within the menu click.
		assertFalse(model().getNewsFavouriteForArticle(28).isFavourite);
	}

	/** Articles of a source that the weekly refetch no longer lists open, bookmark, share and leave the bookmarks as any other. */
	@Test
	public void articlesOfADroppedSourceWorkAsAnyOther() {
		openNews();
		// Deleting source 1's row makes its articles refer to a source the app no longer has.
		model().emptyTable(context(), Model.TABLE_NEWS_SOURCE, "id=?", new String[] { "1" });
		pull();
		// After the refresh, article 28 is still listed but its source is null.
		waitFor("the refresh", () -> !pullView().isRefreshing() && article(0).source == null);
		assertEquals(28, article(0).id);
		((CheckBox) rowView(0).findViewById(R.id.checkBox1)).performClick();
		((CheckBox) rowView(0).findViewById(R.id.checkBox1)).performClick();
		// Two clicks bookmark and then unbookmark the article, so the stored row ends with
		// isFavourite false.
		assertFalse(model().getNewsFavouriteForArticle(28).isFavourite);

		NewsArticleDetailActivity detail = Robolectric.buildActivity(NewsArticleDetailActivity.class, tapRow(0)).setup().get();
		waitFor("the body", () -> shownHtml(detail) != null);
		shadowOf(detail).clickMenuItem(R.id.action_favourite);
		// The detail screen's favourite toggle works for the sourceless article, turning the
		// bookmark back on.
		assertTrue(model().getNewsFavouriteForArticle(28).isFavourite);
		shadowOf(detail).clickMenuItem(R.id.action_share);
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(detail).getNextStartedActivity().getAction());
		detail.findViewById(R.id.buttonReadFull).performClick();
		// nextStarted skips the chooser left over from share and finds the WebViewActivity start.
		nextStarted(detail, WebViewActivity.class);

		((RadioButton) news.getView().findViewById(R.id.radio1)).performClick();
		// Back on News, radio1 shows the bookmarks, where article 28 is the only row.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(28, tapRow(0).getIntExtra("article", -1));
		((CheckBox) rowView(0).findViewById(R.id.checkBox1)).performClick();
		// In the bookmarks tab, unticking a row asks for confirmation; confirming removes it,
		// which leaves the tab empty.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, rows().getCount());
	}

	@Test
	public void sourceSwitchedOffLeavesTheListAndTheSourceScreenOpensItsSite() {
		openNews();
		shadowOf(main).clickMenuItem(R.id.action_news_sources);
		// The sources screen is started by MainActivity; its intent is then used to run the
		// activity directly.
		Intent open = nextStarted(main, NewsSourcesActivity.class);
		// Pausing main here and resuming it later reproduces leaving News and coming back, which
		// is when the list reloads.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
		NewsSourcesActivity sources = Robolectric.buildActivity(NewsSourcesActivity.class, open).setup().get();
		ListView sourceList = (ListView) sources.findViewById(R.id.listView1);
		View first = sourceList.getAdapter().getView(0, null, sourceList);
		assertEquals("The Whisky Chronicle", text(first, R.id.textViewTitle));
		assertEquals("UNITED KINGDOM", text(first, R.id.textViewSource));
		// Unticking the first row switches off source 1.
		first.findViewById(R.id.checkBox1).performClick();
		shadowOf(sources).clickMenuItem(R.id.action_close);
		// The close menu item finishes the sources screen.
		assertTrue(sources.isFinishing());

		InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
		// Article 28 belongs to source 1, so a first row of 27 with the dialog gone marks the
		// reload after the change.
		waitFor("the refreshed list", () -> rows().getCount() > 0 && article(0).id == 27 && !ShadowDialog.getLatestDialog().isShowing());
		for (int row = 0; row < rows().getCount(); row++) {
			// Each row's source text is the failure message, so a leftover source-1 row is named
			// if one remains.
			assertTrue(text(rowView(row), R.id.textViewSource), article(row).source.id != 1);
		}

		NewsArticleDetailActivity detail = Robolectric.buildActivity(NewsArticleDetailActivity.class, tapRow(0)).setup().get();
		// Tapping the source line of article 27 opens that source's detail screen.
		detail.findViewById(R.id.textViewSource).performClick();
		Intent sourceIntent = nextStarted(detail, NewsSourceDetailActivity.class);
		NewsSourceDetailActivity source = Robolectric.buildActivity(NewsSourceDetailActivity.class, sourceIntent).setup().get();
		View screen = source.getWindow().getDecorView();
		assertEquals("Dram Journal Japan", text(screen, R.id.textViewHeadline));
		assertEquals("Japanese whisky news: distilleries, casks and limited bottlings.", text(screen, R.id.textViewSource));
		source.findViewById(R.id.buttonReadFull).performClick();
		Intent web = nextStarted(source, WebViewActivity.class);
		// The source's Read full button opens its server page in WebViewActivity.
		assertEquals(server.baseUrl() + "sources/4", web.getStringExtra("url"));
	}

	@Test
	public void storedArticlesKeepEnabledSourcesOnlyAndCutLongDescriptions() {
		openNews();
		WFNewsArticle unknownSource = new WFNewsArticle();
		unknownSource.id = 99;
		// Date 0 is the epoch, older than every fetched article, so article 99 sorts last.
		unknownSource.date = new Date(0);
		unknownSource.title = "From a source the app does not know";
		// No source is set on this article, so it stands for one whose source the app does not
		// know.
		unknownSource.descriptionText = "Short.";
		unknownSource.url = "";
		model().addOrUpdateArticle(context(), unknownSource);
		// Switching off source 1 removes its articles 28, 24 and 20 from the query below.
		model().setNewsSourceOff(1);

		ArrayList<WFNewsArticle> shown = model().getAllNewsArticles(context(), true, true);
		ArrayList<Integer> ids = new ArrayList<>();
		for (WFNewsArticle a : shown) ids.add(a.id);
		// Of the ten stored articles, 28 to 19, the three from source 1 are gone and the
		// sourceless 99 remains, which gives eight ids.
		assertEquals(Arrays.asList(27, 26, 25, 23, 22, 21, 19, 99), ids);
		String full = "Charity cask auction raises funds. An in-depth look at what this means for drinkers, collectors and the distilleries themselves, with comment from people across the industry.";
		// Long descriptions are cut to their first 75 characters when read.
		assertEquals(full.substring(0, 75), shown.get(0).descriptionText);
		assertEquals("Dram Journal Japan (JP) - 18 Apr 2014", shown.get(0).cacheSourceCountryDate);
		// An article with no source gets an empty source, country and date line.
		assertEquals("", shown.get(7).cacheSourceCountryDate);
	}

	@Test
	public void bookmarkTurnedOffAndOnAgainKeepsOneStoredRow() {
		openNews();
		CheckBox box = (CheckBox) rowView(0).findViewById(R.id.checkBox1);
		box.performClick();
		// The first click bookmarks the article; the test waits until its body is stored.
		waitFor("the bookmarked body", () -> model().getNewsFavouriteForArticle(28).fullText.length() > 0);
		box.performClick();
		WFNewsFavourite off = model().getNewsFavouriteForArticle(28);
		// Turning the bookmark off keeps the stored row and its body and only clears isFavourite.
		assertFalse(off.isFavourite);
		assertTrue(off.fullText.contains("full text of article 28"));
		// With true, getAllNewsFavourites leaves out rows whose isFavourite is off.
		assertTrue(model().getAllNewsFavourites(true).isEmpty());
		// A freshly built row shows the checkbox unticked, so the list reads the bookmark state
		// from the store.
		assertFalse(((CheckBox) rowView(0).findViewById(R.id.checkBox1)).isChecked());

		// box is the row view built earlier, and its click listener still works on it.
		box.performClick();
		assertTrue(model().getNewsFavouriteForArticle(28).isFavourite);
		// Turning the bookmark on again reuses the stored row rather than adding a second one.
		assertEquals(1, model().countRowsInTable(context(), Model.TABLE_NEWS_FAVOURITE));
		assertEquals(1, model().getAllNewsFavourites(true).size());
		assertTrue(((CheckBox) rowView(0).findViewById(R.id.checkBox1)).isChecked());
	}

	@Test
	public void apiDatesKeepTheirInstantInAnyTimeZone() {
		TimeZone before = TimeZone.getDefault();
		// The default time zone is JVM-wide; Asia/Tokyo, at +0900, makes a zone mix-up show in the
		// results.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
		try {
			Date date = WFHttpClient.APIFormatToDate("2014-04-22T13:30:00+0000");
			// The parsed Date holds the instant given in UTC whatever the default zone.
			assertEquals(Instant.parse("2014-04-22T13:30:00Z").toEpochMilli(), date.getTime());
			// Formatting uses the default zone, so 13:30 at +0000 becomes 22:30 at +0900.
			assertEquals("2014-04-22T22:30:00+0900", WFHttpClient.dateToAPIFormat(date));
			assertEquals(date, WFHttpClient.APIFormatToDate(WFHttpClient.dateToAPIFormat(date)));
		} finally {
			// Restored in finally so the changed zone cannot leak into other tests in the same
			// JVM.
			TimeZone.setDefault(before);
		}
	}

	@Test
	public void forbiddenArticlesLogTheUserOut() throws IOException {
		logIn();
		openNews();
		// logIn leaves exactly one stored account, which the refusal must remove.
		assertEquals(1, model().countRowsInTable(context(), Model.TABLE_USER_ACCOUNT));
		server.stop();
		server = null;
		// Takes over the same port, so the app keeps using its stored base URL and now gets 403
		// for every request.
		HttpServer forbidden = HttpServer.create(new InetSocketAddress("127.0.0.1", port()), 0);
		CountDownLatch answer = new CountDownLatch(1);
		AtomicInteger requests = new AtomicInteger();
		forbidden.createContext("/", ex -> {
			// Only the first request is answered at once; later ones block until answer is counted
			// down, for at most 60 seconds, so the second pull is still in flight when the test
			// leaves News.
			if (requests.incrementAndGet() > 1) {
				try {
					answer.await(60, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			byte[] body = "Not logged in".getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "text/plain");
			ex.sendResponseHeaders(403, body.length);
			ex.getResponseBody().write(body);
			// Closing the exchange ends the response, so the client sees the 403 and the complete
			// body.
			ex.close();
		});
		forbidden.start();
		try {
			pull();
			waitFor("the refused refresh", () -> !pullView().isRefreshing());
			// After a refusal the refresh's progress dialog must be closed.
			assertFalse("the refresh's dialog", ShadowDialog.getLatestDialog().isShowing());
			assertEquals("Auth error: you have been logged out. Please log in again.", latestToast());
			// The account row is deleted, which is the log-out.
			assertEquals(0, model().countRowsInTable(context(), Model.TABLE_USER_ACCOUNT));

			// A refusal that comes after the user has left News is taken quietly.
			pull();
			// Drawer item 4 leaves News while the blocked request is still pending.
			tapDrawerItem(main, 4);
			answer.countDown();
			// isLoading is private to the fragment, so it is read by reflection; the test passes
			// once the late 403 is handled after the screen has been left.
			waitFor("the late refusal", () -> !(Boolean) ReflectionHelpers.getField(news, "isLoading"));
		} finally {
			// stop(0) frees the port at once, in finally so a failed assertion does not leave the
			// listener bound.
			forbidden.stop(0);
		}
	}

	/** A pull as the library ends it: refreshing state, then the OnRefreshListener. */
	private void pull() {
		// The refresh listener is read by reflection from the library's private field, so
		// onRefresh can be called directly.
		PullToRefreshBase.OnRefreshListener<ListView> listener = ReflectionHelpers.getField(pullView(), "mOnRefreshListener");
		pullView().setRefreshing(false);
		// The listener is called once, on the test thread, so each pull starts exactly one
		// refresh.
		listener.onRefresh(pullView());
	}

	private void bookmark(int articleId) {
		// Bookmarks through the model rather than the list, then waits until the downloaded body
		// is stored.
		model().setArticleIsFavourite(context(), articleId);
		waitFor("the bookmarked body", () -> model().getNewsFavouriteForArticle(articleId).fullText.length() > 0);
	}

	/** Taps a row of the News list as the list reports it (the library's header row is position 0). */
	private Intent tapRow(int row) {
		// The same row + 1 is passed as position and as id.
		list().performItemClick(rowView(row), row + 1, row + 1);
		// The article screen is started by MainActivity, so its intent is taken from main's
		// started activities.
		return nextStarted(main, NewsArticleDetailActivity.class);
	}

	private static Intent nextStarted(Activity activity, Class<?> cls) {
		Intent intent;
		do {
			// Each call takes an intent off the started-activity queue, so intents that are
			// skipped are used up.
			intent = shadowOf(activity).getNextStartedActivity();
			assertNotNull("no start of " + cls.getSimpleName(), intent);
		} while (intent.getComponent() == null || !intent.getComponent().getClassName().equals(cls.getName()));
		return intent;
	}

	private static WebView webView(Activity activity) {
		return (WebView) activity.findViewById(R.id.webView1);
	}

	private static String shownHtml(Activity activity) {
		ShadowWebView.LoadDataWithBaseURL load = shadowOf(webView(activity)).getLastLoadDataWithBaseURL();
		// Null until the WebView has been given data, which lets waitFor poll for the body.
		return load == null ? null : load.data;
	}
}
