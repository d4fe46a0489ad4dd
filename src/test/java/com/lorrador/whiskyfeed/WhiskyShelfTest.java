/*
 * Drives the Whisky Shelf of MainActivity against the stub API server: the paged expression list,
 * row reuse while thumbnails load, the search drawer with its pickers and sliders, and the My
 * Rated tab when logged in, logged out and with a refused session. It also checks the parameters
 * WFExpressionRequest builds. openShelf taps drawer item 1 and waits for the first 20 rows. rows()
 * unwraps the list's HeaderViewListAdapter, so counts and positions leave out header and footer
 * views. Loads finish in the background, so every check that follows an action polls with waitFor
 * rather than asserting at once; the ids, names and counts expected are those the stub server
 * serves.
 */
package com.lorrador.whiskyfeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.lorrador.whiskyfeed.http.WFExpressionRequest;
import com.lorrador.whiskyfeed.listactivities.AgeSelectActivity;
import com.lorrador.whiskyfeed.listactivities.CountrySelectActivity;
import com.lorrador.whiskyfeed.listactivities.DistillerySelectActivity;
import com.lorrador.whiskyfeed.model.Model;
import com.lorrador.whiskyfeed.model.WFExpressionFilterResult;
import com.lorrador.whiskyfeed.model.WFMyShelfItem;
import com.lorrador.whiskyfeed.widgets.MyRatedAdapter;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import stubserver.ApiServer;

public class WhiskyShelfTest extends AppTestBase {

	@Test
	public void shelfListsTheFirstPageWithDistilleriesAndLoadsTheNextOnScrolling() {
		MainActivity main = openShelf();
		ListView list = shelfList(main);

		// Opening the shelf leaves seven distilleries stored.
		assertEquals(7, model().countRowsInTable(main, Model.TABLE_DISTILLERY));
		assertEquals(ids(1, 20), expressionIds(list));
		// Passing null as convertView builds a fresh row; position 0 is expected in the featured,
		// vertical layout and the others in the horizontal one.
		View featured = rows(list).getView(0, null, list), plain = rows(list).getView(1, null, list);
		assertEquals("GLEN ARDOCH", text(featured, R.id.textViewDistillery));
		assertEquals("Glen Ardoch 12", text(featured, R.id.textViewRange));
		assertEquals(LinearLayout.VERTICAL, ((LinearLayout) featured).getOrientation());
		assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout) plain).getOrientation());
		assertEquals("STRATHKELLY", text(rows(list).getView(19, null, list), R.id.textViewDistillery));

		// Selecting the last row is what asks for the next page; the wrapped adapter grows from 20
		// to 40.
		list.setSelection(list.getCount() - 1);
		waitFor("the second page", () -> rows(list).getCount() == 40);
		assertEquals(ids(1, 40), expressionIds(list));
	}

	@Test
	public void aRowReusedForAWhiskyWithNoImageKeepsThePlaceholder() {
		MainActivity main = openShelf();
		ListView list = shelfList(main);
		// The row is reused for Glen Ardoch 17 (no thumbnail) while Strathkelly's thumbnail is still loading.
		View row = rows(list).getView(18, null, list);
		// Rebinds the view made for position 18 to position 2 before position 18's thumbnail
		// arrives.
		rows(list).getView(2, row, list);
		// A fresh row for position 18 waits for the same server image, so the first request has
		// been answered by now.
		waitForServerImage("the same thumbnail in another row", (ImageView) rows(list).getView(18, null, list).findViewById(R.id.imageView1));
		// Then about 300 ms more pass, giving any late image for the first binding time to land in
		// the reused row; the row must still show the placeholder, read through the drawable's
		// source resource id.
		long settled = System.currentTimeMillis() + 300;
		waitFor("the first load to land", () -> System.currentTimeMillis() > settled);
		ImageView image = (ImageView) row.findViewById(R.id.imageView1);
		assertEquals(R.drawable.whisky_placeholder_thumb, shadowOf(image.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void searchDrawerNarrowsTheShelfByEachFilterAndClearAllRestoresIt() {
		MainActivity main = openShelf();
		ListView list = shelfList(main);
		shadowOf(main).clickMenuItem(R.id.action_search);
		DrawerLayout drawers = (DrawerLayout) main.findViewById(R.id.drawer_layout);
		// The right drawer opens with an animation: each turn advances the main looper by one 16
		// ms frame and lets the DrawerLayout scroll, for at most 100 frames (1.6 s).
		for (int i = 0; i < 100 && !main.isRightDrawerOpen(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			drawers.computeScroll();
		}
		assertTrue(main.isRightDrawerOpen());

		((EditText) main.findViewById(R.id.editText1)).setText("madeira");
		search(main, list, Arrays.asList(11, 27));
		// Each filter is checked alone; clearAll between them brings back ids 1 to 20 and hides
		// the count.
		clearAll(main, list);

		// pick returns the rows the picker listed, so this also checks the order of the countries.
		assertEquals(Arrays.asList("United States", "United Kingdom", "Japan", "Ireland"),
				pick(main, R.id.buttonCountrySelect, CountrySelectActivity.class, "Japan"));
		assertEquals("Japan", text(main, R.id.buttonCountrySelect));
		search(main, list, ids(37, 41));
		clearAll(main, list);

		pick(main, R.id.buttonDistillerySelect, DistillerySelectActivity.class, "STRATHKELLY");
		// The picker row is in upper case while the button shows the name in title case.
		assertEquals("Strathkelly", text(main, R.id.buttonDistillerySelect));
		search(main, list, ids(17, 23));
		clearAll(main, list);

		pick(main, R.id.buttonAgeSelect, AgeSelectActivity.class, "20 to 29 years");
		assertEquals("20 to 29 years", text(main, R.id.buttonAgeSelect));
		search(main, list, Arrays.asList(4, 14, 22, 28, 40, 45));
		clearAll(main, list);

		((SeekBar) main.findViewById(R.id.seekBarPeatedUnpeated)).setProgress(0);
		// The peat slider at progress 0 gives ids 24 to 31.
		search(main, list, ids(24, 31));
		clearAll(main, list);
		// Clear All also puts the country button's label back.
		assertEquals("Country", text(main, R.id.buttonCountrySelect));
	}

	@Test
	public void myRatedListsTheAccountsReviewsWhichOpenWithTheirLocation() {
		logIn();
		MainActivity main = openShelf();
		ListView list = shelfList(main);
		main.findViewById(R.id.radio1).performClick();
		// The tab swaps in a MyRatedAdapter once the account's reviews load; waiting on the type
		// keeps the old expression rows from matching.
		waitFor("the rated whiskies", () -> rows(list) instanceof MyRatedAdapter && rows(list).getCount() == 3);

		List<String> shown = new ArrayList<>();
		for (int i = 0; i < 3; i++) {
			View row = rows(list).getView(i, null, list);
			shown.add(text(row, R.id.textViewDistillery) + " " + text(row, R.id.textViewName));
		}
		assertEquals(Arrays.asList("GLEN ARDOCH Double Cask", "GLEN ARDOCH Single Barrel", "CAIRN DUBH Peat Smoke"), shown);
		// Tapping row 2 opens its expression, id 24, not the review.
		list.performItemClick(rows(list).getView(2, null, list), 2, 2);
		Intent detail = shadowOf(main).getNextStartedActivity();
		assertEquals(ExpressionDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(24, detail.getIntExtra("expression", -1));

		// The review screen is opened separately, with the id carried by that row's WFMyShelfItem.
		int reviewId = ((WFMyShelfItem) rows(list).getItem(2)).review.id;
		ReviewDetailActivity review = Robolectric.buildActivity(ReviewDetailActivity.class,
				new Intent(main, ReviewDetailActivity.class).putExtra("review", reviewId)).setup().get();
		assertEquals("Test User", text(review, R.id.textViewReviewer));
		assertEquals("Port Ellen", text(review, R.id.textViewLocationName));
		waitForServerImage("the review's photo", (ImageView) review.findViewById(R.id.imageView1));
	}

	@Test
	public void myRatedLoggedOutOffersCreateAccountAndLogIn() {
		MainActivity main = openShelf();
		main.findViewById(R.id.radio1).performClick();
		// Logged out, the empty views are expected right after the looper idles, with no waitFor.
		shadowOf(Looper.getMainLooper()).idle();

		View loggedOut = main.findViewById(R.id.emptyView1loggedout);
		assertEquals(View.VISIBLE, loggedOut.getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.emptyView1).getVisibility());
		loggedOut.findViewById(R.id.buttonCreateAccount).performClick();
		ShadowActivity.IntentForResult create = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(CreateAccountActivity.class.getName(), create.intent.getComponent().getClassName());
		assertEquals(MainActivity.ACTIVITY_RESULT_CREATE_ACCOUNT, create.requestCode);
		loggedOut.findViewById(R.id.buttonLogin).performClick();
		ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
		assertEquals(MainActivity.ACTIVITY_RESULT_LOGIN, login.requestCode);
	}

	@Test
	public void aSessionTheServerRefusesOnMyRatedLogsTheUserOut() throws IOException {
		logIn();
		// The new server listens on the same port, so the app's configured address still reaches
		// it.
		server.stop();
		server = ApiServer.start(port()); // a fresh server knows no session
		MainActivity main = openShelf();
		main.findViewById(R.id.radio1).performClick();

		waitFor("the log-out", () -> !model().isLoggedIn(main));
		assertEquals("Auth error: you have been logged out. Please log in again.", latestToast());
	}

	@Test
	public void everyFlavourSliderAndAgeRowSearchesItsOwnRange() {
		MainActivity main = openShelf();
		ListView list = shelfList(main);
		int[] sliders = { R.id.seekBarDelicateComplex, R.id.seekBarDrySweet, R.id.seekBarLightRich };
		// Ids expected with each slider at progress 0, in the order of sliders.
		List<List<Integer>> atMinusOne = Arrays.asList(Arrays.asList(4, 8, 9, 13, 17, 18, 22, 26, 27, 31, 35, 36, 40, 44, 45),
				Arrays.asList(5, 7, 9, 14, 16, 18, 23, 25, 27, 32, 34, 36, 41, 43, 45),
				Arrays.asList(2, 7, 9, 11, 16, 18, 20, 25, 27, 29, 34, 36, 38, 43, 45));
		// Each slider goes to 0 for one search and back to 1000 before the next, so each expected
		// list reflects one slider alone.
		for (int i = 0; i < sliders.length; i++) {
			((SeekBar) main.findViewById(sliders[i])).setProgress(0);
			search(main, list, atMinusOne.get(i));
			((SeekBar) main.findViewById(sliders[i])).setProgress(1000);
		}

		// Picking the "All ages" row first returns every label; row 0's count, 45, is the whole
		// shelf.
		List<String> rows = pick(main, R.id.buttonAgeSelect, AgeSelectActivity.class, "All ages");
		int[] counts = { 45, 2, 5, 9, 10, 6, 2, 1, 2 }; // ages: all, 1-4, 5-9, ..., 40-49, 50-999
		for (int row = 0; row < counts.length; row++) {
			if (row > 0) {
				pick(main, R.id.buttonAgeSelect, AgeSelectActivity.class, rows.get(row));
			}
			TextView count = (TextView) main.findViewById(R.id.textViewSearchCount);
			// Emptied first so that the wait below sees the new count, not the previous one.
			count.setText("");
			main.findViewById(R.id.buttonSearch).performClick();
			waitFor("the count for " + rows.get(row), () -> count.getText().length() > 0);
			// The row's label is the failure message, naming the age band that failed.
			assertEquals(rows.get(row), "Search results: (" + counts[row] + ")", count.getText().toString());
		}
	}

	@Test
	public void aSearchLongerThanAPageLoadsItsLastRowsOnScrolling() {
		MainActivity main = openShelf();
		ListView list = shelfList(main);
		((EditText) main.findViewById(R.id.editText1)).setText("1"); // 22 whiskies
		main.findViewById(R.id.buttonSearch).performClick();
		waitFor("the first page of results", () -> "Search results: (22)".equals(text(main, R.id.textViewSearchCount)));
		// Only a page of 20 arrives, while the count already reports all 22.
		assertEquals(20, rows(list).getCount());

		list.setSelection(list.getCount() - 1);
		waitFor("the last results", () -> rows(list).getCount() == 22);
		// Once the search is exhausted, the progress bar is expected gone and the suggest-a-whisky
		// view shown.
		assertEquals(View.GONE, list.findViewById(R.id.progressBar1).getVisibility());
		assertEquals(View.VISIBLE, list.findViewById(R.id.relativeLayoutSuggestAWhisky).getVisibility());
	}

	@Test
	public void expressionRequestSendsOnlyTheFiltersThatAreSet() {
		WFExpressionRequest request = new WFExpressionRequest();
		request.offset = 20;
		request.searchString = "";
		request.age_min = 5;
		// An empty searchString and an age_min without age_max are left out; only limit and offset
		// are sent, limit being 0.
		assertEquals("{limit=0, offset=20}", sent(request));

		request.searchString = "mizunara";
		request.distillery_id = 6;
		request.country_id = 6;
		request.age_max = 9;
		request.flavour_delicate_to_complex = 0.5;
		request.flavour_dry_to_sweet = -0.25;
		request.flavour_light_to_rich = 1;
		request.flavour_peated_to_unpeated = -1;
		// Once age_max is set, age_min is sent too, and flavour values are written with six
		// decimals, so 1 becomes 1.000000.
		assertEquals("{age_max=9, age_min=5, country_id=6, distillery_id=6, flavour_delicate_to_complex=0.500000, "
				+ "flavour_dry_to_sweet=-0.250000, flavour_light_to_rich=1.000000, flavour_peated_to_unpeated=-1.000000, "
				+ "limit=0, offset=20, searchString=mizunara}", sent(request));
	}

	private static String sent(WFExpressionRequest request) {
		Map<String, String> params = new TreeMap<>();
		// Splits the encoded query at each '&' and each pair at its first '='. The TreeMap sorts
		// the keys, so the comparison ignores the order the request writes them in. Values stay as
		// getParams().toString() gives them.
		for (String pair : request.getParams().toString().split("&")) {
			params.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
		}
		return params.toString();
	}

	private static MainActivity openShelf() {
		InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
		return openShelf(startMain());
	}

	/** Opens the whisky shelf from the drawer and waits for its first page. */
	static MainActivity openShelf(MainActivity main) {
		tapDrawerItem(main, 1);
		waitFor("the first page", () -> rows(shelfList(main)).getCount() == 20);
		return main;
	}

	/** Runs a picker as the button starts it, taps the row showing rowText, hands its result back; returns the rows shown. */
	private static List<String> pick(MainActivity main, int button, Class<? extends Activity> picker, String rowText) {
		main.findViewById(button).performClick();
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(picker.getName(), started.intent.getComponent().getClassName());
		// Robolectric only records the started intent, so the picker is built from it, and its
		// result is handed back to main by hand.
		Activity activity = Robolectric.buildActivity(picker, started.intent).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.listView1);
		List<String> shown = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			shown.add(text(list.getAdapter().getView(i, null, list), R.id.textView1));
		}
		// rowText must be one of the rows shown; otherwise the position is -1.
		int position = shown.indexOf(rowText);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		assertTrue(activity.isFinishing());
		shadowOf(main).receiveResult(started.intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
		// Lets main apply the result before the caller reads the button.
		shadowOf(Looper.getMainLooper()).idle();
		return shown;
	}

	private static void search(MainActivity main, ListView list, List<Integer> expected) {
		main.findViewById(R.id.buttonSearch).performClick();
		waitFor("the search results " + expected, () -> expressionIds(list).equals(expected));
		TextView count = (TextView) main.findViewById(R.id.textViewSearchCount);
		assertEquals(View.VISIBLE, count.getVisibility());
		assertEquals("Search results: (" + expected.size() + ")", count.getText().toString());
	}

	private static void clearAll(MainActivity main, ListView list) {
		main.findViewById(R.id.buttonSearchClear).performClick();
		waitFor("the full list", () -> expressionIds(list).equals(ids(1, 20)));
		assertEquals(View.GONE, main.findViewById(R.id.textViewSearchCount).getVisibility());
	}

	private static ListView shelfList(MainActivity main) {
		return (ListView) main.findViewById(R.id.listView1);
	}

	private static ListAdapter rows(ListView list) {
		// Unwraps the HeaderViewListAdapter, so positions and counts cover the shelf's rows only,
		// without headers or footers.
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	private static List<Integer> expressionIds(ListView list) {
		List<Integer> ids = new ArrayList<>();
		for (int i = 0; i < rows(list).getCount(); i++) {
			// Every row must be a WFExpressionFilterResult, so this only works while the list
			// shows expressions, not My Rated.
			ids.add(((WFExpressionFilterResult) rows(list).getItem(i)).expression.id);
		}
		return ids;
	}

	/**
	 * Both ends are included: ids(1, 20) gives 20 ids.
	 */
	private static List<Integer> ids(int from, int to) {
		List<Integer> ids = new ArrayList<>();
		for (int i = from; i <= to; i++) {
			ids.add(i);
		}
		return ids;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
